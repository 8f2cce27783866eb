package de.brisarix.eConnect.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.R

/**
 * Last page of the registration, shown once the registration was sent.
 */
class Register7FinishFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register7_finish, container, false)

        // Finishing the wizard leads back to the login screen that started it.
        view.findViewById<Button>(R.id.fragment_register_finish_btn).setOnClickListener {
            activity?.finish()
        }

        return view
    }
}
