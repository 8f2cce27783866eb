/*
 * SMS settings with two numbered name and number slots. Every parameter has a default, so missing
 * fields fall back to empty text or 0.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

data class Sos(
    var SMS_Number_1: String?="",
    var SMS_Number_2: String?="",
    var SMS_Name_1: String?="",
    var SMS_Name_2: String?="",
    var SMS_Txt: String?="",
    var SMS_Enable: Int?=0,
    var SMS_Emergency_Timer: Int?=0
)
