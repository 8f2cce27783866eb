/*
 * Stores and reads EntityMessages rows in SQLite through Room. The constructor builds the insert,
 * delete and update adapters and the two shared delete statements once, and each public method
 * reuses them against __db. Every write runs in its own transaction that is marked successful only
 * after the statement ran, so a failing write leaves the table as it was. Reads turn each cursor
 * row into a new EntityMessages, keeping NULL as null in the nullable columns.
 */
package de.brisarix.eConnect.utils.messages.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoMessages_Impl implements DaoMessages {
  /**
   * Every statement and transaction below runs on this database.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE: a row that clashes with an existing key replaces the stored row whole
   * instead of failing.
   */
  private final EntityInsertionAdapter<EntityMessages> __insertionAdapterOfEntityMessages;

  /**
   * Deletes by id alone; every other field of the passed entity is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<EntityMessages> __deletionAdapterOfEntityMessages;

  /**
   * Matches by id, so an entity whose id has no row changes nothing and raises no error.
   */
  private final EntityDeletionOrUpdateAdapter<EntityMessages> __updateAdapterOfEntityMessages;

  /**
   * Each shared statement is compiled once and lent out through acquire and release, so callers
   * must give it back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteEventNumber;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEventsForIccidNumber;

  public DaoMessages_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityMessages = new EntityInsertionAdapter<EntityMessages>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite generates a new id for rows built with 0.
        return "INSERT OR REPLACE INTO `EntityMessages` (`Column_Create_Date`,`Column_ICCID`,`Column_Message_Source`,`Column_Prio`,`Column_Quit_Date`,`Column_Text`,`Column_Type`,`Column_messageOnlineNumber`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityMessages value) {
        // Parameters 1 to 9 follow the column list of the INSERT; the id at 9 goes through nullif.
        bindAllColumns(stmt, value);
      }
    };
    this.__deletionAdapterOfEntityMessages = new EntityDeletionOrUpdateAdapter<EntityMessages>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `EntityMessages` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityMessages value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfEntityMessages = new EntityDeletionOrUpdateAdapter<EntityMessages>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a constraint conflict stops this statement and raises an error. The id is
        // written back with its own value, so it never changes.
        return "UPDATE OR ABORT `EntityMessages` SET `Column_Create_Date` = ?,`Column_ICCID` = ?,`Column_Message_Source` = ?,`Column_Prio` = ?,`Column_Quit_Date` = ?,`Column_Text` = ?,`Column_Type` = ?,`Column_messageOnlineNumber` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityMessages value) {
        bindAllColumns(stmt, value);
        // Parameter 10 is the WHERE key.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteEventNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EntityMessages WHERE Column_messageOnlineNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEventsForIccidNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EntityMessages WHERE Column_ICCID = ?";
        return _query;
      }
    };
  }

  /**
   * Binds the nine columns in the order of the INSERT and UPDATE above. Null values are bound as
   * SQL NULL.
   */
  private static void bindAllColumns(SupportSQLiteStatement stmt, EntityMessages value) {
    if (value.getCreateDate() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getCreateDate());
    }
    if (value.getIccid() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getIccid());
    }
    if (value.getMessageSource() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getMessageSource());
    }
    // Prio and id are primitives, so they are always bound as numbers and never as NULL.
    stmt.bindLong(4, value.getPrio());
    if (value.getQuitDate() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getQuitDate());
    }
    if (value.getText() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getText());
    }
    if (value.getType() == null) {
      stmt.bindNull(7);
    } else {
      // Type is nullable, so a missing type is stored as NULL rather than 0.
      stmt.bindLong(7, value.getType());
    }
    if (value.getMessageOnlineNumber() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.getMessageOnlineNumber());
    }
    stmt.bindLong(9, value.getId());
  }

  @Override
  public void insertAll(final EntityMessages... entityMessages) {
    // Room's check against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows share one transaction: for insertAll(a, b) where b fails, a is rolled back too
      // and neither is stored.
      __insertionAdapterOfEntityMessages.insert(entityMessages);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful was reached; otherwise it rolls
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntity(final EntityMessages entityMessages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEntityMessages.handle(entityMessages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEntity(final EntityMessages entityMessages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEntityMessages.handle(entityMessages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventNumber(final int number) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement; the finally block releases it for the next caller
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventNumber.acquire();
    int _argIndex = 1;
    // Every row with this number is removed, not just one: deleteEventNumber(42) deletes all rows
    // whose Column_messageOnlineNumber is 42. Rows with a NULL number never match.
    _stmt.bindLong(_argIndex, number);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEventNumber.release(_stmt);
    }
  }

  @Override
  public void deleteEventsForIccidNumber(final String iccid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventsForIccidNumber.acquire();
    int _argIndex = 1;
    // In SQL, = NULL is never true, so deleteEventsForIccidNumber(null) deletes no rows, not even
    // rows with a NULL ICCID.
    if (iccid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, iccid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEventsForIccidNumber.release(_stmt);
    }
  }

  @Override
  public List<EntityMessages> getAll() {
    final String _sql = "SELECT * FROM EntityMessages";
    // A query with no arguments; the statement is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter, but a
      // missing column throws here.
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Create_Date");
      final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_ICCID");
      final int _cursorIndexOfMessageSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Message_Source");
      final int _cursorIndexOfPrio = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Prio");
      final int _cursorIndexOfQuitDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Quit_Date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_Type");
      final int _cursorIndexOfMessageOnlineNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_messageOnlineNumber");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<EntityMessages> _result = new ArrayList<EntityMessages>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EntityMessages _item;
        final String _tmpCreateDate;
        if (_cursor.isNull(_cursorIndexOfCreateDate)) {
          _tmpCreateDate = null;
        } else {
          _tmpCreateDate = _cursor.getString(_cursorIndexOfCreateDate);
        }
        final String _tmpIccid;
        if (_cursor.isNull(_cursorIndexOfIccid)) {
          _tmpIccid = null;
        } else {
          _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
        }
        final String _tmpMessageSource;
        if (_cursor.isNull(_cursorIndexOfMessageSource)) {
          _tmpMessageSource = null;
        } else {
          _tmpMessageSource = _cursor.getString(_cursorIndexOfMessageSource);
        }
        final int _tmpPrio;
        _tmpPrio = _cursor.getInt(_cursorIndexOfPrio);
        final String _tmpQuitDate;
        if (_cursor.isNull(_cursorIndexOfQuitDate)) {
          _tmpQuitDate = null;
        } else {
          _tmpQuitDate = _cursor.getString(_cursorIndexOfQuitDate);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          // The nullable columns stay null instead of being read as 0.
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Integer _tmpMessageOnlineNumber;
        if (_cursor.isNull(_cursorIndexOfMessageOnlineNumber)) {
          _tmpMessageOnlineNumber = null;
        } else {
          _tmpMessageOnlineNumber = _cursor.getInt(_cursorIndexOfMessageOnlineNumber);
        }
        // The argument order must match the EntityMessages constructor; id is not part of it
        // and is set afterwards.
        _item = new EntityMessages(_tmpCreateDate,_tmpIccid,_tmpMessageSource,_tmpPrio,_tmpQuitDate,_tmpText,_tmpType,_tmpMessageOnlineNumber);
        final int _tmpId;
        // The id is not a constructor argument, so it is read and set after the entity is built.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      // An empty table gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllIccids() {
    // DISTINCT gives each ICCID once. All rows with a NULL ICCID together give one null entry:
    // rows A, A, B and NULL give A, B and null. Without ORDER BY, the order of the entries is not
    // fixed.
    final String _sql = "SELECT DISTINCT Column_ICCID FROM EntityMessages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // The query has a single column, so it is read at index 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
