/*
 * Exposes which update dialog to show, if any, as LiveData that is created on first access.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BaseActivityViewModel : ViewModel() {

    val dialogShow: MutableLiveData<DialogShow> by lazy { MutableLiveData<DialogShow>() }

    enum class DialogShow {
        DONTSHOW, SHOWMADNATORYUPDATE, SHOWOPTIONALUPDATE
    }
}
