/*
 * Stores ride routes in the EntityRunningRoute table and reads them back. The constructor prepares
 * three statement adapters that bind an EntityRunningRoute's fields to SQL parameters in a fixed
 * column order. insertAll, deleteEntity and updateAddStopTime each wrap one adapter call in a
 * transaction on the shared RoomDatabase, while getAll maps every row of a full-table SELECT back
 * into entities.
 */
package de.brisarix.eConnect.utils.ridetracking.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoRunningRoute_Impl implements DaoRunningRoute {
  private final RoomDatabase __db;

  /**
   * Each adapter reuses one compiled statement across calls, which is why all three are built once
   * in the constructor.
   */
  private final EntityInsertionAdapter<EntityRunningRoute> __insertionAdapterOfEntityRunningRoute;

  private final EntityDeletionOrUpdateAdapter<EntityRunningRoute> __deletionAdapterOfEntityRunningRoute;

  private final EntityDeletionOrUpdateAdapter<EntityRunningRoute> __updateAdapterOfEntityRunningRoute;

  public DaoRunningRoute_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityRunningRoute = new EntityInsertionAdapter<EntityRunningRoute>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes any constraint conflict throw; because insertAll runs inside a
        // transaction, that exception leaves none of the batch committed.
        return "INSERT OR ABORT INTO `EntityRunningRoute` (`Column_routeId`,`Column_iccid`,`Column_bikeLockStatus`,`Column_startLat`,`Column_startLon`,`Column_startTime`,`Column_stopTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityRunningRoute value) {
        // Parameter indexes are 1-based and follow the column list above. Null String fields bind
        // SQL NULL rather than the text "null", while bikeLockStatus has no null check and is
        // always bound as a long.
        if (value.getRouteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRouteId());
        }
        if (value.getIccid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIccid());
        }
        stmt.bindLong(3, value.getBikeLockStatus());
        if (value.getStartLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStartLat());
        }
        if (value.getStartLon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStartLon());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getStartTime());
        }
        if (value.getStopTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStopTime());
        }
      }
    };
    this.__deletionAdapterOfEntityRunningRoute = new EntityDeletionOrUpdateAdapter<EntityRunningRoute>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by routeId. A null routeId binds NULL, and since "= NULL" is never
        // true in SQL, such an entity deletes nothing.
        return "DELETE FROM `EntityRunningRoute` WHERE `Column_routeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityRunningRoute value) {
        if (value.getRouteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRouteId());
        }
      }
    };
    this.__updateAdapterOfEntityRunningRoute = new EntityDeletionOrUpdateAdapter<EntityRunningRoute>(__db) {
      @Override
      public String createQuery() {
        // Sets all seven columns from the entity and finds the row by routeId, so routeId fills
        // both parameter 1 and parameter 8. For example, passing route "r1" with a new stopTime
        // rewrites every column of the row whose routeId is "r1", and if no row matches nothing
        // changes. OR REPLACE deletes a row that would conflict with the new values instead of
        // failing.
        return "UPDATE OR REPLACE `EntityRunningRoute` SET `Column_routeId` = ?,`Column_iccid` = ?,`Column_bikeLockStatus` = ?,`Column_startLat` = ?,`Column_startLon` = ?,`Column_startTime` = ?,`Column_stopTime` = ? WHERE `Column_routeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityRunningRoute value) {
        if (value.getRouteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRouteId());
        }
        if (value.getIccid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIccid());
        }
        stmt.bindLong(3, value.getBikeLockStatus());
        if (value.getStartLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStartLat());
        }
        if (value.getStartLon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStartLon());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getStartTime());
        }
        if (value.getStopTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStopTime());
        }
        // Parameter 8 is the WHERE key, read again from the entity, so it always equals the value
        // written to Column_routeId in parameter 1.
        if (value.getRouteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRouteId());
        }
      }
    };
  }

  @Override
  public void insertAll(final EntityRunningRoute... entityRunningRoute) {
    // Checks that no suspending transaction is active before opening this blocking one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter inserts each element in order with the same statement. If one insert fails,
      // the exception skips setTransactionSuccessful, so endTransaction rolls back the whole
      // batch. An empty array inserts nothing and commits an empty transaction.
      __insertionAdapterOfEntityRunningRoute.insert(entityRunningRoute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntity(final EntityRunningRoute entityRunningRoute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting a route that is not stored affects zero rows and raises no error.
      __deletionAdapterOfEntityRunningRoute.handle(entityRunningRoute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAddStopTime(final EntityRunningRoute entityRunningRoute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every column, not only the stop time, is rewritten from the entity, so the caller must
      // pass an entity whose other fields already hold the stored values or those values are
      // overwritten.
      __updateAdapterOfEntityRunningRoute.handle(entityRunningRoute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EntityRunningRoute> getAll() {
    final String _sql = "SELECT * FROM EntityRunningRoute";
    // The query has zero bound arguments. acquire takes a pooled query object, which release in
    // the finally block returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal. The cursor stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so SELECT * works whatever the
      // column order is, and a missing column throws IllegalArgumentException.
      final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_routeId");
      final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_iccid");
      final int _cursorIndexOfBikeLockStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_bikeLockStatus");
      final int _cursorIndexOfStartLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_startLat");
      final int _cursorIndexOfStartLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_startLon");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_startTime");
      final int _cursorIndexOfStopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Column_stopTime");
      // Presized to the row count, so an empty table yields an empty list rather than null.
      final List<EntityRunningRoute> _result = new ArrayList<EntityRunningRoute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EntityRunningRoute _item;
        final String _tmpRouteId;
        if (_cursor.isNull(_cursorIndexOfRouteId)) {
          _tmpRouteId = null;
        } else {
          _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
        }
        final String _tmpIccid;
        if (_cursor.isNull(_cursorIndexOfIccid)) {
          _tmpIccid = null;
        } else {
          _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
        }
        final int _tmpBikeLockStatus;
        // Read without a null check, mirroring the insert and update adapters, which always bind
        // this column as a number.
        _tmpBikeLockStatus = _cursor.getInt(_cursorIndexOfBikeLockStatus);
        final String _tmpStartLat;
        if (_cursor.isNull(_cursorIndexOfStartLat)) {
          _tmpStartLat = null;
        } else {
          _tmpStartLat = _cursor.getString(_cursorIndexOfStartLat);
        }
        final String _tmpStartLon;
        if (_cursor.isNull(_cursorIndexOfStartLon)) {
          _tmpStartLon = null;
        } else {
          _tmpStartLon = _cursor.getString(_cursorIndexOfStartLon);
        }
        final String _tmpStartTime;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpStartTime = null;
        } else {
          _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
        }
        final String _tmpStopTime;
        if (_cursor.isNull(_cursorIndexOfStopTime)) {
          _tmpStopTime = null;
        } else {
          _tmpStopTime = _cursor.getString(_cursorIndexOfStopTime);
        }
        // Values are passed by position, so this order must match the entity constructor; swapping
        // two String columns would still compile but mix their values.
        _item = new EntityRunningRoute(_tmpRouteId,_tmpIccid,_tmpBikeLockStatus,_tmpStartLat,_tmpStartLon,_tmpStartTime,_tmpStopTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a getter throws partway through the loop, so the cursor is closed and the
      // pooled statement released in every case.
      _cursor.close();
      _statement.release();
    }
  }
}
