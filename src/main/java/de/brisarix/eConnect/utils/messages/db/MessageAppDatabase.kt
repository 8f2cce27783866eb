/*
 * Room database holding only the message table at schema version 3, with Room supplying the DAO
 * behind the abstract accessor.
 */
package de.brisarix.eConnect.utils.messages.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = arrayOf(EntityMessages::class), version = 3)
abstract class MessageAppDatabase : RoomDatabase() {

    abstract fun listMessagesDao(): DaoMessages

}
