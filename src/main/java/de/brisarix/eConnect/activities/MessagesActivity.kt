/*
 * Shows the user's bike messages as a list, newest first, and opens the matching detail screen for
 * a tapped message or for one picked on the dashboard. Each start asks the server for events
 * through RestRequestHelper. Its callback merges them into the local store through MessagesHelper
 * on a background thread, sorts a copy, and hands it to MessageListAdapter on the UI thread.
 * Opening a message of most types also reports it to the server as quit. Both ways of opening a
 * detail screen fill the same MESSAGES_* extras.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.messsages.BikeWasMovedActivity
import de.brisarix.eConnect.activities.messsages.BikeWasStolenActivity
import de.brisarix.eConnect.activities.messsages.DriveSystemUpdateAvailableActivity
import de.brisarix.eConnect.activities.messsages.EConnectUpdateAvailable
import de.brisarix.eConnect.activities.messsages.EmergencyCallActivity
import de.brisarix.eConnect.activities.messsages.InfoEmergencySettingsMessageActivity
import de.brisarix.eConnect.activities.messsages.InformationMessageActivity
import de.brisarix.eConnect.activities.messsages.LowChargeActivity
import de.brisarix.eConnect.activities.messsages.LowChargeBatterySupportActivity
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.messages.MessagesHelper
import de.brisarix.eConnect.utils.messages.db.EntityMessages
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.TimeZone

/**
 * Acts as its own RestRequestHelperListener and receives the result of the events request made in
 * onStart through requestMyEventsDone or requestMyEventsFail.
 */
class MessagesActivity : BaseActivity(), RestRequestHelperListener {

    companion object {
        private val TAG: String = MessagesActivity::class.java.name

        /**
         * Intent extra keys for the detail screens; each value is copied from the EntityMessages
         * field of matching name.
         */
        val MESSAGES_CREATE_DATE: String = "MESSAGES_CREATE_DATE"
        val MESSAGES_QUIT_DATE: String = "MESSAGES_QUIT_DATE"
        val MESSAGES_ICCID: String = "MESSAGES_ICCID"
        val MESSAGES_PRIO: String = "MESSAGES_PRIO"
        val MESSAGES_TYPE: String = "MESSAGES_TYPE"
        val MESSAGES_TEXT: String = "MESSAGES_TEXT"
        val MESSAGE_ONLINE_NUMBER: String = "MESSAGE_ONLINE_NUMBER"
    }

    /**
     * Stays null until the first successful load. After that it also marks that a list is already
     * shown, so later starts refresh in place without a progress dialog.
     */
    private var adapter: MessageListAdapter? = null
    /**
     * Limits the dashboard jump to once per activity instance, so a later reload after returning
     * to this screen does not reopen the same detail screen.
     */
    private var alreadyStarted = false
    /**
     * Created only on the first start; the stopLoading calls in both callbacks rely on that first
     * start having set it.
     */
    lateinit var progressDialogHelper: ProgressDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
    }

    override fun onStart() {
        super.onStart()

        if (adapter == null) {
            progressDialogHelper = ProgressDialogHelper(this)
            progressDialogHelper.startLoading()
        }

        // Requested on every start, so the list reloads whenever the screen becomes visible again.
        RestRequestHelper.requestMyEvents(this)
    }

    override fun requestMyEventsDone(value: MyEvents?) {
        // The sort below parses with its own copy of the shared formatter, which getView keeps
        // using on the UI thread meanwhile.
        val yearMonthDayTime = DateHelper.yearMonthDayTime.clone() as SimpleDateFormat
        // Database access and sorting run off the UI thread; only the view changes are posted back
        // through runOnUiThread.
        AsyncTask.execute {
            // A null result skips the merge, but the messages already stored locally are still
            // loaded and shown.
            if (value != null) {
                MessagesHelper.refreshOnlineMessages(value)
            }
            // Copied into a mutable ArrayList so that sortWith can reorder it in place.
            val allMessages = ArrayList(MessagesHelper.getAllMessages())
            // newest messages first
            allMessages.sortWith(Comparator<EntityMessages> { entity1, entity2 ->
                val time1 = yearMonthDayTime.parse(entity1.createDate)
                val time2 = yearMonthDayTime.parse(entity2.createDate)
                // The compare result is reversed. If entity1 was created at 09:00 and entity2 at
                // 10:00, compareTo is negative, the comparator returns 1, and entity1 ends up
                // after entity2.
                val res = time1.compareTo(time2)
                when {
                    res > 0 -> -1
                    res < 0 -> 1
                    else -> 0
                }
            })
            // The spinner is stopped after every load. The adapter is built only on the first load
            // and updated on later ones.
            runOnUiThread {
                progressDialogHelper.stopLoading()
                if (adapter == null) {
                    adapter = MessageListAdapter(this, allMessages, this)
                    val messagesListView = findViewById<ListView>(R.id.activity_messages_list)
                    messagesListView.adapter = adapter
                } else {
                    adapter!!.update(allMessages)
                }

                if (!alreadyStarted) {
                    alreadyStarted = true
                    // -1 means the dashboard passed no message number, so nothing is opened.
                    val dashboardMessageNumber = intent.getIntExtra(DashboardActivity.DASHBOARD_MESSAGE_NUMBER, -1)
                    if (dashboardMessageNumber != -1) {
                        // Every message whose online number matches opens its own screen; messages
                        // without an online number never match.
                        allMessages
                                .filter { it.messageOnlineNumber != null && it.messageOnlineNumber == dashboardMessageNumber }
                                .forEach {
                                    // Uses the same type-to-screen mapping as the list click. Type
                                    // 8 and any unlisted type go to
                                    // InfoEmergencySettingsMessageActivity.
                                    val messageActivity = when (it.type) {
                                        1 -> Intent(this, BikeWasMovedActivity::class.java)
                                        2 -> Intent(this, BikeWasStolenActivity::class.java)
                                        3 -> Intent(this, EmergencyCallActivity::class.java)
                                        4 -> Intent(this, LowChargeActivity::class.java)
                                        5 -> Intent(this, LowChargeBatterySupportActivity::class.java)
                                        6 -> Intent(this, EConnectUpdateAvailable::class.java)
                                        7 -> Intent(this, DriveSystemUpdateAvailableActivity::class.java)
                                        9 -> Intent(this, InformationMessageActivity::class.java)
                                        else -> Intent(this, InfoEmergencySettingsMessageActivity::class.java)
                                    }

                                    messageActivity.putExtra(MESSAGES_CREATE_DATE, it.createDate)
                                    messageActivity.putExtra(MESSAGES_QUIT_DATE, it.quitDate)
                                    messageActivity.putExtra(MESSAGES_ICCID, it.iccid)
                                    messageActivity.putExtra(MESSAGES_PRIO, it.prio)
                                    messageActivity.putExtra(MESSAGES_TYPE, it.type)
                                    messageActivity.putExtra(MESSAGES_TEXT, it.text)
                                    messageActivity.putExtra(MESSAGE_ONLINE_NUMBER, it.messageOnlineNumber)

                                    ContextCompat.startActivity(this, messageActivity, null)
                                    // Types 2, 8 and 3 are not reported as quit here. Unlike the
                                    // list click, this path reports a message even if it already
                                    // has a quit date.
                                    if (it.type != 2 && it.type != 8 && it.type != 3) {
                                        val events = HashMap<String, Events>()
                                        val entry = Events()
                                        entry.quit_Date = "now"
                                        // Without an online number the map stays empty, and an
                                        // empty MyEvents is still sent.
                                        if (it.messageOnlineNumber != null) {
                                            events[it.messageOnlineNumber.toString()] = entry
                                        }
                                        val myEvents = MyEvents(events)
                                        // A null listener is passed, so the outcome of the report
                                        // is not handled here.
                                        RestRequestHelper.putMyEvents(myEvents, null)
                                    }
                                }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AsyncTask.execute {
            // Runs on every resume, separately from the events request that onStart makes.
            MessagesHelper.refreshSosMessage(this)
        }
    }

    override fun requestMyEventsFail() {
        // Only hides the spinner; the list keeps whatever it showed before.
        progressDialogHelper.stopLoading()
    }

    /**
     * Supplies one row per stored message. The resource id -1 is passed because getView inflates
     * its own layout.
     */
    class MessageListAdapter(val ctx: Context, val values: ArrayList<EntityMessages>, val activity: BaseActivity) : ArrayAdapter<EntityMessages>(ctx, -1, values) {
        var messages: List<EntityMessages> = values

        init {
            // With automatic notifying off, clear and addAll in update do not each refresh the
            // list; update sends a single notification at the end.
            super.setNotifyOnChange(false)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A new row is inflated on every call, and convertView is not reused.
            val rowView = inflater.inflate(R.layout.item_message_layout, parent, false)

            val messageLayout = rowView.findViewById<RelativeLayout>(R.id.item_message_layout_relative_layout)
            val messageFromToTime = rowView.findViewById<TextView>(R.id.item_message_from_to_time)
            val messageIcon = rowView.findViewById<ImageView>(R.id.item_message_layout_icon)
            val messageTitle = rowView.findViewById<TextView>(R.id.item_message_title)
            val messageGoToDetailsView = rowView.findViewById<ImageView>(R.id.item_message_trip_go_to_details)

            // A null item yields the inflated row without any data filled in.
            val message = getItem(position) ?: return rowView

            // Messages with no quit date are coloured by priority; quit messages get the
            // translucent background whatever their priority.
            if (message.quitDate == null) {
                messageLayout.setBackgroundColor(ContextCompat.getColor(ctx, when (message.prio) {
                    1 -> R.color.colorAccident
                    2 -> R.color.colorBikeRemoved
                    3 -> R.color.colorAttention
                    4 -> R.color.colorLessBattery
                    else -> R.color.colorInfo
                }))
            } else {
                messageLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightbackgroundtransparent))
            }

            // The icon follows prio for quit and unquit messages alike.
            messageIcon.setImageDrawable(when (message.prio) {
                1 -> ContextCompat.getDrawable(ctx, R.drawable.icon_messages_i)
                2 -> ContextCompat.getDrawable(ctx, R.drawable.icon_messages_battery)
                3 -> ContextCompat.getDrawable(ctx, R.drawable.icon_messages_accident)
                4 -> ContextCompat.getDrawable(ctx, R.drawable.icon_messages_deleted)
                else -> ContextCompat.getDrawable(ctx, R.drawable.icon_messages_moved)
            })

            messageTitle.text = message.text
            // The shared formatter is set to UTC before parsing, so createDate is read as UTC time
            // and dateTime then formats it for display.
            DateHelper.yearMonthDayTime.timeZone = TimeZone.getTimeZone("UTC")

            messageFromToTime.text = DateHelper.dateTime.format(DateHelper.yearMonthDayTime.parse(message.createDate))

            // The arrow is hidden exactly when the click below starts no screen, which is a quit
            // message of type 3.
            if (message.quitDate != null && message.type == 3) {
                messageGoToDetailsView.visibility = View.INVISIBLE
            } else {
                messageGoToDetailsView.visibility = View.VISIBLE
            }
            messageLayout.setOnClickListener {
                // position is captured by the listener, so the log shows the row index at the time
                // the row was built.
                Log.d(TAG, position.toString() + " will be called")
                val messageActivity = when (message.type) {
                    1 -> Intent(ctx, BikeWasMovedActivity::class.java)
                    2 -> Intent(ctx, BikeWasStolenActivity::class.java)
                    3 -> Intent(ctx, EmergencyCallActivity::class.java)
                    4 -> Intent(ctx, LowChargeActivity::class.java)
                    5 -> Intent(ctx, LowChargeBatterySupportActivity::class.java)
                    6 -> Intent(ctx, EConnectUpdateAvailable::class.java)
                    7 -> Intent(ctx, DriveSystemUpdateAvailableActivity::class.java)
                    9 -> Intent(ctx, InformationMessageActivity::class.java)
                    else -> Intent(ctx, InfoEmergencySettingsMessageActivity::class.java)
                }
                messageActivity.putExtra(MessagesActivity.MESSAGES_CREATE_DATE, message.createDate)
                messageActivity.putExtra(MessagesActivity.MESSAGES_QUIT_DATE, message.quitDate)
                messageActivity.putExtra(MessagesActivity.MESSAGES_ICCID, message.iccid)
                messageActivity.putExtra(MessagesActivity.MESSAGES_PRIO, message.prio)
                messageActivity.putExtra(MessagesActivity.MESSAGES_TYPE, message.type)
                messageActivity.putExtra(MessagesActivity.MESSAGES_TEXT, message.text)
                messageActivity.putExtra(MESSAGE_ONLINE_NUMBER, message.messageOnlineNumber)

                if (message.quitDate != null && message.type == 3) {
                    //nothing to show yet
                } else {
                    ContextCompat.startActivity(ctx, messageActivity, null)
                }
                // Sends a quit report only for messages with no quit date that are not of type 2,
                // 8 or 3. For example, an open type 4 message with online number 17 sends a map
                // with key "17" and quit_Date "now".
                if (message.quitDate == null && message.type != 2 && message.type != 8 && message.type != 3) {
                    val events = HashMap<String, Events>()
                    val entry = Events()
                    entry.quit_Date = "now"
                    if (message.messageOnlineNumber != null) {
                        events[message.messageOnlineNumber.toString()] = entry
                    }
                    val myEvents = MyEvents(events)
                    RestRequestHelper.putMyEvents(myEvents, null)
                }
            }
            return rowView
        }

        /**
         * Replaces the whole contents rather than merging, so removed messages drop out and the
         * new order is kept.
         */
        fun update(newMessages: List<EntityMessages>) {
            this.clear()
            this.addAll(newMessages)
            notifyDataSetChanged()
        }
    }
}
