/*
 * Shows the signed-in user's privacy policy in a WebView and lets the user accept it. The URL and
 * acceptance flag come from the user model held by App, and the accept button is hidden when the
 * policy is already accepted. Accepting either sets only the local flag, or, when the disclaimer
 * is also accepted, sends both legal flags through RestRequestHelper. The helper then reports back
 * through requestMyUserDone or requestMyUserFail. One progress dialog spans page loading and the
 * request chain.
 */
package de.brisarix.eConnect.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Legal
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import kotlinx.android.synthetic.main.activity_privacy.*

class PrivacyActivity : BaseActivity(), RestRequestHelperListener {

    private var progressDialogHelper: ProgressDialogHelper? = null
    // Tracks which of the two successive requestMyUserDone callbacks is arriving; it is set back
    // to true when the chain ends or fails, so a later accept starts again from the first step.
    var firstRequest = true

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        progressDialogHelper = ProgressDialogHelper(this)

        activity_privacy_webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressDialogHelper?.stopLoading()
            }

            // Runs when the client object is built, so the dialog is already showing before
            // loadUrl is called and stays up until onPageFinished.
            init {
                progressDialogHelper?.startLoading()
            }
        }

        activity_privacy_webview.settings.domStorageEnabled = true
        activity_privacy_webview.settings.loadsImagesAutomatically = true
        activity_privacy_webview.settings.javaScriptEnabled = true
        activity_privacy_webview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY)

        if (App.get().myUser == null) {
            finish()
        }
        val legal = App.get().myUser?.my_User?.legal
        val privacyURL = legal?.privacy_Policy_URL
        val privacyState = legal?.privacy_Policy
        if (legal != null) {
            activity_privacy_webview.loadUrl(privacyURL.toString())
        } else progressDialogHelper?.stopLoading()

        // Only a flag equal to 1 counts as accepted; null or any other number shows the button.
        if (privacyState != null && privacyState == 1) {
            activity_privacy_accept_btn.visibility = android.view.View.GONE
        } else {
            activity_privacy_accept_btn.visibility = android.view.View.VISIBLE

            //click on accept button -> gets privacy accept and send to REST
            activity_privacy_accept_btn.setOnClickListener {

                //disclaimer already set -> send privacy acceptance to REST
                if (legal?.disclaimer != null && legal?.disclaimer == 1) {
                    //set-up myuser class for put global login api
                    val myUser = MyUser()
                    // A fresh model holding only the legal flags is built here instead of changing
                    // the cached user held by App.
                    myUser.my_User = My_User()
                    myUser.my_User?.legal = Legal()
                    myUser.my_User?.legal?.privacy_Policy = 1

                    // sent to backend with disclaimer = 1
                    myUser.my_User?.legal?.disclaimer = 1

                    progressDialogHelper?.startLoading()
                    RestRequestHelper.putMyUser(myUser, this)
                } else { //otherwise only mark privacy as accepted locally
                    legal?.privacy_Policy = 1
                    finish()
                }
            }
        }
    }

    override fun requestMyUserDone() {
        if (firstRequest) { //first callback after the put: request the user once more
            RestRequestHelper.requestMyUser(this)
            firstRequest = false
        } else {
            firstRequest = true
            progressDialogHelper?.stopLoading()
            finish()
        }
    }

    // A failure closes the screen without setting the local privacy flag.
    override fun requestMyUserFail() {
        firstRequest = true
        progressDialogHelper?.stopLoading()
        finish()
    }
}
