/*
 * Sets up the SQLite database that stores messages in a single table, EntityMessages.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and validates that
 * table at schema version 3, then passes the resulting callback to the open-helper factory from
 * the configuration. The invalidation tracker watches the same table so observers learn of writes.
 * clearAllTables empties the table inside a transaction, and listMessagesDao lazily builds one DAO
 * bound to this database and shares it with every caller.
 */
package de.brisarix.eConnect.utils.messages.db;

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
public final class MessageAppDatabase_Impl extends MessageAppDatabase {
  /**
   * Declared volatile so the double-checked lock in listMessagesDao publishes the finished DAO to
   * other threads without each reader taking the lock.
   */
  private volatile DaoMessages _daoMessages;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 3 given to the delegate is compared with the version stored on disk, and when
    // they differ RoomOpenHelper runs the migrations from the configuration. The two strings after
    // the delegate are identity hashes, and the stored identity must match one of them or opening
    // fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Nullability here must agree with onValidateSchema, where the four NOT NULL columns are
        // declared with notNull true and id is the primary key at position 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EntityMessages` (`Column_Create_Date` TEXT NOT NULL, `Column_ICCID` TEXT NOT NULL, `Column_Message_Source` TEXT NOT NULL, `Column_Prio` INTEGER NOT NULL, `Column_Quit_Date` TEXT, `Column_Text` TEXT, `Column_Type` INTEGER, `Column_messageOnlineNumber` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity that RoomOpenHelper reads back on later opens, and INSERT OR
        // REPLACE keeps a single row for that id when tables are recreated.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9f858604e62afc5462b862047deb2ff7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `EntityMessages`");
        // Destructive-migration callbacks run after the table is dropped, and the null check
        // covers the case where no callbacks list exists.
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
        // Stores the connection before the invalidation tracker is initialised and before user
        // onOpen callbacks run, so both work against the live database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the table the entity expects, with nine entries for the nine columns. Each
        // Column takes the name, the SQL type, notNull, the primary-key position (0 means not part
        // of the key) and a default of null.
        final HashMap<String, TableInfo.Column> _columnsEntityMessages = new HashMap<String, TableInfo.Column>(9);
        _columnsEntityMessages.put("Column_Create_Date", new TableInfo.Column("Column_Create_Date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_ICCID", new TableInfo.Column("Column_ICCID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_Message_Source", new TableInfo.Column("Column_Message_Source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_Prio", new TableInfo.Column("Column_Prio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_Quit_Date", new TableInfo.Column("Column_Quit_Date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_Text", new TableInfo.Column("Column_Text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_Type", new TableInfo.Column("Column_Type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("Column_messageOnlineNumber", new TableInfo.Column("Column_messageOnlineNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEntityMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntityMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntityMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEntityMessages = new TableInfo("EntityMessages", _columnsEntityMessages, _foreignKeysEntityMessages, _indicesEntityMessages);
        final TableInfo _existingEntityMessages = TableInfo.read(_db, "EntityMessages");
        // Compares the expected table with the table TableInfo.read finds on disk. Any difference
        // in columns, types, nullability, keys or indices fails validation, and the message
        // carries both descriptions so the mismatch can be diagnosed.
        if (! _infoEntityMessages.equals(_existingEntityMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "EntityMessages(de.brisarix.eConnect.utils.messages.db.EntityMessages).\n"
                  + " Expected:\n" + _infoEntityMessages + "\n"
                  + " Found:\n" + _existingEntityMessages);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9f858604e62afc5462b862047deb2ff7", "6c734eafd6bab93e25fd379ad77ba406");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so another SQLite implementation can be supplied
    // there, and the callback built above drives every create, upgrade and open event.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views exist, so both maps are empty and only EntityMessages is
    // tracked for change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EntityMessages");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed, because
    // deleting and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EntityMessages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction has ended, even if the delete failed. A full WAL
      // checkpoint moves the log's contents into the main database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so space is reclaimed only when no outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DaoMessages listMessagesDao() {
    // The unsynchronised read returns the cached DAO quickly. The second null check inside the
    // lock stops two threads that both saw null from building two instances.
    if (_daoMessages != null) {
      return _daoMessages;
    } else {
      synchronized(this) {
        if(_daoMessages == null) {
          _daoMessages = new DaoMessages_Impl(this);
        }
        return _daoMessages;
      }
    }
  }
}
