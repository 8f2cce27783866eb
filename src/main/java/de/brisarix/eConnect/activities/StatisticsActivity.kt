/*
 * Shows the statistics layout after wrapping its base context with ViewPump, so views it inflates
 * go through ViewPump's interceptors.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class StatisticsActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(de.brisarix.eConnect.R.layout.activity_statistics)
    }
}
