/*
 * Keeps the local message table in line with server events, pushed events and a locally generated
 * emergency-contacts reminder. Rows are tagged with a MessageSource name. refreshOnlineMessages
 * replaces all ONLINE rows, while addOnlineMessages appends one ONLINE row at a time.
 * refreshSosMessage rebuilds the EMERGENCY rows. The readers scan getAll() for open type-3
 * entries, and the delete helpers remove rows by event number or by ICCIDs the user no longer
 * owns. Every call goes straight to the DAO of App.get().messageAppDatabase.
 */
package de.brisarix.eConnect.utils.messages

import android.content.Context
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.SosHelper
import de.brisarix.eConnect.utils.messages.db.EntityMessages
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events
import java.util.Date

class MessagesHelper {

    companion object {

        /**
         * Deletes every ONLINE row and then inserts one row per map entry, so the server set
         * replaces the local online set. EMERGENCY rows are left untouched. If my_Events is null,
         * only the deletion happens.
         */
        fun refreshOnlineMessages(myEvents: MyEvents) {

            val eventsFromDB = App.get().messageAppDatabase.listMessagesDao().getAll()

            val onlineMessages = ArrayList<EntityMessages>()

            // Matching rows are collected first and deleted in a second pass, so the list being
            // iterated is not changed during the scan.
            for (message in eventsFromDB) {
                if (message.messageSource == MessageSource.ONLINE.name) {
                    onlineMessages.add(message)
                }
            }

            for (oldOnlineMessage in onlineMessages) {
                App.get().messageAppDatabase.listMessagesDao().deleteEntity(oldOnlineMessage)
            }

            myEvents.my_Events?.let {
                for (entry in it) {
                    App.get().messageAppDatabase.listMessagesDao().insertAll(
                        EntityMessages(
                            entry.value.create_Date ?: "",
                            entry.value.ICCID ?: "",
                            MessageSource.ONLINE.name,
                            entry.value.prio ?: 0,
                            entry.value.quit_Date,
                            entry.value.text,
                            entry.value.type,
                            entry.key.toInt()
                        )
                    )
                }
            }

        }

        /**
         * Uses the same null defaults as the refresh. eventNumber is -1 when the push carried no
         * event ID.
         */
        fun addOnlineMessages(event: Events, eventNumber: Int) {
            App.get().messageAppDatabase.listMessagesDao().insertAll(
                EntityMessages(
                    event.create_Date ?: "",
                    event.ICCID ?: "",
                    MessageSource.ONLINE.name,
                    event.prio ?: 0,
                    event.quit_Date,
                    event.text,
                    event.type,
                    eventNumber
                )
            )
        }

        fun getAllMessages(): List<EntityMessages>? {
            return App.get().messageAppDatabase.listMessagesDao().getAll()
        }

        /**
         * Returns the first row in getAll() order with type 3 and no quit date, converted to
         * Events without its event number.
         */
        fun getEmergencyMessages(): Events? {
            val eventsFromDB = App.get().messageAppDatabase.listMessagesDao().getAll()

            for (message in eventsFromDB) {
                if (message.type != null && message.type == 3 &&
                    message.quitDate == null
                ) {
                    return Events(
                        message.createDate,
                        message.iccid,
                        message.prio,
                        message.quitDate,
                        message.text,
                        message.type
                    )
                }
            }

            return null
        }

        /**
         * Uses the same test as getEmergencyMessages, so both pick the same row as long as the
         * table does not change between the calls.
         */
        fun getEmergencyMessageNumber(): Int? {
            val eventsFromDB = App.get().messageAppDatabase.listMessagesDao().getAll()

            for (message in eventsFromDB) {
                if (message.type != null && message.type == 3 &&
                    message.quitDate == null
                ) {
                    return message.messageOnlineNumber
                }
            }

            return null
        }

        /**
         * Removes all EMERGENCY rows, then inserts at most one reminder when SosHelper asks for
         * the settings to be checked. The reminder has the current time, an empty ICCID, prio 5,
         * type 8 and no event number. Because its type is 8, it never matches the type-3 emergency
         * lookups.
         */
        fun refreshSosMessage(ctx: Context) {
            val eventsFromDB = App.get().messageAppDatabase.listMessagesDao().getAll()

            val sosMessages = ArrayList<EntityMessages>()

            for (message in eventsFromDB) {
                if (message.messageSource == MessageSource.EMERGENCY.name) {
                    sosMessages.add(message)
                }
            }

            for (oldSosMessage in sosMessages) {
                App.get().messageAppDatabase.listMessagesDao().deleteEntity(oldSosMessage)
            }

            if (SosHelper.emergencySettingsShouldBeChecked()) {
                App.get().messageAppDatabase.listMessagesDao().insertAll(
                    EntityMessages(
                        DateHelper.yearMonthDayTime.format(Date()),
                        "",
                        MessageSource.EMERGENCY.name,
                        5,
                        null,
                        ctx.getString(R.string.add_emergency_contacts),
                        8,
                        null
                    )
                )
            }
        }

        /**
         * Deletes by event number whatever the row's source is.
         */
        fun removeEmergencyMessage(eventNumber: Int) {
            App.get().messageAppDatabase.listMessagesDao().deleteEventNumber(eventNumber)
        }

        /**
         * Deletes the rows of every stored ICCID that is not a key of my_Info. The empty ICCID is
         * skipped, so the reminder and online rows without an ICCID survive. For example, stored
         * {"A", "B", ""} with owned {"A"} removes only B's rows. If my_Info is null, nothing is
         * deleted.
         */
        fun deleteAllNotOwnedMessages(myInfo: MyInfo) {
            val allAddedIccids = App.get().messageAppDatabase.listMessagesDao().getAllIccids()
            val allOwnedIccids = myInfo.my_Info?.keys
            if (allOwnedIccids != null) {
                for (iccid in allAddedIccids) {
                    if (iccid != "" && !allOwnedIccids.contains(iccid)) {
                        App.get().messageAppDatabase.listMessagesDao().deleteEventsForIccidNumber(iccid)
                    }
                }
            }
        }

    }

    /**
     * The constant's name is what gets stored in messageSource and compared by the refresh
     * methods.
     */
    enum class MessageSource {
        ONLINE,
        EMERGENCY
    }

}
