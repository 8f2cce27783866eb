/*
 * Decides, on each broadcast it receives, whether to show or dismiss the no-internet screen.
 * onReceive ignores a null context and hands off to checkInternetConnection. That method asks
 * isInternetConnected whether the active network is connected or connecting, then either launches
 * NoInternetConnectionActivity or broadcasts a finish request to it.
 */
package de.brisarix.eConnect.utils.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import de.brisarix.eConnect.App
import de.brisarix.eConnect.activities.NoInternetConnectionActivity

class NetworkChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        checkInternetConnection(context)
    }

    companion object {

        fun isInternetConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting
        }

        fun checkInternetConnection(context: Context) {
            if (!isInternetConnected(context)) {
                // Both flags fall back to true when App.get() yields null, so without an app
                // object the screen never opens; it opens only when noInternetConnection is false
                // and isVisible is true.
                val noInternetConnection = App.get()?.noInternetConnection ?: true
                val isVisible = App.get()?.isVisible ?: true
                if (!noInternetConnection && isVisible) {
                    val noInternetIntent = Intent(context, NoInternetConnectionActivity::class.java)
                    // The context here may not be an Activity, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
                    noInternetIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(noInternetIntent)
                }
            } else {
                // Sent on every successful check, even when the no-internet screen is not open.
                val intent = Intent(NoInternetConnectionActivity.INTENT_ACTION)
                intent.putExtra(NoInternetConnectionActivity.FINISH_NO_INTERNET, true)
                context.sendBroadcast(intent)
            }

        }
    }

}
