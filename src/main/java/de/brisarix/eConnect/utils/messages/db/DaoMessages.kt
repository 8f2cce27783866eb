/*
 * Declares the Room queries on the message table, building each SQL string from the shared name
 * constants; every method returns a plain value instead of an observable, so each call blocks
 * until Room finishes.
 */
package de.brisarix.eConnect.utils.messages.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DaoMessages {

    @Query("SELECT * FROM " + ConstantMessages.EntityMessages)
    fun getAll(): List<EntityMessages>

    /**
     * DISTINCT returns each ICCID once, even when many messages share it.
     */
    @Query("SELECT DISTINCT "+ConstantMessages.Column_ICCID+" FROM " + ConstantMessages.EntityMessages)
    fun getAllIccids(): List<String>

    /**
     * With REPLACE, a row whose primary key already exists is overwritten; entities with id 0 get
     * a new generated key, so equal content is stored again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg entityMessages: EntityMessages)

    /**
     * Delete and update match rows by the primary key id, so the entity passed in must carry the
     * id it was loaded with.
     */
    @Delete
    fun deleteEntity(entityMessages: EntityMessages)

    @Update
    fun updateEntity(entityMessages: EntityMessages)

    /**
     * Removes every row with this online number; rows whose number is null never match.
     */
    @Query("DELETE FROM " + ConstantMessages.EntityMessages + " WHERE "+ConstantMessages.Column_messageOnlineNumber +" = :number")
    fun deleteEventNumber(number: Int)

    @Query("DELETE FROM " + ConstantMessages.EntityMessages + " WHERE "+ConstantMessages.Column_ICCID +" = :iccid")
    fun deleteEventsForIccidNumber(iccid: String)
}
