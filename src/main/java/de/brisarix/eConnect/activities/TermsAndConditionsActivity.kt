/*
 * Shows the terms and conditions page from the cached user's legal data in a WebView and records
 * the user's acceptance. When the user accepts and privacy_Policy is 1, a user object holding only
 * the two legal flags is sent to the cloud, and the user is then reloaded before the screen
 * closes. The REST callbacks and onCreate share progressDialogHelper and firstRequest.
 * firstRequest orders the two successful callbacks.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Legal
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Zeigt die Nutzungsbedingungen an
 * und schreibt die Zustimmung zurück in die Cloud
 */
class TermsAndConditionsActivity : BaseActivity(), RestRequestHelperListener {

    /**
     * Started when the WebView client is built and again on accept; stopped by onPageFinished, a
     * missing URL, the REST callbacks or onDestroy.
     */
    private var progressDialogHelper: ProgressDialogHelper? = null

    /**
     * True while the save's reply is awaited, false while the reload's reply is awaited; reset to
     * true on completion or failure.
     */
    var firstRequest = true


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialogHelper = ProgressDialogHelper(this)

        setContentView(R.layout.activity_terms_and_conditions)

        findViewById<WebView>(R.id.activity_terms_and_conditions_webview).webViewClient = object: WebViewClient() {

            // The spinner starts as soon as the client is created, before any page load, and only
            // onPageFinished, a missing page or onDestroy stops it.
            init {
                progressDialogHelper?.startLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressDialogHelper?.stopLoading()
            }
        }
        findViewById<WebView>(R.id.activity_terms_and_conditions_webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.activity_terms_and_conditions_webview).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.activity_terms_and_conditions_webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.activity_terms_and_conditions_webview).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // A null anywhere in this chain leaves url and disclaimer null, so no page loads and the
        // accept button is shown.
        val myLegal = App.get().myUser?.my_User?.legal
        val url = myLegal?.disclaimer_URL
        val disclaimer = myLegal?.disclaimer

        // Without a URL onPageFinished never fires, so the spinner started in the client's init is
        // stopped here.
        if (url != null) {
            findViewById<WebView>(R.id.activity_terms_and_conditions_webview).loadUrl(url)
        } else progressDialogHelper?.stopLoading()

        // Only the value 1 counts as already accepted; null or 0 shows the button.
        if (disclaimer != null && disclaimer == 1) {
            findViewById<Button>(R.id.activity_terms_and_conditions_accept_btn).visibility = View.GONE

        } else {

            findViewById<Button>(R.id.activity_terms_and_conditions_accept_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.activity_terms_and_conditions_accept_btn).setOnClickListener {

                if (myLegal?.privacy_Policy == 1) {
                    //falls present dann Antwort positiv d.h. 1
                    val my_user = MyUser()
                    my_user.my_User = My_User()
                    my_user.my_User?.legal = Legal()
                    my_user.my_User?.legal?.privacy_Policy = 1
                    my_user.my_User?.legal?.disclaimer = 1

                    progressDialogHelper?.startLoading()
                    // Passes the activity as listener, so the result arrives through
                    // requestMyUserDone or requestMyUserFail.
                    RestRequestHelper.putMyUser(my_user, this)

                } else {

                    // Only the in-memory user is changed; nothing is sent to the cloud.
                    myLegal?.disclaimer = 1
                    finish()

                }

            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        progressDialogHelper?.stopLoading()
    }


    /**
     * Trace: the save reports done while firstRequest is true, so a reload is requested and the
     * flag becomes false. The reload then reports done, so the flag returns to true, the spinner
     * stops and the activity finishes.
     */
    override fun requestMyUserDone() {
        // nach dem Speichern den Nutzer einmal neu laden, danach schließen
        if (firstRequest) {
            RestRequestHelper.requestMyUser(this)
            firstRequest = false
        } else {
            firstRequest = true
            progressDialogHelper?.stopLoading()
            finish()
        }
    }


    /**
     * A failure in either step closes the screen and resets the flag.
     */
    override fun requestMyUserFail() {
        firstRequest = true
        progressDialogHelper?.stopLoading()
        finish()
    }

}
