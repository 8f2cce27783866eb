/*
 * Shares the current MyUser through LiveData created on first access, which survives configuration
 * changes.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

class MyUserViewModel  : ViewModel() {

    val currentMyUser: MutableLiveData<MyUser> by lazy { MutableLiveData<MyUser>() }
}
