package de.brisarix.eConnect.rest

import android.util.Log

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.AddKey
import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult
import de.quavobex.android.connectedbike.bikedatacloud.models.DeleteKey
import de.quavobex.android.connectedbike.bikedatacloud.models.FreeRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRouteNoGeoloc
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoutePoints
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.RoutePoints
import de.quavobex.android.connectedbike.bikedatacloud.models.UpdateKey
import de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Static entry points for the bike data cloud. Each method takes two steps: it evaluates the
 * killswitch, and on true it starts the matching bikeDataCloudApi call. Both steps subscribe on
 * the io scheduler and observe on the main thread, so every listener callback runs on the main
 * thread.
 */
class RestRequestHelper {
    /**
     * Every request first evaluates the killswitch and only calls the cloud API when it allows it.
     */
    companion object {
        /**
         * Holds the subscription of every killswitch check and every cloud call. It is a var
         * because stopPendingRequests swaps in a new set. The inner calls read this property when
         * the killswitch emits, so they land in whichever set is current at that moment. Nothing
         * here removes a finished subscription; each one stays until the next stopPendingRequests.
         */
        private var cloudApiConnections = CompositeDisposable()
        private val TAG = RestRequestHelper::class.java.name
        fun addAssetInfo(myoemAsset: MyoemAsset, restMyoemAsset: RestAddAssetsInfo) {

            Log.d(TAG, "Send addAssetInfo")
            // Every value the killswitch emits is handled on its own, and each true starts one
            // more cloud call.
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean) {
                                    // A false from the killswitch ends here. No request goes out,
                                    // and restMyoemAsset hears neither done nor fail.
                                    if (proceed) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putAddAssetsInfo(myoemAsset)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {

                                                        Log.i(TAG, "Received reisterUser with value: " + value)

                                                        // Any response body counts as done here; its status
                                                        // field is not checked.
                                                        restMyoemAsset.addAssetsInfoDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restMyoemAsset.addAssetsInfoFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                // An error from the killswitch evaluation stops here. The cloud
                                // call is not made and the caller gets no callback.
                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun putDeleteKey(deleteKey: DeleteKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    // RxJava 2 never emits null, so the !! only unwraps the value.
                                    // A false skips the cloud call and calls no listener method.
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putDeleteKey(deleteKey)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putDeleteKey with value: " + value)
                                                        // Any response body counts as done here; its status
                                                        // field is not checked.
                                                        restRequestHelperListener.requestDeleteKeyDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restRequestHelperListener.requestUpdateKeyFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun putUpdateKey(updateKey: UpdateKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putUpdateKey(updateKey)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putUpdateKey with value: " + value)
                                                        // Any response body counts as done here; its status
                                                        // field is not checked.
                                                        restRequestHelperListener.requestUpdateKeyDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restRequestHelperListener.requestUpdateKeyFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun putAddKey(addKey: AddKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean) {
                                    if (proceed) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putAddKey(addKey)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putAddKey with value: " + value)
                                                        // Any response body counts as done here; its status
                                                        // field is not checked.
                                                        restRequestHelperListener.requestPutKeyDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restRequestHelperListener.requestPutKeyFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * The listener may be null, and then the call runs with no one told of its outcome. Errors
         * here are neither printed nor logged.
         */
        fun putMyEvents(myEvents: MyEvents, restRequestHelperListener: RestRequestHelperListener?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putMyEvents(myEvents)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putMyEvents with value: " + value)
                                                        restRequestHelperListener?.requestPutMyEventsDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restRequestHelperListener?.requestPutMyEventsFail()

                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * This takes the MyUser from the myuserput package. putMyUser takes the one from
         * bikedatacloud.models instead, and both are sent through bikeDataCloudApi.putMyUser. The
         * listener defaults to null.
         */
        fun putAndroidPushToken(myUser: MyUser, restRequestHelperListener: RestRequestHelperListener? = null) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putMyUser(myUser)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received pusToken with value: " + value)

                                                        // Only an "OK" status reaches the listener. Any
                                                        // other status, or a transport error, leaves it
                                                        // without a callback. == on a nullable String is
                                                        // null-safe, so a missing status simply fails the
                                                        // check.
                                                        if (value.status == "OK") {
                                                            restRequestHelperListener?.requestPutMyUserDone(value)
                                                        }
                                                        // This is logged after every response, whether or
                                                        // not the status was "OK".
                                                        Log.i(TAG, "Send pushtoken to Server")
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request pushtoken failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Same flow as putAndroidPushToken, but with the bikedatacloud.models MyUser. Only an "OK"
         * status calls requestPutMyUserDone; other outcomes are at most logged.
         */
        fun putMyUser(myUser: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, restRequestHelperListener: RestRequestHelperListener?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putMyUser(myUser)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putMyUser with value: " + value)

                                                        if (value.status == "OK") {
                                                            restRequestHelperListener?.requestPutMyUserDone(value)
                                                        }
                                                        Log.i(TAG, "Send pushtoken to Server")
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request pushtoken failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * The result type here is the imported myuserput MyUser, not the models MyUser used by
         * putMyUser and registerUser.
         */
        fun requestMyUser(restRequestHelperListener: RestRequestHelperListener?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getMyUserInfo()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<MyUser>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: MyUser) {
                                                        Log.i(TAG, "Received MyUser with value: " + value)

                                                        restRequestHelperListener?.userDataDone(value)
                                                    }

                                                    // An error is only logged; the listener receives no
                                                    // callback.
                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request pushtoken failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun requestMyEvents(restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getMyUserEvents()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<MyEvents>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(myevents: MyEvents) {
                                                        Log.i(TAG, "Received getMyUser with value: " + myevents)
                                                        // The events object is handed over as received,
                                                        // without any status check.
                                                        restRequestHelperListener.requestEventsDone(myevents)

                                                    }

                                                    // An error is only logged; the listener receives no
                                                    // callback.
                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request pushtoken failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Once the killswitch allows, exactly one of requestForgotPasswordDone or
         * requestForgotPasswordFail is called. Fail covers both a non-"OK" status and a transport
         * error.
         */
        fun requestForgotPassword(myUser: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, activity: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.forgotPassword(myUser)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received forgotPassword with value: $value")
                                                        if (value.status == "OK") {
                                                            activity.requestForgotPasswordDone()
                                                        } else {
                                                            activity.requestForgotPasswordFail()
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request forgotPassword failed.")
                                                        activity.requestForgotPasswordFail()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Once the killswitch allows, either requestUpdateBikeDone or requestUpdateBikeFail is
         * called. Fail covers both a non-"OK" status and a transport error.
         */
        fun updateAsset(iccid: String, bikeName: String, restRequestHelperListener: RestAddBikeListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.updateBike(iccid, bikeName)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received updateBike with value: $value")
                                                        if (value.status == "OK") {
                                                            // The iccid and bikeName sent in the request are
                                                            // echoed back; they are not read from the response.
                                                            restRequestHelperListener.requestUpdateBikeDone(iccid, bikeName)
                                                        } else {
                                                            restRequestHelperListener.requestUpdateBikeFail()
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request updateBike failed.")
                                                        restRequestHelperListener.requestUpdateBikeFail()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * The nullable filters go to the API unchanged. Whatever list comes back, including an
         * empty one, is handed to requestFreeRoutes.
         */
        fun requestMyFreeRoutes(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, startDate: String?, stopDate: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                    object : DisposableObserver<Boolean>() {
                        override fun onComplete() {

                        }

                        override fun onNext(proceed: Boolean) {
                            if (proceed) {
                                cloudApiConnections.add(App.get().bikeDataCloudApi.getMyFreeRoutes(currentICCID, startDate, stopDate)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(object : DisposableObserver<List<FreeRoute>>() {
                                        override fun onComplete() {

                                        }

                                        override fun onNext(freeRoutes: List<FreeRoute>) {
                                            Log.i(TAG, "Received getFreeRoutes with value: $freeRoutes")

                                            restRequestHelperListener.requestFreeRoutes(freeRoutes)

                                        }

                                        override fun onError(e: Throwable) {
                                            Log.i(TAG, "Request getFreeRoutes failed.")
                                            restRequestHelperListener.requestMyRoutesFail()
                                        }

                                    })
                                )
                            }
                        }

                        override fun onError(e: Throwable) {

                        }

                    }
                )
            )
        }

        fun requestWholeRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, routeNumber: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getWholeRoute(currentICCID, routeNumber)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<RoutePoints>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(routePoints: RoutePoints) {
                                                        Log.i(TAG, "Received getFloatRoutesPoints with value: $routePoints")

                                                        restRequestHelperListener.getWholeRoutePoints(routePoints)
                                                    }

                                                    // An error is only logged; the listener gets no
                                                    // failure callback.
                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request getFloatRoutesPoints failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * status is never sent to the cloud. It is written onto the received MyAssets before the
         * hand-over and replaces whatever the response held; it is null when omitted. For example,
         * requestMyInfo(l, iccid, 2) gives l a MyAssets whose status is 2.
         */
        fun requestMyInfo(restRequestHelperListener: RestRequestHelperListener?, iccid: String?, status: Int? = null) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getMyInfo(iccid)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<MyAssets>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: MyAssets) {
                                                        Log.i(TAG, "Received myInfo with value: " + value)
                                                        // The analytics event is sent only when the response
                                                        // names an organization, and it is sent before the
                                                        // listener sees the data.
                                                        if (value.organization != null) {
                                                            App.get().utils.sendAmplitudeLog("csc")
                                                        }
                                                        value.status = status
                                                        restRequestHelperListener?.requestGetMyAssets(value)
                                                    }

                                                    // An error is only logged; the listener receives no
                                                    // callback.
                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request myInfo failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun requestPutBikeToAccount(myAssets: MyAssets, restRequestHelperListener: RestAddBikeListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putBikeToAccount(myAssets)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putBikeToAccount with value: $value")
                                                        if (value.status == "OK") {
                                                            // iccid and modelname come from the MyAssets that
                                                            // was sent, not from the response. A non-"OK" status
                                                            // or an error produces no callback at all.
                                                            restRequestHelperListener.requestAddBikeDone(myAssets.iccid, myAssets.modelname)
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request putBikeToAccount failed.")
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun registerUser(regUserData: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, restReqisterRequestHelperListener: RestRegisterRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.registerUser(regUserData)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received reisterUser with value: " + value)

                                                        if (value.status == "OK") {
                                                            // The email passed on is the one from the submitted
                                                            // registration data. Any other status, or a
                                                            // transport error, calls restRequestUserFail
                                                            // instead.
                                                            restReqisterRequestHelperListener.restRequestRegisterUserDone(regUserData.email)
                                                        } else {
                                                            restReqisterRequestHelperListener.restRequestUserFail()
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request register User  failed.")
                                                        restReqisterRequestHelperListener.restRequestUserFail()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Starting and stopping a manual route both go through this one call, and the shape of the
         * response decides which listener method fires. A transport error also ends in
         * restManRouteFailed.
         */
        fun postManRoute(manRoute: ManRoute, currentICCID: String?, restManRoute: RestPostManRoute) {
            // This is logged before the killswitch is asked, so it appears even when the route is
            // never sent.
            Log.d(TAG, "Send postManRoute with $manRoute")
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {

                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean) {
                                    if (proceed) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.postManRoute(currentICCID, manRoute)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<ManRoute>() {
                                                    override fun onComplete() {
                                                        Log.d(TAG, "Complete postManRoute")
                                                    }

                                                    override fun onNext(value: ManRoute) {

                                                        Log.i(TAG, "postManRoute result: " + value)

                                                        // The order of these branches matters. A non-null
                                                        // man_routes wins over status, so a response
                                                        // carrying both counts as a started route, not a
                                                        // stopped one. Only without man_routes does an "OK"
                                                        // status mean the stop finished, and anything else
                                                        // reports failure.
                                                        when {
                                                            value.man_routes != null -> {


                                                                // Only the first key of the man_routes map is passed
                                                                // on. first() throws on an empty map, so a non-null
                                                                // man_routes is expected to hold at least one key.
                                                                restManRoute.restManRouteStartFinished(value.man_routes?.keys?.first()!!)
                                                            }
                                                            // In Kotlin, equals on a null String? yields false,
                                                            // so a missing status falls through to
                                                            // restManRouteFailed.
                                                            value.status.equals("OK") -> {

                                                                restManRoute.restManRouteStopFinished()
                                                            }
                                                            value.status.equals("OK") -> {

                                                                restManRoute.restManRouteStopFinished()
                                                            }
                                                            else -> {
                                                                restManRoute.restManRouteFailed()
                                                            }
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.w(TAG, "postManRoute" + e.message)
                                                        restManRoute.restManRouteFailed()

                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * currentICCID and month go to getManRoute exactly as given. A failure uses the same
         * requestMyRoutesFail callback as the free-route request.
         */
        fun requestManRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, month: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getManRoute(currentICCID, month)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<List<ManRouteNoGeoloc>>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(manRoutes: List<ManRouteNoGeoloc>) {
                                                        Log.i(TAG, "Received getManRoute with value: $manRoutes")

                                                        restRequestHelperListener.getManRoutesDone(manRoutes)
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request getManRoute failed.")
                                                        restRequestHelperListener.requestMyRoutesFail()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * A failure reports through requestMyRoutesFail, the same callback used by the other route
         * requests.
         */
        fun requestWholeManRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, routeNumber: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getWholeManRoute(currentICCID, routeNumber)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<ManRoutePoints>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(routePoints: ManRoutePoints) {
                                                        Log.i(TAG, "Received getManRoutesPoints with value: $routePoints")

                                                        restRequestHelperListener.getWholeManRoutePoints(routePoints)
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request getManRoutesPoints failed.")
                                                        restRequestHelperListener.requestMyRoutesFail()
                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        fun requestManRouteWithRouteId(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, id: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean?) {
                                    if (proceed!!) {
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.getManRouteWithRouteID(currentICCID, id)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<ManRoute>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(freeRoutes: ManRoute) {
                                                        Log.i(TAG, "Received getmanRouteWithRouteID with value: $freeRoutes")

                                                        // A ManRoute is handed to getWholeManRoutePoints
                                                        // here. requestWholeManRoute calls that same
                                                        // callback name with a ManRoutePoints.
                                                        restRequestHelperListener.getWholeManRoutePoints(freeRoutes)
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        Log.i(TAG, "Request getmanRouteWithRouteID failed.")
                                                        restRequestHelperListener.requestMyRoutesFail()

                                                    }

                                                })
                                        )
                                    }
                                }

                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Drops every tracked subscription, both pending killswitch checks and running cloud
         * calls, so none of their callbacks reach a listener afterwards. clear() disposes the
         * members, and dispose() then marks the set itself as disposed.
         */
        fun stopPendingRequests() {
            cloudApiConnections.clear()
            cloudApiConnections.dispose()
            // A disposed CompositeDisposable disposes anything added to it afterwards at once.
            // Without this fresh instance, every request made after stopPendingRequests would be
            // cancelled as soon as it started.
            cloudApiConnections = CompositeDisposable()
        }
    }
}
