/*
 * Runs the names step of account registration and stores the entered first name, last name and
 * salutation in the user object held by the hosting activity. The fragment writes into that shared
 * object directly, so the activity and later steps see each change without a separate save. Every
 * edit of either name field copies the text into the model and reruns allSelected, which decides
 * whether Continue is clickable and whether it is drawn blue or gray. The salutation is stored
 * only when Continue is pressed, and then the activity advances; Cancel closes the activity.
 */
package de.brisarix.eConnect.fragments.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.RegisterAccountActivity
import de.brisarix.eConnect.utils.ButtonHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.General
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.User_Salutation

class Register1NamesFragment : Fragment() {

    /**
     * Shared with the activity and null until onCreateView runs; all accesses use safe calls, so a
     * null user means no fields are written.
     */
    var regUser: MyUser? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_register1_names, container, false)

        // Throws ClassCastException if the fragment is hosted by any other activity.
        regUser = (activity as RegisterAccountActivity).regUserData
        // When general is missing, a new My_User replaces whatever my_User held, so both names
        // start null and allSelected returns false.
        if (regUser?.my_User?.general == null) {
            regUser?.my_User = My_User()
            regUser?.my_User?.general = General()
        }

        // Always starts gray, even if names are already filled; only a text edit recolours it.
        ButtonHelper.setButtonToGray(context!!, view.findViewById<Button>(R.id.fragment_register_names_continue)!!, false)

        view.findViewById<EditText>(R.id.fragment_register_names_firstname).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke and reads the whole field, so the model tracks deletions
                // too, down to an empty string.
                regUser?.my_User?.general?.user_First_Name = this@Register1NamesFragment.view!!.findViewById<EditText>(R.id.fragment_register_names_firstname).text.toString()

                this@Register1NamesFragment.view!!.findViewById<Button>(R.id.fragment_register_names_continue).isClickable = allSelected()

                val button = this@Register1NamesFragment.view!!.findViewById<Button>(R.id.fragment_register_names_continue)
                // The colour follows the clickable state set just above, so both reflect the same
                // allSelected result.
                if(button != null && button.isClickable)
                    ButtonHelper.setButtonToBlue(context!!, view.findViewById<Button>(R.id.fragment_register_names_continue)!!, false)
                else
                    ButtonHelper.setButtonToGray(context!!, view.findViewById<Button>(R.id.fragment_register_names_continue)!!, false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        view.findViewById<EditText>(R.id.fragment_register_names_lastname).addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same as the first-name watcher, applied to the last name.
                regUser?.my_User?.general?.user_Last_Name = this@Register1NamesFragment.view!!.findViewById<EditText>(R.id.fragment_register_names_lastname).text.toString()

                this@Register1NamesFragment.view!!.findViewById<Button>(R.id.fragment_register_names_continue).isClickable = allSelected()

                val button = this@Register1NamesFragment.view!!.findViewById<Button>(R.id.fragment_register_names_continue)
                if(button != null && button.isClickable)
                    ButtonHelper.setButtonToBlue(context!!, view.findViewById<Button>(R.id.fragment_register_names_continue)!!, false)
                else
                    ButtonHelper.setButtonToGray(context!!, view.findViewById<Button>(R.id.fragment_register_names_continue)!!, false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        view.findViewById<Button>(R.id.fragment_register_names_continue).setOnClickListener {
            if (this.activity is RegisterAccountActivity) {

                // Mr is checked first, but the listeners below keep at most one box checked; with
                // neither checked the salutation becomes nothing.
                if(this@Register1NamesFragment.view!!.findViewById<CheckBox>(R.id.fragment_register_names_mr_chb).isChecked){
                    regUser?.my_User?.general?.user_Salutation = User_Salutation.male.salutation
                }else if(this@Register1NamesFragment.view!!.findViewById<CheckBox>(R.id.fragment_register_names_mrs_chb).isChecked){
                    regUser?.my_User?.general?.user_Salutation = User_Salutation.female.salutation
                } else{
                    regUser?.my_User?.general?.user_Salutation = User_Salutation.nothing.salutation
                }

                (this.activity as RegisterAccountActivity).nextItem()
            }
        }
        // Ends the whole registration activity, not just this step.
        view.findViewById<Button>(R.id.fragment_register_names_cancel).setOnClickListener {
            this@Register1NamesFragment.activity?.finish()
        }

        // Gender checkboxes
        val maleCB = view.findViewById<CheckBox>(R.id.fragment_register_names_mr_chb)
        val femaleCB = view.findViewById<CheckBox>(R.id.fragment_register_names_mrs_chb)

        // Only a newly checked box clears the other; unchecking a box leaves both clear, which
        // maps to nothing.
        maleCB.setOnCheckedChangeListener { _, isChecked ->  if(isChecked) femaleCB.isChecked = false }
        femaleCB.setOnCheckedChangeListener { _, isChecked ->  if(isChecked) maleCB.isChecked = false }

        view.findViewById<Button>(R.id.fragment_register_names_continue).isClickable = allSelected()

        return view
    }

    /**
     * Both names must be non-null and non-empty; whitespace counts, so first "Anna" with last ""
     * gives false, while "Anna" with " " gives true.
     */
    fun allSelected(): Boolean {
        return regUser?.my_User?.general?.user_First_Name != null
                && (regUser?.my_User?.general?.user_First_Name!!.isNotEmpty())
                && regUser?.my_User?.general?.user_Last_Name != null
                && (regUser?.my_User?.general?.user_Last_Name!!.isNotEmpty())
    }
}
