/*
 * Logs the user out. It clears the chosen bike, local route and bike-image data and all settings,
 * and marks this device's push token in the cloud user record. It then opens the login screen and
 * drops the app's cached data and view models. logout can start several asynchronous paths, each
 * ending in finishLogout; the shared counter wait lets only the last of them run the final
 * cleanup, then resets to 1.
 */
package de.brisarix.eConnect.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import de.brisarix.eConnect.App
import de.brisarix.eConnect.activities.LoginActivity
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ridetracking.RunningRouteHandler
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.PhonePushData

import java.util.concurrent.atomic.AtomicInteger

class LogoutHelper {

    companion object {

        /**
         * Counts outstanding finishLogout calls; at 1 a single call completes the logout.
         */
        private val wait = AtomicInteger(1)

        /**
         * commit writes the cleared preferences synchronously, which the ApplySharedPref
         * suppression allows.
         */
        @SuppressLint("ApplySharedPref")
        fun logout(activity: Activity?) {

            // delete saved bike and all running entitys
            App.get().currentICCID = null

            // Both deletions run on background threads and are not awaited, so they may still run
            // after the login screen opens.
            AsyncTask.execute {
                RunningRouteHandler.removeAllEntitys()
            }
            AsyncTask.execute {
                BikeImageHelper.deleteAll(App.get())
            }

            // delete all settings
            App.get().getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()


            // delete push message token

            // get push token list from mf cloud
            if (App.get().myUser?.my_User?.push_Store != null) {

                val android_tokens =
                    App.get().myUser!!.my_User!!.push_Store!!.android_tokens

                // On failure the counter is still 1, so this call completes the logout without
                // touching the cloud record.
                FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("FCM", "Unable to get FCM token")
                        finishLogout(activity)
                        return@OnCompleteListener
                    }
                    // get login user token
                    val token = task.result as String

                    // check if token is in the list
                    if (android_tokens != null) {
                        // One count per stored token plus one for the call after the loop.
                        // Example: with three tokens and one match, the count starts at 4. The two
                        // mismatches and the final call bring it to 1, and the PUT callback takes
                        // it to 0.
                        wait.set(android_tokens.size + 1)
                        for (token_data: PhonePushData in android_tokens) {
                            // Destructuring takes the first two components of PhonePushData, the
                            // id and the token value.
                            val (token_id, firebase_push_token) = token_data

                            if (token == firebase_push_token) {
                                // The copy keeps id and token and sets the third value to 1; only
                                // this entry goes into the PUT body.
                                val updated_data = PhonePushData(token_id, firebase_push_token, 1)
                                val user =
                                    de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser(
                                        de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.My_User(
                                            de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.Push_Store(
                                                updated_data
                                            )
                                        )
                                    )
                                // The matching token's count is released only when the request
                                // reports done, so the cleanup waits for it.
                                RestRequestHelper.putAndroidPushToken(user, object : RestRequestHelperListener{
                                    override fun requestPusTokenDone() {
                                        finishLogout(activity)
                                    }
                                })
                            } else {
                                finishLogout(activity)
                            }
                        }
                    }
                    // The last count, once every token was handled: the session ends after the PUT.
                    finishLogout(activity)
                })
            } else {
                finishLogout(activity)
            }
        }
        // delete session and go to login
        fun finishLogout(activity: Activity?){
            // Only the call that brings the count to zero proceeds; earlier calls do nothing.
            if(wait.decrementAndGet()==0) {
                wait.set(1)
                if (activity != null) {
                    val intent = Intent(activity, LoginActivity::class.java)
                    // CLEAR_TASK with NEW_TASK removes every activity in the current task before
                    // LoginActivity starts.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)

                    activity.finish()
                }
                // Cleanup runs even when activity is null; only the screen change is skipped.
                App.get().resetBikeDataCloudApi()

                RestRequestHelper.stopPendingRequests()

                App.get().currentICCID = null // delete saved bike
                App.get().myInfo = null
                App.get().myUser = null
                App.get().routes = null
                App.get().manRoutes = null
                App.get().actualICCIDViewModel = null
                App.get().baseActivityViewModel = null
                App.get().lastRouteViewModel = null
                App.get().manRoutesViewModel = null
                App.get().myInfoViewModel = null
                App.get().myUserViewModel = null
            }
        }
    }
}
