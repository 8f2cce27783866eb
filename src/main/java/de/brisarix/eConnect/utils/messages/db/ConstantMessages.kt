/*
 * Holds the shared names for the Room message store: the database file name, the table name and
 * every column name, so the entity, the DAO queries and the database refer to the same
 * identifiers.
 */
package de.brisarix.eConnect.utils.messages.db

interface ConstantMessages {

    companion object {
        const val BRISARIX_MESSAGES_DB = "brisarix-messages-db"

        /**
         * This one constant is both the entity's table name and the table named in each DAO query
         * string, so renaming it renames the table everywhere at once.
         */
        const val EntityMessages = "EntityMessages"

        const val Column_Text = "Column_Text"
        const val Column_Type = "Column_Type"
        const val Column_Prio = "Column_Prio"
        const val Column_Message_Date = "Column_Message_Date"
        const val Column_Message_Source = "Column_Message_Source"
        const val Column_ICCID = "Column_ICCID"
        const val Column_messageOnlineNumber = "Column_messageOnlineNumber"
        const val Column_Create_Date = "Column_Create_Date"
        const val Column_Quit_Date = "Column_Quit_Date"

    }

}
