/*
 * Holds the last route as LiveData of one map entry pairing a String key with a RouteNo. The
 * holder is created on the first call and reused after that.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.routes.RouteNo

class LastRouteViewModel : ViewModel() {

    private var lastRoute: MutableLiveData<Map.Entry<String, RouteNo>> ? = null

    fun getLastRoute(): MutableLiveData<Map.Entry<String, RouteNo>> {
        if(lastRoute == null){
            lastRoute = MutableLiveData()
        }
        return lastRoute as MutableLiveData<Map.Entry<String, RouteNo>>
    }

}
