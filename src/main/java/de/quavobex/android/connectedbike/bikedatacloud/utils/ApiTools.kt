package de.quavobex.android.connectedbike.bikedatacloud.utils

import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info

class ApiTools {

    /**
     * Each getter maps a null details object or a null field to zero, so callers never receive
     * null.
     */
    companion object {
        fun getValidSpeed(details: Route_Detail_Info?): Double {
            // CAN speed wins unless it is null or exactly 0.0; a zero CAN reading then falls back
            // to GPS speed, and 0.0 is returned only when GPS speed is also missing.
            return if (details?.CAN_Speed != null && details.CAN_Speed != 0.0) {
                details.CAN_Speed
            } else if (details?.GPS_Speed == null) {
                0.0
            } else {
                details.GPS_Speed
            }
        }

        fun getValidRoughness(details: Route_Detail_Info?): Double {
            return if (details?.myRoughness == null) {
                0.0
            } else {
                details.myRoughness
            }
        }

        fun getValidFlow(details: Route_Detail_Info?): Double {
            return if (details?.myFlow == null) {
                0.0
            } else {
                details.myFlow
            }
        }

        fun getValidCadence(details: Route_Detail_Info?): Double {
            return if (details?.CAN_Cadence == null) {
                0.0
            } else {
                details.CAN_Cadence
            }
        }

        fun getAssLvl(details: Route_Detail_Info?): Int {
            return if (details?.CAN_Ass_Level == null) {
                0
            } else {
                details.CAN_Ass_Level
            }
        }

    }

}
