/*
 * Shares the current MyInfo through LiveData created on first access, which survives configuration
 * changes.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

class MyInfoViewModel  : ViewModel() {

    val currentMyInfo: MutableLiveData<MyInfo> by lazy { MutableLiveData<MyInfo>() }
}
