/*
 * Registration step that shows the emergency SMS waiting period and, on continue, sends the
 * wizard's registration data with the device language and country through
 * RestRequestHelper.registerUser, passing itself as the listener. Both callbacks stop the spinner
 * and advance the RegisterAccountActivity to the next page. The shown period starts at
 * waitingPeriodInMinutes and can change only through a number picker dialog built in onCreateView.
 * The spinner helper is created in onStart, so it exists before the user can press continue.
 */
package de.brisarix.eConnect.fragments.register

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.RegisterAccountActivity
import de.brisarix.eConnect.rest.RestRegisterRequestHelperListener
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper

import java.util.Locale

class Register6WaitingPeriodFragment : Fragment(), RestRegisterRequestHelperListener {
    private var mLoadingSpinner: ProgressDialogHelper? = null

    companion object {
        private val TAG = Register6WaitingPeriodFragment::class.java.name
    }

    /**
     * Value in minutes shown in the label; the picker limits later choices to 0 through 15.
     */
    var waitingPeriodInMinutes = 4

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register6_waiting_period, container, false)

        val waitingPeriodTxt = view.findViewById<TextView>(R.id.fragment_register_waiting_period_txt)
        // With the default this reads "4 " followed by the localized unit text.
        waitingPeriodTxt.text = waitingPeriodInMinutes.toString() + " " + getString(R.string.min_emergency_sms_waiting_period)


        // Opens the waiting period picker; currently not attached to any view
        val waitingPeriodClick = View.OnClickListener {
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog_number_picker_waiting_period)
            val picker = dialog.findViewById<NumberPicker>(R.id.dialog_number_picker_waiting_period_picker)
            picker.maxValue = 15
            picker.minValue = 0
            // No wrapping, so scrolling stops at 0 and 15 instead of jumping from one end to the
            // other.
            picker.wrapSelectorWheel = false
            dialog.findViewById<View>(R.id.dialog_number_picker_waiting_period_set).setOnClickListener {
                // Only the Set button stores the choice and refreshes the label; cancel leaves
                // both unchanged.
                waitingPeriodInMinutes = picker.value
                waitingPeriodTxt.text = waitingPeriodInMinutes.toString() + " " + getString(R.string.min_emergency_sms_waiting_period)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.dialog_number_picker_waiting_period_cancel).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }

        view.findViewById<View>(R.id.fragment_register_waiting_period_continue).setOnClickListener {
            // This type check also guarantees that the cast below succeeds.
            if (activity is RegisterAccountActivity) {

                mLoadingSpinner?.startLoading()

                // The activity's registration data is filled in place with the locale before it is
                // sent.
                val regData = (activity as RegisterAccountActivity).regUserData

                regData.my_User?.general?.user_Language = Locale.getDefault().language
                regData.my_User?.general?.user_Country = Locale.getDefault().country

                Log.d(TAG,"Send registration")

                RestRequestHelper.registerUser(regData,this@Register6WaitingPeriodFragment)
            }
        }

        view.findViewById<Button>(R.id.fragment_register_waiting_period_cancel).setOnClickListener{
            activity?.finish()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Recreated on each start, so any spinner from an earlier start is replaced.
        mLoadingSpinner = ProgressDialogHelper(activity!!)
    }

    override fun registrationDone() {
        // Casts without a check, so the fragment must still be attached to a
        // RegisterAccountActivity when the response arrives.
        mLoadingSpinner?.stopLoading()

        (activity as RegisterAccountActivity).nextItem()
    }

    override fun registrationFailed() {
        mLoadingSpinner?.stopLoading()

        // The registration flow continues to the next step even if the request failed
        (activity as RegisterAccountActivity).nextItem()
    }
}
