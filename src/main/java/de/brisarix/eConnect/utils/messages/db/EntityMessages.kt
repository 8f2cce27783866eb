/*
 * Maps one stored message to a row of the message table, each constructor property naming its
 * column through the shared constants.
 */
package de.brisarix.eConnect.utils.messages.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = ConstantMessages.EntityMessages)
data class EntityMessages(
        @ColumnInfo(name = ConstantMessages.Column_Create_Date)
        val createDate: String,
        @ColumnInfo(name = ConstantMessages.Column_ICCID)
        val iccid: String,
        @ColumnInfo(name = ConstantMessages.Column_Message_Source)
        val messageSource: String,
        @ColumnInfo(name = ConstantMessages.Column_Prio)
        val prio: Int,
        @ColumnInfo(name = ConstantMessages.Column_Quit_Date)
        val quitDate: String?,
        @ColumnInfo(name = ConstantMessages.Column_Text)
        val text: String?,
        @ColumnInfo(name = ConstantMessages.Column_Type)
        val type: Int?,
        @ColumnInfo(name = ConstantMessages.Column_messageOnlineNumber)
        val messageOnlineNumber: Int?
) {

    /**
     * id sits outside the constructor, so the data class's equals, hashCode and copy ignore it:
     * two messages with the same fields compare equal even if their ids differ. The value 0 lets
     * Room assign a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

}
