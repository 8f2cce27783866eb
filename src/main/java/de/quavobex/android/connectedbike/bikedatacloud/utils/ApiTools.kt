/*
 * Converts nullable readings from a route detail record into plain numbers, so callers never
 * handle null. Each helper returns zero when either the record or its reading is missing, and only
 * speed picks between two sources.
 */
package de.quavobex.android.connectedbike.bikedatacloud.utils

import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info

class ApiTools {

    companion object {
        fun getValidSpeed(details: Route_Detail_Info?): Double {
            // A CAN speed of exactly 0.0 counts as missing, so GPS speed is used instead. For
            // example, CAN 0.0 with GPS 12.5 gives 12.5, and both null gives 0.0.
            return if (details?.can_Speed != null && details.can_Speed != 0.0) {
                details.can_Speed
            } else if (details?.gps_Speed == null) {
                0.0
            } else {
                details.gps_Speed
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
            return if (details?.can_Cadence == null) {
                0.0
            } else {
                details.can_Cadence
            }
        }

        /**
         * The assist level is returned as an Int, and 0 stands for both an absent record and an
         * absent level.
         */
        fun getAssLvl(details: Route_Detail_Info?): Int {
            return if (details?.can_Ass_Level == null) {
                0
            } else {
                details.can_Ass_Level
            }
        }

    }

}
