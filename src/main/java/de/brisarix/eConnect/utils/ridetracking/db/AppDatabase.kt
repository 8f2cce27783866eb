/*
 * Room database holding the single running-route table, reached through one DAO; changing the
 * entity's columns requires raising the version.
 */
package de.brisarix.eConnect.utils.ridetracking.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [EntityRunningRoute::class], version = 2)
abstract class AppDatabase : RoomDatabase() {

    abstract fun listRunningRouteDao(): DaoRunningRoute
}
