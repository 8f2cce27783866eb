/*
 * Shows the app's about screen. onCreate inflates the layout, sends both the text button and the
 * image button to LicensesActivity, and fills the version label from the package's versionName.
 * attachBaseContext wraps the context with ViewPump, and Android calls it before onCreate.
 */
package de.brisarix.eConnect.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import de.brisarix.eConnect.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * [AboutActivity] app about info
 */
class AboutActivity : BaseActivity() {

    /**
     * Wraps the base context with ViewPump
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<Button>(R.id.activity_about_license_btn).setOnClickListener {
            startActivity(Intent(this, LicensesActivity::class.java))
        }
        findViewById<ImageButton>(R.id.activity_about_license_img_btn).setOnClickListener {
            startActivity(Intent(this, LicensesActivity::class.java))
        }
        // Looks up this app's own package. If that fails, the stack trace is printed and the label
        // keeps its layout text. A null versionName is joined into the label as the text null.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.version_info).text = getString(R.string.version) + " " + version
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

}
