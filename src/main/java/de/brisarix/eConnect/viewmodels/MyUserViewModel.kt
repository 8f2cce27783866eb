package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

class MyUserViewModel  : ViewModel() {

    /**
     * Created lazily once per ViewModel, so observers share this instance.
     */
    private var currentMyUser: MutableLiveData<MyUser> ? = null

    fun getCurrentMyUser(): MutableLiveData<MyUser> {
        if(currentMyUser == null){
            currentMyUser = MutableLiveData()
        }
        return currentMyUser as MutableLiveData<MyUser>
    }
}
