/*
 * Carries two Android version integers, current and minimum, as read-only values.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

data class App(
        val Current_Android_Ver : Int,
        val Min_Android_Ver : Int
);
