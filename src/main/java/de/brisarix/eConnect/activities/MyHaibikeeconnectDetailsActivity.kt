/*
 * Shows the details of the device selected by App.get().currentICCID, reading the app-wide myInfo
 * and myUser objects. onCreate sets the layout and fills the bike name once. It then observes the
 * currentMyInfo LiveData, so every emission reruns updateViews, and it also calls updateViews
 * directly. updateViews writes each non-null field into its TextView, so a field that is absent
 * leaves whatever text the view already had.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.Observer

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.utils.DateHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.DecimalFormat
import java.util.TimeZone

/**
 * Shows details from my info and my user.
 */
class MyHaibikeeconnectDetailsActivity : BaseActivity() {

    /**
     * Wraps the base context with ViewPump so that layout inflation for this activity goes through
     * its interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_brisarix_econnect_details_activity)

        // The bike name is set only here, so later myInfo updates through the observer do not
        // refresh it.
        App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.name?.let {
            findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_bike_name).setText(it)
        }

        // Observe data
        App.get().getMyInfoViewModel()?.currentMyInfo?.observe(this, Observer { updateViews() })
        // Fills the views right away instead of waiting for the observer to fire.
        updateViews()
    }

    /**
     * Updates all views with current data.
     */
    fun updateViews() {
        val myInfo = App.get().myInfo
        // The "#.#" pattern keeps at most one fraction digit and drops a trailing zero, for
        // example 87.26 becomes "87.3" and 12.0 becomes "12".
        val decimalFormat = DecimalFormat("#.#")
        myInfo?.my_Info?.get(App.get().currentICCID)?.OBU?.let { obu ->

            obu.last_Time?.let { lastTime ->
                if (lastTime.length > 0) {
                    // Converts the raw timestamp string to a Date and then reformats it for
                    // display with DateHelper.dateTime.
                    val date = DateHelper.simpleDateFormatTimeStamp.parse(lastTime)
                    findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_last_contact_time_txt).setText(DateHelper.dateTime.format(date)) 
                }
            }

            // The battery level gets a percent suffix, while the voltage further down is shown
            // without a unit.
            obu.Last_Battery_Level?.let { lastLevel -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_obu_akku_txt).setText("${decimalFormat.format(lastLevel)} %")
            }

            obu.static?.serial?.let { serial ->
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_serial_number_txt).setText(serial) 
            }

            obu.static?.blever?.let { blever -> 
                if (blever.length > 0) {
                    findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_bluetooth_version_txt).setText(blever) 
                }
            }

            obu.static?.iccid?.let { iccid -> 
                if (iccid.length > 0) {
                    findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_icc_id_txt).setText(iccid)
                }
            }

            obu.static?.imei?.let { imei -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_imei_txt).setText(imei) 
            }

            obu.static?.fwver?.let { fwver -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_firmware_version_txt).setText(fwver) 
            }

            obu.static?.hwver?.let { hwver -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_hardware_version_txt).setText(hwver) 
            }

            // The Celsius degree sign is appended to the one-decimal temperature.
            obu.Last_Temp_C?.let { lastTemperature -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_temperature_txt).setText("${decimalFormat.format(lastTemperature)} \u2103")
            }

            obu.Last_Battery_Voltage?.let { lastBatteryVoltage -> 
                findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_charging_voltage_txt).setText(decimalFormat.format(lastBatteryVoltage))
            }

            obu.static?.model?.let { model -> 
                if (model.length > 0) {
                    findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_model_number_txt).setText(model) 
                }
            }  
        }

        val myUser = App.get().myUser
        // The contract's Expird_Date string for the current ICCID is shown as the next activation.
        var next_activition = myUser?.my_User?.contract?.get(App.get().currentICCID)?.Expird_Date
        if (next_activition != null && next_activition!!.length > 0) {
            // This sets the zone on the shared DateHelper formatter and leaves it set, so the
            // last-contact parse above also uses UTC on later calls.
            DateHelper.simpleDateFormatTimeStamp.timeZone = TimeZone.getTimeZone("UTC")
            val exDate = DateHelper.simpleDateFormatTimeStamp.parse(next_activition)
            findViewById<TextView>(R.id.activity_my_brisarix_econnect_details_next_activation_txt).setText(DateHelper.dateWithSecondsTime.format(exDate))
        }
    }
}
