package de.brisarix.eConnect.utils.ridetracking.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_bikeLockStatus
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_iccid
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_routeId
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_startLat
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_startLon
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_startTime
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute.Companion.Column_stopTime

//Entity
@Entity
data class EntityRunningRoute(
        @PrimaryKey @ColumnInfo(name = Column_routeId) val routeId: String,
        @ColumnInfo(name = Column_iccid)               val iccid: String,
        @ColumnInfo(name = Column_bikeLockStatus)      val bikeLockStatus: Int,
        @ColumnInfo(name = Column_startLat)            val startLat: String,
        @ColumnInfo(name = Column_startLon)            val startLon: String,
        @ColumnInfo(name = Column_startTime)           val startTime: String? ,
        @ColumnInfo(name = Column_stopTime)            var stopTime: String ? = null
)
