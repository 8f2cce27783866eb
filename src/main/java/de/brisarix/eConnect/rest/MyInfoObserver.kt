/*
 * Fetches per-device info for the signed-in user, or sends a lock status, and keeps the info held
 * by App in step with the cloud. After a true go-ahead it sends nothing unless App holds a user
 * with contracts. It then either fetches info for an ICCID or sends the given status.
 * MyInfoResultObserver merges fetched info into App's copy and drops a device from both the info
 * and the user's contracts when the cloud no longer returns it. The lock call only forwards its
 * reply.
 */
package de.brisarix.eConnect.rest

import android.app.Activity
import android.util.Log
import de.brisarix.eConnect.App
import de.brisarix.eConnect.utils.LogoutHelper
import de.quavobex.android.connectedbike.bikedatacloud.exceptions.HttpStatusException
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class MyInfoObserver internal constructor(private val restRequestHelperListener: RestRequestHelperListener?, private val status: Int?, private val iccid: String?) : DisposableObserver<Any?>() {
    override fun onNext(o: Any) {
        val proceed: Boolean = o as Boolean
        if (proceed) {
            val myUser: MyUser? = App.get().getMyUser()
            // With no loaded user or an empty contract list, no request is sent and the listener
            // gets requestMyInfoDone(null). MyUserObserver stores the user in App, so it must
            // finish before any request can go out.
            if (myUser?.my_User?.contract == null || myUser?.my_User?.contract?.size == 0) {
                if (null != restRequestHelperListener) {
                    restRequestHelperListener.requestMyInfoDone(null)
                }
                return
            }
            Log.i(RestRequestHelper.TAG, "Send request my info")
            // A null status means a plain fetch whose reply is merged into App; any status value
            // takes the lock path, whose reply is not stored.
            if (status == null) {
                RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getMyInfo(iccid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(MyInfoResultObserver(iccid, restRequestHelperListener)))
            } else {
                RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getMyInfoSetLock(iccid, status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(MyInfoLockObserver(restRequestHelperListener)))
            }
        }
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {}
    /**
     * Removes the ICCID from both the stored info map and the user's contract list; if either is
     * absent, that removal is skipped.
     */
    fun bikeRemoved(iccid: String) {
        App.get().getMyInfo()?.my_Info?.remove(iccid)
        App.get().getMyUser()?.my_User?.contract?.remove(iccid)
    }

    /**
     * My info result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal inner class MyInfoResultObserver(private val iccid: String?, private val restRequestHelperListener: RestRequestHelperListener?) : DisposableObserver<MyInfo>() {
        /**
         * Set by onNext, so onComplete reports done(null) only for a reply that emitted nothing.
         * Rx calls no onComplete after onError.
         */
        var requestSent = false
        override fun onComplete() {
            if (!requestSent) {
                restRequestHelperListener?.requestMyInfoDone(null)
            }
        }

        override fun onNext(myInfo: MyInfo) {
            Log.i(RestRequestHelper.TAG, "received request my info")
            val ourMyInfo: MyInfo? = App.get().getMyInfo()
            // If an ICCID was asked for and the reply's map is null, the device is taken as gone
            // and is removed locally instead of being stored.
            if (null != iccid && myInfo.my_Info == null) {
                bikeRemoved(iccid)
            } else if (ourMyInfo == null) {
                App.get().setMyInfo(myInfo)
            } else {
                val ourMap: HashMap<String, My_Info>? = ourMyInfo.my_Info
                val newMap: HashMap<String, My_Info>? = myInfo.my_Info
                if (null != newMap && null != ourMap) {
                    // A larger stored map treats the reply as partial and copies it in, replacing
                    // matching keys: stored {A, B, C} plus reply {B'} gives {A, B', C}. Otherwise
                    // the reply replaces the stored info: stored {A} plus reply {A', B} gives {A',
                    // B}. If either map is null, nothing is stored.
                    if (ourMap.size > newMap.size) {
                        // Merge the received entries into the stored info
                        for (key in newMap.keys) {
                            val info: My_Info = newMap.get(key)!!
                            ourMap.put(key, info)
                        }
                        App.get().setMyInfo(ourMyInfo)
                    } else {
                        App.get().setMyInfo(myInfo)
                    }
                }
            }
            // The listener gets the reply as received, not the merged info held in App.
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyInfoDone(myInfo)
            }
            requestSent = true
        }

        override fun onError(e: Throwable) {
            Log.w(RestRequestHelper.TAG, "Request MyInfo " + e.localizedMessage)
            if (e is HttpStatusException) {
                // A 500 for a specific ICCID means the device is removed locally and reported as
                // done with null, skipping the failure callback. With no ICCID, the failure path
                // below runs.
                if (e.statusCode == 500) {
                    if (null != iccid) {
                        bikeRemoved(iccid)
                        if (null != restRequestHelperListener) {
                            restRequestHelperListener.requestMyInfoDone(null)
                            return
                        }
                    }
                } else if (e.statusCode == 401) {
                    // A listener that is no Activity, or none, logs out without opening the login
                    // screen. The failure callback below still runs after the logout.
                    LogoutHelper.finishLogout(restRequestHelperListener as? Activity)
                }
            }
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyInfoFailed()
            }
        }

    }

    /**
     * My info result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal class MyInfoLockObserver(private val restRequestHelperListener: RestRequestHelperListener?) : DisposableObserver<MyInfo>() {
        override fun onComplete() {}
        /**
         * Uses the same requestMyInfoDone callback as a fetch, but the reply is not written into
         * App.
         */
        override fun onNext(myInfo: MyInfo) {
            Log.i(RestRequestHelper.TAG, "received request my info")
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyInfoDone(myInfo)
            }
        }

        override fun onError(e: Throwable) {
            Log.w(RestRequestHelper.TAG, "Request MyInfo " + e.localizedMessage)
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyInfoFailed()
            }
        }

    }
}
