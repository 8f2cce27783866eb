/*
 * Implements AppDatabase on Room for the single table EntityRunningRoute. createOpenHelper builds
 * the open helper whose delegate creates, drops, validates and opens the schema.
 * createInvalidationTracker names the table Room watches for changes. clearAllTables empties the
 * table, and listRunningRouteDao hands out one DaoRunningRoute_Impl shared by all callers. The
 * database is usable only after onOpen has stored it in mDatabase and set up the invalidation
 * tracker.
 */
package de.brisarix.eConnect.utils.ridetracking.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  private volatile DaoRunningRoute _daoRunningRoute;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2, reached from version 1 by the migration App registers. The two hashes
    // passed after this delegate are compared with the hash stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns, types and NOT NULL flags here must match onValidateSchema exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EntityRunningRoute` (`Column_routeId` TEXT NOT NULL, `Column_iccid` TEXT NOT NULL, `Column_bikeLockStatus` INTEGER NOT NULL, `Column_startLat` TEXT NOT NULL, `Column_startLon` TEXT NOT NULL, `Column_startTime` TEXT, `Column_stopTime` TEXT, PRIMARY KEY(`Column_routeId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the primary key id keeps a single hash row, however often this
        // runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '64709e0fea4c090218a094f99873dd48')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After the table is dropped, each registered callback learns that the data was lost
        // rather than migrated.
        _db.execSQL("DROP TABLE IF EXISTS `EntityRunningRoute`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored before the tracker is set up, and both happen before any callback
        // runs, so the callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room removes its full-text sync triggers before the migration steps change tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEntityRunningRoute = new HashMap<String, TableInfo.Column>(7);
        // The arguments are name, type, NOT NULL flag and primary key position: Column_routeId is
        // position 1 of the key, and every other column has 0, meaning outside the key.
        _columnsEntityRunningRoute.put("Column_routeId", new TableInfo.Column("Column_routeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityRunningRoute.put("Column_iccid", new TableInfo.Column("Column_iccid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityRunningRoute.put("Column_bikeLockStatus", new TableInfo.Column("Column_bikeLockStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityRunningRoute.put("Column_startLat", new TableInfo.Column("Column_startLat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityRunningRoute.put("Column_startLon", new TableInfo.Column("Column_startLon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Only the start and stop times pass false here, matching the two columns created without
        // NOT NULL.
        _columnsEntityRunningRoute.put("Column_startTime", new TableInfo.Column("Column_startTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityRunningRoute.put("Column_stopTime", new TableInfo.Column("Column_stopTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys and no indices, so any index found on the device
        // makes the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntityRunningRoute = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntityRunningRoute = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEntityRunningRoute = new TableInfo("EntityRunningRoute", _columnsEntityRunningRoute, _foreignKeysEntityRunningRoute, _indicesEntityRunningRoute);
        // Reads the columns, keys and indices that the table has on the device.
        final TableInfo _existingEntityRunningRoute = TableInfo.read(_db, "EntityRunningRoute");
        // The defaults the 1 to 2 migration gives the added columns are not compared, as the
        // entity declares none.
        if (! _infoEntityRunningRoute.equals(_existingEntityRunningRoute)) {
          // The message shows the expected and the found table side by side; with false, Room
          // refuses to open the database.
          return new RoomOpenHelper.ValidationResult(false, "EntityRunningRoute(de.brisarix.eConnect.utils.ridetracking.db.EntityRunningRoute).\n"
                  + " Expected:\n" + _infoEntityRunningRoute + "\n"
                  + " Found:\n" + _existingEntityRunningRoute);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "64709e0fea4c090218a094f99873dd48", "06802f8a1d1dd8eadf26cdd30adf3f65");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, as there are no full-text or view tables, so only EntityRunningRoute is
    // observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EntityRunningRoute");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block on disk work, so this may not run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EntityRunningRoute`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint moves the committed delete from the write-ahead log into the database
      // file. VACUUM can then shrink that file, but only outside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DaoRunningRoute listRunningRouteDao() {
    // Double-checked locking on the volatile field creates the DAO once. Later calls return it
    // without taking the lock.
    if (_daoRunningRoute != null) {
      return _daoRunningRoute;
    } else {
      synchronized(this) {
        if(_daoRunningRoute == null) {
          _daoRunningRoute = new DaoRunningRoute_Impl(this);
        }
        return _daoRunningRoute;
      }
    }
  }
}
