/*
 * Runs a dashboard screen that starts and stops manual route recording for the current bike, keyed
 * by App.get().currentICCID, against a REST backend, and shows GPS and cellular status plus a
 * running clock. Start and stop both begin by requesting fresh info. requestMyInfoDone then uses
 * the isStartingRequest and isStoppingRequest flags to tell which flow the response belongs to,
 * and posts a ManRoute whose results return through restManRouteStartFinished and
 * restManRouteStopFinished. Local recording state lives in RunningRouteHandler, which is read and
 * written on AsyncTask threads, while view changes go back through runOnUiThread. Timers started
 * in onResume refresh the status once a second and poll for a pending local stop every ten
 * seconds, and onPause cancels both.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.InfoRouteRecordingActivity
import de.brisarix.eConnect.rest.RestPostManRoute
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ridetracking.RunningRouteHandler
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.GPS
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info

import java.io.IOException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class DashboardRecordingDriveFragment : Fragment(), RestRequestHelperListener, RestPostManRoute  {
    /**
     * Lock status picked up from the lock notice. While it is non-null, the next requestMyInfoDone
     * skips every check and sends the start request. restManRouteStartFinished hands it to
     * RunningRouteHandler, storing 1 when it is null, and then clears it.
     */
    var mStatus: Int? = null
    /**
     * Instant of the start attempt. It is set in requestMyInfoDone and again in
     * startRecordingSendRequest, and it is formatted with simpleDateFormat once the server answers
     * the start.
     */
    private var startTime: Date? = null
    /**
     * Set when the user discards an active server route in order to start a new one.
     * restManRouteStopFinished turns it into a fresh start attempt, and both failure callbacks
     * clear it.
     */
    private var waitingForManRouteStopToStartNew = false
    /**
     * Choice made in the stop dialog, stored by triggerStopRecording and read when the stop's info
     * response arrives. true marks the route for deletion; false or null sends mRouteName as its
     * name.
     */
    private var mDeleteStoppedRecording: Boolean? = null
    private var mRouteName:String? = null
    /**
     * Once-a-second UI refresh, created in each onResume and cancelled in onPause.
     */
    private var mUpdateTimer: Timer? = null
    /** the 10 second check for a local stop time that the last resume started */
    private var mStopCheckTimer: Timer? = null
    /**
     * Tell requestMyInfoDone which flow an info response belongs to. Each flag is cleared when its
     * branch runs, and the start flag is checked first.
     */
    private var isStartingRequest = false
    private var isStoppingRequest = false
    /**
     * Server timestamp format with a literal 'Z'. onCreateView sets its zone to UTC, so the suffix
     * matches the zone of the times it formats and parses.
     */
    private val timeStampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val TAG: String = DashboardRecordingDriveFragment::class.java.name
    /**
     * Called after a route was posted under the key "new". value is passed to RunningRouteHandler
     * as the route id; a null value only logs an error and leaves the buttons as they are.
     */
    override fun restManRouteStartFinished(value: String?) {
        if (value != null) {
              // The info entry is taken on the calling thread, before the background block reads
              // its GPS data.
              val my_Info: My_Info? = App.get().myInfo.my_Info?.get(App.get().currentICCID)
              AsyncTask.execute {
                      // get current position
                      var lat = ""
                      var lon = ""
                      // Start coordinates are kept only for a fix at most 15 seconds old. For
                      // example, a fix 20 seconds old leaves lat and lon as empty strings, and an
                      // empty last_Time skips the parse entirely.
                      if (my_Info != null && my_Info.gps.last_Time != "") {
                          val date =
                              DateHelper.simpleDateFormatTimeStamp.parse(my_Info.gps.last_Time)
                          val now = Date()
                          val diffInMills: Long = now.time - date.time
                          val seconds = diffInMills / 1000
                          if (seconds <= 15) {
                              lat = my_Info.gps.last_Lat.toString()
                              lon = my_Info.gps.last_Lon.toString()
                          }
                    }
                      // startTime is stored in the local "yyyy-MM-dd HH:mm:ss" form, which the
                      // stop branch and the clock later parse back with simpleDateFormat.
                      RunningRouteHandler.recordingStarted(simpleDateFormat.format(startTime), mStatus ?: 1, value, lat, lon)
                    // Clearing it keeps a later info response from being taken as another
                    // lock-notice start.
                    mStatus = null
                      activity?.runOnUiThread {
                          setViewElementsToStarted()
                      }
                }
          } else{
            Log.e(TAG, "return route id is null")
        }
    }

    override fun restManRouteStopFinished() {
        // A stop that was only the discard step of a start re-arms the start flag, so the info
        // response requested below goes through the start checks again.
        if(waitingForManRouteStopToStartNew) {
            waitingForManRouteStopToStartNew = false
            isStartingRequest = true
        }

        // Every stop completion refreshes info. When neither flag is set, that response only
        // reaches the mStatus check.
        RestRequestHelper.requestMyInfo(this, App.get().currentICCID)
    }

    /**
     * Drops the discard-then-start chain, so a later stop completion is not taken as a start.
     */
    override fun restManRouteFailed() {
        waitingForManRouteStopToStartNew = false
    }

    /**
     * Same handling as restManRouteFailed: only the discard-then-start chain is dropped.
     */
    override fun requestMyInfoFailed() {
        waitingForManRouteStopToStartNew = false
    }

    /**
     * Handles every info response this fragment asks for, in a fixed order. A pending lock-notice
     * start comes first, then a start request, then a stop request; when none applies, nothing
     * happens.
     */
    override fun requestMyInfoDone(value: MyInfo?) {
        if(mStatus != null) {
            startRecordingSendRequest()
            return
        }

        var gps:GPS? = null
        var info = value?.my_Info?.get(App.get().currentICCID)

        // The server's active route for this bike, read from this response. The stop branch also
        // keys its ManRoute by this id.
        var currentActiveRouteId: Int? = info?.routes?.route_active_id

        if (isStartingRequest) {
            isStartingRequest = false

            // Find out if there's an active route, and ask user for further action
            if(currentActiveRouteId != null && currentActiveRouteId > 0) {

                var dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE-> {
                            // "Verwerfen" -> End recording of current route
                            var manRoute = ManRoute()
                            manRoute.man_routes = HashMap()
                            val details = RouteDetails()
                            details.route_Stop = timeStampFormat.format(Date())
                            details.route_Delete = 1

                            manRoute.man_routes!!.put(
                                    currentActiveRouteId.toString(),
                                    details
                            )
                            waitingForManRouteStopToStartNew = true
                            RestRequestHelper.postManRoute(manRoute, App.get().currentICCID, this)
                        }
                        DialogInterface.BUTTON_NEGATIVE-> {
                            //No button clicked
                        }
                    }
                }

                val builder = AlertDialog.Builder(context)
                builder.setMessage(getString(R.string.route_active_end_active_route))
                        .setPositiveButton(R.string.discard, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener).show()
                return
            } else if (value != null && App.get().currentICCID != null) {
                info = value?.my_Info?.get(App.get().currentICCID)
                if (info != null) {
                    gps = info!!.gps
                }
                if (gps != null) {
                    try {
                        // The 1000-second default treats an empty last_Time as stale, so the GPS
                        // warning appears. For example, a fix 45 seconds old gives 45 ≤ 60 and
                        // starts at once, while one 90 seconds old asks the user first.
                        var seconds: Long = 1000
                        if (gps.last_Time != "") {

                            val date = timeStampFormat.parse(gps.last_Time)
                            startTime = Date()
                            val now = startTime
                            val diffInMills: Long = now!!.time - date!!.time
                            seconds = diffInMills / 1000

                        }
                        // bikeManualLocked 0 starts directly; any other value shows a notice
                        // first.
                        val lockstatus: Int = info!!.BIKE.bikeManualLocked
                        val startrecording =  {
                            if(lockstatus == 0) {
                                startRecordingSendRequest()
                            } else {
                                // Closing the lock notice stores the lock status in mStatus and
                                // asks for info again. That response then sends the start request
                                // through the mStatus shortcut at the top of requestMyInfoDone.
                                var dialogBuilder = AlertDialog.Builder(activity).create()
                                dialogBuilder.setMessage(getString(R.string.lock_status))
                                dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        getString(R.string.close)) {
                                    dialog, which ->
                                    mStatus = lockstatus
                                    RestRequestHelper.requestMyInfo(this, App.get().currentICCID!!, 0)
                                    dialog.dismiss()
                                }
                                dialogBuilder.show()
                            }

                        }
                        // Compares the fix age against GPS_OFF_DETECTION_TIMEDELTA_SECONDS; the
                        // "yes" button of the warning runs the same start lambda.
                        if (seconds <= GPS_OFF_DETECTION_TIMEDELTA_SECONDS) {
                            startrecording()
                        } else {
                            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> {
                                        startrecording()
                                        }
                                    DialogInterface.BUTTON_NEGATIVE -> {
                                            //No button clicked
                                         }
                                }
                            }

                            AlertDialog.Builder(context)
                                    .setMessage(getString(R.string.gps_is_not_available_do_you_still_want_to_start_the_recording))
                                    .setPositiveButton(R.string.yes, dialogClickListener)
                                    .setNegativeButton(R.string.no, dialogClickListener)
                                    .create().show()
                        }
                    } catch (e: ParseException) {
                        // An unparsable GPS time makes the GPS icon transparent, and no recording
                        // starts.
                        requireView().findViewById<ImageView>(R.id.fragment_dashboard_new_ride_gps)
                                .setColorFilter(ContextCompat.getColor(activity!!, R.color.transparent))
                    }
                }
            }
        } else if (isStoppingRequest) {
            isStoppingRequest = false

            // Runs off the main thread because RunningRouteHandler is read and reset here.
            AsyncTask.execute {
                val routeHandlerEntity = RunningRouteHandler.savedEntity
                val manRoute = ManRoute()
                manRoute.man_routes = HashMap()
                val details = RouteDetails()
                if (routeHandlerEntity != null) {
                    // Saved times are in simpleDateFormat and are rewritten in the server format.
                    // Both formats use UTC, so only the separator changes and a 'Z' is added.
                    details.route_Start = timeStampFormat.format(simpleDateFormat.parse(routeHandlerEntity.startTime))
                }
                // Uses the stop time saved by triggerStopRecording when one exists, otherwise the
                // current time.
                if (routeHandlerEntity?.stopTime != null) {
                    details.route_Stop = timeStampFormat.format(simpleDateFormat.parse(routeHandlerEntity.stopTime))
                } else {
                    details.route_Stop = timeStampFormat.format(Date())
                }

                // With no dialog choice stored, the route is kept under mRouteName, the same as
                // choosing to save it.
                if (mDeleteStoppedRecording != null) {
                    if (mDeleteStoppedRecording == true) {
                        details.route_Delete = 1
                    } else {
                        details.route_Name = mRouteName
                      }
                } else {
                    details.route_Name = mRouteName
                  }

                // Keyed by the active id from this response, not by the locally saved routeId.
                manRoute.man_routes!!.put(
                        currentActiveRouteId.toString(),
                        details
                )
                // Local state is cleared before the post is queued, so the next clock tick shows
                // zero.
                RunningRouteHandler.resetRoute()
                activity?.runOnUiThread {
                    // The post is queued on the UI thread, and its completion arrives in
                    // restManRouteStopFinished.
                    RestRequestHelper.postManRoute(manRoute, App.get().currentICCID, this)
                }
                // If the hosting activity listens for info, it gets a follow-up request. The extra
                // argument is 1 when no local entity existed, or the saved bikeLockStatus when
                // that is non-zero.
                if (routeHandlerEntity == null) {
                    (activity as? RestRequestHelperListener)?.let {
                        RestRequestHelper.requestMyInfo(it, App.get().currentICCID!!, 1)
                    }
                } else if(routeHandlerEntity!!.bikeLockStatus != 0) {
                    (activity as? RestRequestHelperListener)?.let {
                        RestRequestHelper.requestMyInfo(it, App.get().currentICCID!!, routeHandlerEntity!!.bikeLockStatus)
                    }
                }
                // Zeroes the active id in the response object that this branch read it from.
                info?.routes?.route_active_id = 0
            }
        }
    }

    /**
     * Asks the server to create a route with a single entry under the key "new" that carries only
     * route_Start. The answer comes back through restManRouteStartFinished.
     */
    fun startRecordingSendRequest() {
        startTime = Date()
        var manRoute = ManRoute()
        manRoute.man_routes = HashMap()
        val details = RouteDetails()
        details.route_Start = timeStampFormat.format(startTime)

        manRoute.man_routes!!.put(
                "new",
                details
        )
        RestRequestHelper.postManRoute(manRoute, App.get().currentICCID, this)

    }

    /**
     * Runs on every change of the observed info. It drops the local recording when the server has
     * no active route or a different one; for example, a saved id "42" against an active 57 is
     * reset. The saved routeId goes through toInt, so it must be numeric.
     */
    fun myInfoChanged() {
        AsyncTask.execute {
            val routeHandlerEntity = RunningRouteHandler.savedEntity
            val info = App.get().myInfo?.my_Info?.get(App.get().currentICCID)
            val currentActiveRouteId = info?.routes?.route_active_id
            if (routeHandlerEntity?.routeId != null) {
                if (currentActiveRouteId == null || routeHandlerEntity.routeId.toInt() != currentActiveRouteId) {
                    RunningRouteHandler.resetRoute()
                }
            }
        }
    }

    /**
     * Pads to at least two digits for the clock, so 5 becomes "05".
     */
    private val twoDecimals = DecimalFormat("00")
    /**
     * Local format for start and stop times exchanged with RunningRouteHandler. onCreateView sets
     * it to UTC.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss")

    companion object {
        // 60,000 ms: the OBU counts as online while its last update is younger than this.
        private const val OBU_OFF_DETECTION_LAST_TIME_MILLISECONDS =
            1 * 60 * 1000 // grace timeInMilliseconds from last OBU update
        // 60 s: a GPS fix older than this counts as lost, both for the icon and for the start
        // warning.
        private const val GPS_OFF_DETECTION_TIMEDELTA_SECONDS = 1 * 60 // amount of seconds that last update is ignored
        val simpleDateFormatTimeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewModel = App.get().myInfoViewModel
        // Observed with the fragment as owner, so each new info value reconciles the local
        // recording through myInfoChanged.
        viewModel?.currentMyInfo?.observe(this, Observer {
            myInfoChanged()
        })
        // Both formats switch to UTC before any click listener or timer below can use them.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        timeStampFormat.timeZone = TimeZone.getTimeZone("UTC")


        val view = inflater.inflate(R.layout.fragment_dashboard_new_ride, container, false)
        view.findViewById<ImageView>(R.id.fragment_dashboard_new_drive_save_route).setOnClickListener {
            activity!!.startActivity(
                Intent(activity, InfoRouteRecordingActivity::class.java)
            )
        }

        // Start recording
        view.findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_play_btn).setOnClickListener {
            // Starting is refused offline with a toast. Otherwise the start continues in
            // requestMyInfoDone with the start flag set.
            if (!isInternetOn()) {
                Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            isStartingRequest = true
            RestRequestHelper.requestMyInfo(this, App.get().currentICCID)

        }

        // Stop recording
        view.findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_stop_btn).setOnClickListener {
            // Stop dialog: "discard" deletes the recording, "add" saves it under the name typed in
            // the text field.
            val dialog = Dialog(activity!!)
            dialog.setContentView(R.layout.dialog_save_man_route)
            dialog.findViewById<View>(R.id.dialog_save_man_route_discard).setOnClickListener {
                // The buttons switch to the stopped state at once, before the stop reaches the
                // server.
                setViewElementsToStopped()
                triggerStopRecording(true, null)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.dialog_save_man_route_add).setOnClickListener {
                setViewElementsToStopped()
                triggerStopRecording(false, dialog.findViewById<TextView>(R.id.dialog_save_man_route_routename).text.toString())
                dialog.dismiss()
            }
            // Pre-fills the name field off the main thread, since Geocoder lookups block. It shows
            // "start locality - stop locality" only when local start coordinates exist, the fix is
            // at most 15 seconds old and each lookup returns exactly one address. An IOException
            // or a failed condition uses R.string.my_route, and any other result count leaves the
            // field unchanged.
            AsyncTask.execute {
                val routeHandlerEntity = RunningRouteHandler.savedEntity
                val info = App.get().myInfo?.my_Info?.get(App.get().currentICCID)
                if(info != null && routeHandlerEntity?.startLat != null && routeHandlerEntity!!.startLat != "" && routeHandlerEntity!!.startLon != "" && (Date().time - timeStampFormat.parse(info.gps.last_Time).time) / 1000 <= 15) {
                    val geoCoder = Geocoder(requireActivity(), Locale.getDefault())
                    try {
                        val startLocationAddresses: List<Address?>? = geoCoder.getFromLocation(routeHandlerEntity.startLat.toDouble(), routeHandlerEntity.startLon.toDouble(), 1)
                        val stopLocationAddresses: List<Address?>? = geoCoder.getFromLocation(info.gps.last_Lat, info.gps.last_Lon, 1)
                        if(startLocationAddresses?.size == 1 && stopLocationAddresses?.size == 1) {
                            activity?.runOnUiThread {
                                dialog.findViewById<TextView>(R.id.dialog_save_man_route_routename).text = startLocationAddresses[0]?.locality + " - " + stopLocationAddresses[0]?.locality
                            }
                        }
                        } catch (e: IOException) {
                            activity?.runOnUiThread {
                                dialog.findViewById<TextView>(R.id.dialog_save_man_route_routename).text = getString(R.string.my_route)
                            }
                    }
                } else {
                    activity?.runOnUiThread {
                        dialog.findViewById<TextView>(R.id.dialog_save_man_route_routename).text = getString(R.string.my_route)
                    }
                }
           }

            dialog.show()
            // After showing, the current window attributes are copied and the width widened to the
            // full screen.
            val params = WindowManager.LayoutParams()
            params.copyFrom(dialog.window?.attributes)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT

            dialog.window?.setAttributes(params)
        }
        return view
    }

    /**
     * Stores the dialog choice and saves the stop time locally at once. It then polls every 10
     * seconds, starting immediately, until a connection exists. For example, after 25 seconds
     * offline the ticks at 0, 10 and 20 find no connection and the one at 30 requests info, whose
     * response runs the stop branch.
     */
    private fun triggerStopRecording(delete: Boolean, routeName:String?) {
        val timer = Timer()
        isStoppingRequest = true
        mDeleteStoppedRecording = delete
        mRouteName = routeName
        AsyncTask.execute {
            val stopTime = simpleDateFormat.format(Date())
            RunningRouteHandler.saveStopRoute(stopTime)
            timer.schedule(object: TimerTask() {
                override fun run() {
                    // A detached fragment stops polling; isInternetOn also returns false then, so
                    // no request follows.
                    if(activity == null) {
                        timer.cancel()
                    }
                    if(isInternetOn()) {
                        timer.cancel()
                        RestRequestHelper.requestMyInfo(this@DashboardRecordingDriveFragment, App.get().currentICCID)
                    }
                }
            }, 0, 10000)
        }

    }

    /**
     * Stopped state: play is clickable and accented, stop is disabled and passive.
     */
    private fun setViewElementsToStopped() {
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_play_btn).isClickable = true
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_stop_btn).isClickable = false
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_play_btn).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorAccent))
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_stop_btn).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorPassivLight))

    }

     /**
      * Started state, the mirror of setViewElementsToStopped.
      */
     private fun setViewElementsToStarted() {
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_stop_btn).isClickable = true
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_play_btn).isClickable = false
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_play_btn).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorPassivLight))
        requireView().findViewById<ImageButton>(R.id.fragment_dashboard_new_ride_stop_btn).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorAccident))
    }

    override fun onResume() {
        super.onResume()

            // First tick after 1 s, then one every second, each applied on the UI thread.
            mUpdateTimer = Timer()
            mUpdateTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    activity!!.runOnUiThread {
                        // Skipped when the screen was left or turned meanwhile.
                        if (view == null) return@runOnUiThread
                        val myInfo = App.get().myInfo
                        val currentIccid = App.get().currentICCID
                        if(myInfo != null && currentIccid != null && myInfo.my_Info?.get(currentIccid) != null) {
                            val info = myInfo.my_Info?.get(currentIccid)
                            val obu = info?.OBU
                            val imgGps = activity!!.findViewById<ImageView>(R.id.fragment_dashboard_new_ride_gps)
                            val imgGsm = activity!!.findViewById<ImageView>(R.id.fragment_dashboard_new_ride_gsm)

                            // The OBU counts as online when its last update is under 60 s old.
                            // Only then is the GPS icon coloured by fix age and the signal icon
                            // chosen.
                            if (obu != null && obu.last_Time != "") {
                                val date = timeStampFormat.parse(obu.last_Time)
                                val now = Date()
                                val diffInMills: Long = now.time - date.time
                                if (OBU_OFF_DETECTION_LAST_TIME_MILLISECONDS > diffInMills) {
                                    val ts = info!!.gps.last_Time
                                    try {
                                        val date = timeStampFormat.parse(ts)
                                        val now = Date()
                                        val diffInMills: Long = now.time - date.time
                                        val seconds = diffInMills / 1000
                                        if(seconds <= GPS_OFF_DETECTION_TIMEDELTA_SECONDS) {
                                            imgGps.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorInfo))
                                        } else {
                                            imgGps.setColorFilter(ContextCompat.getColor(activity!!, R.color.transparent))
                                        }
                                    } catch (e: ParseException) {
                                        imgGps.setColorFilter(ContextCompat.getColor(activity!!, R.color.transparent))                                    }

                                    // Signal icon by RSSI: 3 shows bad, 7 shows medium and 15
                                    // shows good reception.
                                    if(obu.last_Signal_RSSI < 5.0) {
                                        imgGsm.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorInfo))
                                        imgGsm.setImageResource(R.drawable.icon_tile_bad_reception)
                                    } else if(obu.last_Signal_RSSI < 10.0  && obu.last_Signal_RSSI >= 5.0){
                                        imgGsm.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorInfo))
                                        imgGsm.setImageResource(R.drawable.icon_tile_medium_reception)
                                    } else if(obu.last_Signal_RSSI > 10.0){
                                        imgGsm.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorInfo))
                                        imgGsm.setImageResource(R.drawable.icon_tile_good_reception)
                                    }

                                } else {
                                    // A stale OBU shows the GPS icon as passive and the
                                    // no-reception signal icon.
                                    imgGps.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPassivLight))
                                    imgGsm.setColorFilter(ContextCompat.getColor(activity!!, R.color.transparent))
                                    imgGsm.setImageResource(R.drawable.icon_tile_no_reception)
                                }
                            } else {
                                imgGps.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPassivLight))
                                imgGsm.setColorFilter(ContextCompat.getColor(activity!!, R.color.transparent))
                                imgGsm.setImageResource(R.drawable.icon_tile_no_reception)
                            }

                            // Reads the saved entity off the main thread, then updates the views
                            // back on it.
                            AsyncTask.execute {

                                val routeHandlerEntity = RunningRouteHandler.savedEntity
                                activity?.runOnUiThread {
                                    // Skipped when the screen was left or turned meanwhile.
                                    if (view == null) return@runOnUiThread
                                    // Recording locally: the clock shows the elapsed time since
                                    // startTime. For example, 3725 s shows 01:02:05, and hours
                                    // wrap at 24, so 90,000 s shows 01 hours. Math.abs keeps a
                                    // start time in the future from turning negative.
                                    if (routeHandlerEntity != null && routeHandlerEntity.stopTime == null) {
                                        val nowLocal = Date()
                                        val diffInMills: Long = Math.abs(nowLocal.time - simpleDateFormat.parse(routeHandlerEntity.startTime).time)
                                        val seconds = diffInMills / 1000

                                        // Current time of current route
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_seconds_txt).text =
                                            twoDecimals.format(seconds % 60)
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_minutes_txt).text =
                                            twoDecimals.format((seconds / 60) % 60)
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_hours_txt).text =
                                            twoDecimals.format(((seconds / 60) / 60) % 24)

                                        setViewElementsToStarted()
                                    } else {
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_seconds_txt).text =
                                            twoDecimals.format(0L)
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_minutes_txt).text =
                                            twoDecimals.format(0L)
                                        requireView().findViewById<TextView>(R.id.fragment_dashboard_new_ride_hours_txt).text =
                                            twoDecimals.format(0L)

                                        // With no local recording running, the server's active id
                                        // decides the state.
                                        val currentActiveRouteId =
                                            myInfo.my_Info?.get(App.get().currentICCID!!)?.routes?.route_active_id

                                        // The server records a route that has no running local
                                        // entity, so the buttons show started and a text replaces
                                        // the clock.
                                        if (currentActiveRouteId != null && currentActiveRouteId != 0) {
                                            setViewElementsToStarted()
                                            requireView().findViewById<LinearLayout>(R.id.fragment_dashboard_new_drive_timer).visibility =
                                                View.GONE
                                            requireView().findViewById<TextView>(R.id.fragment_dashboard_new_drive_save_route_started_text).visibility =
                                                View.VISIBLE
                                        } else {
                                            setViewElementsToStopped()
                                            requireView().findViewById<LinearLayout>(R.id.fragment_dashboard_new_drive_timer).visibility =
                                                View.VISIBLE
                                            requireView().findViewById<TextView>(R.id.fragment_dashboard_new_drive_save_route_started_text).visibility =
                                                View.GONE
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, 1000, 1000)

            // Every 10 seconds, once online and a local stop time exists, this asks for info one
            // time and then cancels itself. It is cancelled in onPause, or here by the next one.
            AsyncTask.execute {
                mStopCheckTimer?.cancel()
                val timer = Timer()
                mStopCheckTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        if (isInternetOn()) {
                               AsyncTask.execute {
                                   val routeHandlerEntity = RunningRouteHandler.savedEntity
                                   activity?.runOnUiThread {
                                   // The entity loads off the main thread and is checked on the UI
                                   // thread. The timer is cancelled only once a stop time exists,
                                   // and the info response runs the stop branch only while
                                   // isStoppingRequest is still set.
                                   if (routeHandlerEntity?.stopTime != null) {
                                        timer.cancel()
                                        RestRequestHelper.requestMyInfo(
                                            this@DashboardRecordingDriveFragment,
                                            App.get().currentICCID
                                        )
                                    }
                                }
                               }
                    }
                }
            }, 10000, 10000)
        }
    }

    /**
     * Returns true when mobile or Wi-Fi is connected or connecting, and false when no activity is
     * attached or neither is up. The DISCONNECTED branch returns the same false as the
     * fall-through.
     */
    fun isInternetOn(): Boolean {

        if(activity == null) {
            return false;
        }

        val connManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // check for mobile or wifi connection
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED ||
            connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTING
        ) {
            return true
        } else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTING ||
            connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTED
        ) {
            return true
        } else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.DISCONNECTED ||
            connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.DISCONNECTED
        ) {
            return false
        }

        return false
    }

    override fun onPause() {
        super.onPause()
        // onResume always runs before onPause, so mUpdateTimer is set by then.
        mUpdateTimer!!.cancel()
        mStopCheckTimer?.cancel()
    }
}
