/*
 * Registration step that collects an email address, a mobile number and a birthday into the
 * hosting activity's user object. onCreateView takes that object from RegisterAccountActivity. It
 * wires text watchers that write each field into it on every change and then call
 * checkAllselected. checkAllselected colors each input and enables or disables the continue
 * button. When the mobile field loses focus, its prefix is rewritten or a country-code dialog
 * opens. The birthday is cleared each time the view is created, so continue stays disabled until a
 * date is picked again.
 */
package de.brisarix.eConnect.fragments.register

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.RegisterAccountActivity
import de.brisarix.eConnect.utils.ButtonHelper
import de.brisarix.eConnect.utils.phonecode.PhoneCodeRevolverAlertDialog
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

class Register2CommunicationFragment : Fragment() {
    var fragment_register_communication_continue: Button? = null

    var regUser: MyUser? = null
    val EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}".toRegex()

    fun isEmailValid(email: String): Boolean {
        // matchEntire succeeds only if the whole string matches, and a match always has group 0,
        // so this is true on a match and false otherwise.
        return EMAIL_REGEX.matchEntire(email)?.groups?.isNotEmpty() ?: false
    }

    /**
     * Returns true only when the country-code dialog was opened. It uses view!!, so it must run
     * while the view exists.
     */
    fun requestMobileNumberControll(): Boolean{
        if(view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.toString().length >= 2){
            // "0049171" loses its first two characters and then gets "+", giving "+49171". Each
            // setText fires the text watcher, which stores the new number and revalidates.
            if(view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.toString().startsWith("00")){
                // tippt man "00" ...
                view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setText(view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.delete(0,2))
                view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setText("+" + view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text)
                return false // no Internationalfield Open
            }
        }
        // A single leading zero, as in "0171", opens the dialog. The chosen code replaces the zero
        // only later, inside the callback.
        if(view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.toString().startsWith("0")){
            PhoneCodeRevolverAlertDialog(context!!).changeMethod({ it: String ->
                view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setText(view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.delete(0,1))
                view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setText(it + view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text)
            }).show()

            // Returns before the user picks a code, so the field still holds the old text at this
            // point.
            return true // TRUE == Internationalfield Open
        }
        return false // no Internationalfield Open
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_register2_communication, container, false)

        // The cast throws if the fragment is hosted by any other activity.
        regUser = (this.activity as RegisterAccountActivity).regUserData

        fragment_register_communication_continue = rootView.findViewById(R.id.fragment_register_communication_continue)
        ButtonHelper.setButtonToGray(context!!, fragment_register_communication_continue!!, false)

        // Clicks advance only when the host is RegisterAccountActivity.
        fragment_register_communication_continue?.setOnClickListener({
            when (activity){
                is RegisterAccountActivity -> {
                    (activity as RegisterAccountActivity).nextItem()
                }
            }
        })

        rootView.findViewById<EditText>(R.id.fragment_register_communication_e_mail).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }
            override fun afterTextChanged(p0: Editable?) {  }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Reads the field again through view rather than using p0. Empty text is stored as
                // "", which checkAllselected treats as invalid.
                regUser?.my_User?.general?.user_Login_Email = view!!.findViewById<EditText>(R.id.fragment_register_communication_e_mail).text.toString()
                checkAllselected()
            }
        })
        rootView.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {  }
            override fun afterTextChanged(p0: Editable?) {  }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                regUser?.my_User?.general?.user_Phone = view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).text.toString()
                checkAllselected()
            }
        })
        // The prefix rewrite runs only when focus leaves the field, not while typing.
        rootView.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setOnFocusChangeListener({ v, hasFocus ->
            if(!hasFocus){
                requestMobileNumberControll()
            }
        })



        rootView.findViewById<Button>(R.id.fragment_register_communication_date_picker_btn).setOnClickListener({
            // The dialog always opens at 1 January 1980, not at an earlier pick. The month here is
            // zero-based.
            val mYear = 1980
            val mMonth = 0
            val mDay = 1

            // Picking 5 March 1990 stores "1990-3-5 00:00:00" and shows "5.3.1990". Neither value
            // is zero-padded.
            val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                regUser?.my_User?.general?.user_BDay = "$year-${monthOfYear + 1}-$dayOfMonth 00:00:00"
                rootView.findViewById<Button>(R.id.fragment_register_communication_date_picker_btn).setText("$dayOfMonth.${monthOfYear+1}.$year")
                checkAllselected()
            }, mYear, mMonth, mDay)
            datePickerDialog.show()
        })

        rootView.findViewById<Button>(R.id.fragment_register_communication_cancel).setOnClickListener({
            activity?.finish()
        })

        // Must come after setOnClickListener, because attaching a listener makes an Android view
        // clickable again.
        fragment_register_communication_continue?.isClickable = false
        // Clearing the birthday here forces a new pick every time the view is created, even if a
        // date was chosen before.
        regUser?.my_User?.general?.user_BDay = ""

        return rootView
    }

    /**
     * Validates the three values from regUser, recolors their inputs, and sets the continue
     * button's clickability and color. Returns true only when all three pass.
     */
    fun checkAllselected(): Boolean{
        var isEmailValid = true
        var isPhoneValid = true
        var isBirthdayValid = true

        // The null-or-empty check short-circuits before the !!, so a null email never reaches
        // isEmailValid.
        if (regUser?.my_User?.general?.user_Login_Email.isNullOrEmpty()
            || !isEmailValid(regUser?.my_User?.general?.user_Login_Email!!)){
            isEmailValid = false
        }

        // A phone is valid only if it is non-empty and starts with "+": "+49171" passes, while
        // "0171" and "" fail.
        if (!regUser?.my_User?.general?.user_Phone.isNullOrEmpty()){

            if(regUser?.my_User?.general?.user_Phone?.startsWith("+") == true){
                isPhoneValid = true
            } else {
                isPhoneValid = false
            }
        } else {
            isPhoneValid = false
        }

        // isBirthdayValid is false while user_BDay is null or empty.
        if (regUser?.my_User?.general?.user_BDay.isNullOrEmpty()){
            isBirthdayValid = false
        }

        // Valid inputs get the normal text color and invalid ones get colorAccident.
        if(isEmailValid){
            view!!.findViewById<EditText>(R.id.fragment_register_communication_e_mail).setTextColor(ContextCompat.getColor(context!!, R.color.edit_text_text_color))
        } else {
            view!!.findViewById<EditText>(R.id.fragment_register_communication_e_mail).setTextColor(ContextCompat.getColor(context!!, R.color.colorAccident))
        }
        if(isPhoneValid){
            view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setTextColor(ContextCompat.getColor(context!!, R.color.edit_text_text_color))
        } else {
            view!!.findViewById<EditText>(R.id.fragment_register_communication_mobile_number).setTextColor(ContextCompat.getColor(context!!, R.color.colorAccident))
        }
        if(isBirthdayValid){
            view!!.findViewById<Button>(R.id.fragment_register_communication_date_picker_btn).setTextColor(ContextCompat.getColor(context!!, R.color.edit_text_text_color))
        } else {
            view!!.findViewById<Button>(R.id.fragment_register_communication_date_picker_btn).setTextColor(ContextCompat.getColor(context!!, R.color.colorAccident))
        }

        var isUserDataValid = isEmailValid && isPhoneValid && isBirthdayValid

        // Clickability and button color are both set here from the same flag, so they stay in
        // step.
        fragment_register_communication_continue?.isClickable = isUserDataValid

        if (isUserDataValid){
            ButtonHelper.setButtonToBlue(context!!, fragment_register_communication_continue!!, false)
        } else{
            ButtonHelper.setButtonToGray(context!!, fragment_register_communication_continue!!, false)
        }

        return isUserDataValid
    }
}
