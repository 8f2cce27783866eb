/*
 * Shares the current ManRoute through LiveData that is created on first access and kept by the
 * ViewModel.
 */
package de.brisarix.eConnect.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute

class ManRoutesViewModel : ViewModel() {

    val currentManRoutes: MutableLiveData<ManRoute> by lazy { MutableLiveData<ManRoute>() }
}
