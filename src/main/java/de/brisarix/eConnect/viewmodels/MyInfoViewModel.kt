package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

class MyInfoViewModel  : ViewModel() {

    /**
     * Created lazily once per ViewModel, so observers share this instance.
     */
    private var currentMyInfo: MutableLiveData<MyInfo> ? = null

    fun getCurrentMyInfo(): MutableLiveData<MyInfo> {
        if(currentMyInfo == null){
            currentMyInfo = MutableLiveData()
        }
        return currentMyInfo as MutableLiveData<MyInfo>
    }
}
