/*
 * String constants for a database name, the running-route table name and the column names used by
 * the entity's annotations. Renaming a column constant changes the stored schema, and renaming the
 * table constant changes the table the DAO queries.
 */
package de.brisarix.eConnect.utils.ridetracking.db

interface ConstantRunningRoute {

    companion object {
        const val BRISARIX_MASTER_DB           = "brisarix-master-db"
        const val EntityRunningRoute          = "EntityRunningRoute"

        const val Column_routeId              = "Column_routeId"
        const  val Column_iccid               = "Column_iccid"
        const  val Column_bikeLockStatus      = "Column_bikeLockStatus"
        const  val Column_startLat            = "Column_startLat"
        const  val Column_startLon            = "Column_startLon"
        const  val Column_startTime           = "Column_startTime"
        const  val Column_stopTime            = "Column_stopTime"
    }

}
