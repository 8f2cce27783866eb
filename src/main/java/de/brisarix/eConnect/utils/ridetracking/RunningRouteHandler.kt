/*
 * Keeps the ride being recorded as Room rows keyed by route number, each tied to the ICCID that is
 * current in the app. recordingStarted inserts a row, saveStopRoute later writes its stop time,
 * and resetRoute or the cleanup methods delete rows. Lookups go through savedEntity, which scans
 * every row and returns the first one whose ICCID matches the current one. No state is kept
 * between calls, so each call reads or writes the database again.
 */
package de.brisarix.eConnect.utils.ridetracking

import de.brisarix.eConnect.App
import de.brisarix.eConnect.utils.ridetracking.db.EntityRunningRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

class RunningRouteHandler {

    companion object {

        /**
         * Deletes the rows one at a time, matching each by its routeId primary key, so an empty
         * table leaves nothing to do.
         */
        fun removeAllEntitys() {
            val list = App.get().appDatabase.listRunningRouteDao().getAll()
            for (entity in list) {
                App.get().appDatabase.listRunningRouteDao().deleteEntity(entity)
            }
        }

        fun recordingStarted(
                startTime: String,
                lockstatus: Int,
                routeNumber: String,
                startLat: String,
                startLon: String
        ) {
            // Room's default conflict strategy aborts this insert with an exception if a row with
            // the same routeNumber already exists, and stopTime starts as null.
            App.get().appDatabase.listRunningRouteDao().insertAll(
                    EntityRunningRoute(
                            routeId = routeNumber,
                            iccid = App.get().currentICCID,
                            startTime = startTime,
                            bikeLockStatus = lockstatus,
                            startLat = startLat,
                            startLon = startLon
                    )
            )
        }

        fun saveStopRoute(stopTime: String) {
            val iccid = App.get().currentICCID
            // The stop time is saved only when there is a current ICCID and the info map has an
            // entry for it; otherwise the call does nothing.
            if (iccid != null && App.get().myInfo.my_Info?.get(iccid) != null) {
                // Copying the getter into a local runs its table scan once and lets the null check
                // smart-cast.
                val savedEntity = savedEntity
                if (savedEntity != null) {
                    savedEntity.stopTime = stopTime
                    // The update matches the row by routeId, so only that route's row gets the new
                    // stopTime.
                    App.get().appDatabase.listRunningRouteDao().updateAddStopTime(savedEntity)
                }
            }

        }

        fun resetRoute() {
            val savedEntity = savedEntity
            if (savedEntity != null) {
                App.get().appDatabase.listRunningRouteDao().deleteEntity(savedEntity)
            }
        }


        /**
         * Null when there is no current ICCID or no row carries it; if several rows match, the
         * first one in query order wins.
         */
        val savedEntity: EntityRunningRoute? get() {
            var retVal: EntityRunningRoute? = null
            val iccid = App.get().currentICCID
            if (iccid != null) {
                val list = App.get().appDatabase.listRunningRouteDao().getAll()
                val il = list.iterator()
                while (il.hasNext()) {
                    val next = il.next()
                    if (next.iccid == iccid) {
                        retVal = next
                        break
                    }
                }
            }
            return retVal
        }

        fun deleteNotOwnedRoutes(myInfo: MyInfo) {
            val list = App.get().appDatabase.listRunningRouteDao().getAll()
            val il = list.iterator()
            while (il.hasNext()) {
                val next = il.next()
                // Routes are only removed when the info map is known and lacks the route's ICCID
                if (myInfo.my_Info?.containsKey(next.iccid) == false) {
                    App.get().appDatabase.listRunningRouteDao().deleteEntity(next)
                }
            }
        }
    }

}
