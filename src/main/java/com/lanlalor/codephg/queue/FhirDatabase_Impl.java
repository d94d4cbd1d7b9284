/*
 * Gives Room the concrete database for the single FhirEntity table: how to create the SQLite file,
 * validate it and open it. createOpenHelper wires a RoomOpenHelper delegate into the open-helper
 * factory from the configuration. The delegate's hooks create or drop tables, notify registered
 * callbacks and check the live schema against the expected one. The DAO is created lazily and
 * shared, and clearAllTables empties the table and then compacts the file.
 */
package com.lanlalor.codephg.queue;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FhirDatabase_Impl extends FhirDatabase {
  // volatile makes a DAO that one thread publishes inside the lock visible, fully built, to
  // threads that read it without locking.
  private volatile FhirDao _fhirDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 matches the @Database version. The two strings after the delegate
    // are the schema hashes that RoomOpenHelper checks against the hash stored in
    // room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT never reuses an id, so a new row always sorts after every existing row;
        // this keeps the lowest id the oldest entry.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FhirEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bundle` TEXT, `measurementIds` TEXT, `duplicateFilterId` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema hash that later opens compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '15aea568dd8336765908585683dc262d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table, then tells each registered callback that a destructive
        // migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `FhirEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database and starts invalidation tracking before any callback runs.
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
        // Removes full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected table description and compares it with what TableInfo.read finds in
      // the file. Any difference in columns, types, nullability, primary key, foreign keys or
      // indices returns a failed result with an Expected/Found message.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFhirEntity = new HashMap<String, TableInfo.Column>(4);
        // id is NOT NULL and is primary key column 1. The three text columns allow NULL and have
        // no default.
        _columnsFhirEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFhirEntity.put("bundle", new TableInfo.Column("bundle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFhirEntity.put("measurementIds", new TableInfo.Column("measurementIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFhirEntity.put("duplicateFilterId", new TableInfo.Column("duplicateFilterId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFhirEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFhirEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFhirEntity = new TableInfo("FhirEntity", _columnsFhirEntity, _foreignKeysFhirEntity, _indicesFhirEntity);
        final TableInfo _existingFhirEntity = TableInfo.read(_db, "FhirEntity");
        if (! _infoFhirEntity.equals(_existingFhirEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "FhirEntity(com.lanlalor.codephg.queue.FhirEntity).\n"
                  + " Expected:\n" + _infoFhirEntity + "\n"
                  + " Found:\n" + _existingFhirEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "15aea568dd8336765908585683dc262d", "cbd6257247fe9bc25d2656f22d908f01");
    // Passes the database file name and the callback to the open-helper factory that the
    // configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Tracks writes to the FhirEntity table; no shadow tables or view tables are registered.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FhirEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete and VACUUM below block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FhirEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in the finally block, so it happens even if the delete failed. A full WAL checkpoint
      // writes the log back into the main file, then VACUUM shrinks the file; VACUUM is skipped
      // while an outer transaction is still open, because SQLite cannot vacuum inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, so its list is empty.
    _typeConvertersMap.put(FhirDao.class, FhirDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Registers no auto-migrations: both the spec set and the migration list are empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public FhirDao fhirDao() {
    // Takes the fast path without locking. The second null check inside the lock ensures only one
    // FhirDao_Impl is created when two threads race here.
    if (_fhirDao != null) {
      return _fhirDao;
    } else {
      synchronized(this) {
        if(_fhirDao == null) {
          _fhirDao = new FhirDao_Impl(this);
        }
        return _fhirDao;
      }
    }
  }
}
