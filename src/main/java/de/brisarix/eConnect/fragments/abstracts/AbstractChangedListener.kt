/*
 * Two change callbacks with empty default bodies, so an implementer overrides only the one it
 * needs.
 */
package de.brisarix.eConnect.fragments.abstracts

import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

interface AbstractChangedListener {
    fun myUserChanged(myUser: MyUser?) {}
    fun myInfoChanged(myInfo: MyInfo?) {}
}
