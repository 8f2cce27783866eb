package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BaseActivityViewModel : ViewModel() {

    /**
     * Holds no value until one is set, so observers are not called before that.
     */
    private var mDialogShow: MutableLiveData<DialogShow>? = null

    enum class DialogShow {
        DONTSHOW, SHOWMADNATORYUPDATE, SHOWOPTIONALUPDATE
    }

    fun getDialogShow(): MutableLiveData<DialogShow> {
        if (mDialogShow == null) {
            mDialogShow = MutableLiveData()
        }
        return mDialogShow!!
    }
}
