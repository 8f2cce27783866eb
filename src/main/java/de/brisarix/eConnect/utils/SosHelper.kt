/*
 * Decides from the logged-in user's SOS settings whether the emergency settings should be checked,
 * and returns true when the user, SOS data or SMS_Enable is missing.
 */
package de.brisarix.eConnect.utils

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Sos

class SosHelper {

    companion object {

        fun emergencySettingsShouldBeChecked() : Boolean {
            val user = App.get().myUser
            val my_user = user?.my_User
            val sos: Sos? = if (user != null && my_user != null) {
                           my_user.SOS
                       } else {
                           null
                       }

            if (sos != null && sos.SMS_Enable != null) {

                // Both numbers must be present and empty, so a null number gives false. Example:
                // SMS_Enable 1 with two empty numbers gives true, while SMS_Enable 0 gives false.
                if(sos.SMS_Number_1 != null && sos.SMS_Number_1!!.isEmpty()
                    && sos.SMS_Number_2 != null && sos.SMS_Number_2!!.isEmpty()){

                    if (sos.SMS_Enable == null || sos.SMS_Enable != 0){
                        return true
                    }

                }
            } else {
                return true
            }

            return false
        }

    }

}
