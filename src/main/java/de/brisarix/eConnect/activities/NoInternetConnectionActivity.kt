/*
 * Shown while the device is offline. App.noInternetConnection stays true from onStart until
 * onStop. On each resume the screen closes itself if a connection is present. Otherwise it
 * registers a receiver that finishes it when a broadcast with INTENT_ACTION carries
 * FINISH_NO_INTERNET set to true. The receiver is unregistered again in onPause.
 */
package de.brisarix.eConnect.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.utils.broadcastreceiver.NetworkChangeReceiver

class NoInternetConnectionActivity : BaseActivity() {

	companion object {
		val INTENT_ACTION = "de.brisarix.finish_no_internet"
		val FINISH_NO_INTERNET = "FINISH_NO_INTERNET"
	}

	private val finishReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// Broadcasts without this extra, or with it false, are ignored.
			if (intent.getBooleanExtra(FINISH_NO_INTERNET, false)) {
				finish()
			}
		}
	}

	/**
	 * Left empty so the inherited check does nothing on this screen.
	 */
	override fun checkInternetConnection() {
		//do nothing
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_no_internet_connection)
	}

	override fun onStart() {
		super.onStart()
		App.get().noInternetConnection = true
	}

	override fun onStop() {
		super.onStop()
		App.get().noInternetConnection = false
	}

	override fun onResume() {
		super.onResume()

		if (NetworkChangeReceiver.isInternetConnected(this)) {
			finish()
		} else {
			try {
				val filter = IntentFilter()
				filter.addAction(INTENT_ACTION)
				registerReceiver(finishReceiver, filter)
			} catch (e: SecurityException) {
				Log.e("NoInternetConnectionActivity", "Security exception", e)
			}
		}
	}

	override fun onPause() {
		super.onPause()
		try {
			// If onResume finished the activity without registering, unregisterReceiver throws
			// IllegalArgumentException, which is swallowed here.
			unregisterReceiver(finishReceiver)
		} catch (e: IllegalArgumentException) {
		}
	}

}
