/*
 * Holds the current ICCID in LiveData that is created on the first call, so every later caller
 * gets the same instance.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ActualICCIDViewModel : ViewModel() {

    private var currentActivICCID: MutableLiveData<String> ? = null

    fun getActualIccid(): MutableLiveData<String> {
        if(currentActivICCID == null){
            currentActivICCID = MutableLiveData()
        }
        return currentActivICCID as MutableLiveData<String>
    }
}
