/*
 * Room access to the running-route table. Its query names the table through a constant that
 * matches the entity class name, which Room uses as the table name. Update and delete find rows by
 * routeId.
 */
package de.brisarix.eConnect.utils.ridetracking.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.EntityRunningRoute

//DAO
@Dao
interface DaoRunningRoute {
    @Query("SELECT * FROM $EntityRunningRoute")
    fun getAll(): List<EntityRunningRoute>

    @Insert
    fun insertAll(vararg entity: EntityRunningRoute)

    @Update
    fun updateAddStopTime(entity: EntityRunningRoute)

    @Delete
    fun deleteEntity(entity: EntityRunningRoute)
}
