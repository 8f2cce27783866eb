/*
 * Opens the URL passed in the intent extra inside a WebView with JavaScript, DOM storage and image
 * loading enabled, with the base context wrapped by ViewPump as in the other activities.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import de.brisarix.eConnect.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class WebViewActivity : BaseActivity() {
    companion object {
        const val WEB_VIEW_ACTIVITY_URL = "WEB_VIEW_ACTIVITY_URL"
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val myWebView: WebView = findViewById(R.id.webview)
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        myWebView.webViewClient = WebViewClient()
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.loadsImagesAutomatically = true
        myWebView.settings.javaScriptEnabled = true
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        // Appending "" makes the argument a non-null String; a missing extra becomes the text
        // "null".
        myWebView.loadUrl(intent.getStringExtra(WEB_VIEW_ACTIVITY_URL) + "")

    }

}
