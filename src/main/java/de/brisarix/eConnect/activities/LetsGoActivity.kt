/*
 * Shows the static "let's go" layout; onCreate only sets the content view, with no listeners or
 * state.
 */
package de.brisarix.eConnect.activities

import android.os.Bundle

import de.brisarix.eConnect.R

/**
 * Shows the "let's go" screen
 */
class LetsGoActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lets_go)
    }

}
