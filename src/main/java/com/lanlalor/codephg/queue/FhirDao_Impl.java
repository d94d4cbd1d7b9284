/*
 * Implements FhirDao on a RoomDatabase with hand-bound SQLite statements. Each write runs inside a
 * transaction, and endTransaction in a finally block commits only if setTransactionSuccessful was
 * reached; otherwise it rolls back. The two delete statements are built once as
 * SharedSQLiteStatement objects and are acquired and released on each call. The selects acquire a
 * RoomSQLiteQuery per call and map each cursor row back into a FhirEntity by column name.
 */
package com.lanlalor.codephg.queue;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FhirDao_Impl implements FhirDao {
  private final RoomDatabase __db;

  // Compiles the insert once and binds an entity's four fields into it on each call.
  private final EntityInsertionAdapter<FhirEntity> __insertionAdapterOfFhirEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFirst;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FhirDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFhirEntity = new EntityInsertionAdapter<FhirEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so that AUTOINCREMENT assigns the next id; for
        // example, if the highest id ever used is 6, an entity with id 0 is stored as 7. A nonzero
        // id is inserted as given, and OR ABORT makes a clash with an existing id fail the
        // statement.
        return "INSERT OR ABORT INTO `FhirEntity` (`id`,`bundle`,`measurementIds`,`duplicateFilterId`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FhirEntity value) {
        // Parameter indexes start at 1 and follow the column order of the query above.
        statement.bindLong(1, value.getId());
        // Each nullable text field is bound as SQL NULL when it is absent.
        if (value.getBundle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getBundle());
        }
        if (value.getMeasurementIds() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getMeasurementIds());
        }
        if (value.getDuplicateFilterId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getDuplicateFilterId());
        }
      }
    };
    this.__preparedStmtOfDeleteFirst = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FhirEntity WHERE id IN (SELECT id FROM FhirEntity ORDER BY id ASC LIMIT 1)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FhirEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FhirEntity entry) {
    // Throws if this blocking call is made while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint failure throws before the success flag is set, so the finally block rolls
      // back.
      __insertionAdapterOfFhirEntity.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFirst() {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement. The release in the outer finally returns it even if
    // the transaction throws, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFirst.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes at most one row, the one with the lowest id.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteFirst.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes every row. New ids keep rising afterwards, because SQLite AUTOINCREMENT
        // remembers the highest id it has handed out.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public FhirEntity selectFirst() {
    final String _sql = "SELECT * FROM FhirEntity ORDER BY id ASC LIMIT 1";
    // The query has zero bind arguments, and the pooled query object goes back to the pool in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal, and false means the cursor is not copied.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once. A missing column throws instead of reading the
      // wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBundle = CursorUtil.getColumnIndexOrThrow(_cursor, "bundle");
      final int _cursorIndexOfMeasurementIds = CursorUtil.getColumnIndexOrThrow(_cursor, "measurementIds");
      final int _cursorIndexOfDuplicateFilterId = CursorUtil.getColumnIndexOrThrow(_cursor, "duplicateFilterId");
      final FhirEntity _result;
      // On an empty table moveToFirst is false, so the result is null, and FhirStore.peek passes
      // that null on.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        // id is declared NOT NULL in the schema, so it is read without a null check.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpBundle;
        if (_cursor.isNull(_cursorIndexOfBundle)) {
          _tmpBundle = null;
        } else {
          _tmpBundle = _cursor.getString(_cursorIndexOfBundle);
        }
        final String _tmpMeasurementIds;
        if (_cursor.isNull(_cursorIndexOfMeasurementIds)) {
          _tmpMeasurementIds = null;
        } else {
          _tmpMeasurementIds = _cursor.getString(_cursorIndexOfMeasurementIds);
        }
        final String _tmpDuplicateFilterId;
        if (_cursor.isNull(_cursorIndexOfDuplicateFilterId)) {
          _tmpDuplicateFilterId = null;
        } else {
          _tmpDuplicateFilterId = _cursor.getString(_cursorIndexOfDuplicateFilterId);
        }
        _result = new FhirEntity(_tmpId,_tmpBundle,_tmpMeasurementIds,_tmpDuplicateFilterId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool on every path, including exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FhirEntity> selectAll() {
    // The SQL has no ORDER BY, so the list order is whatever SQLite returns, not a guaranteed
    // queue order.
    final String _sql = "SELECT * FROM FhirEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBundle = CursorUtil.getColumnIndexOrThrow(_cursor, "bundle");
      final int _cursorIndexOfMeasurementIds = CursorUtil.getColumnIndexOrThrow(_cursor, "measurementIds");
      final int _cursorIndexOfDuplicateFilterId = CursorUtil.getColumnIndexOrThrow(_cursor, "duplicateFilterId");
      // The list is presized to the row count. An empty table gives an empty list, never null.
      final List<FhirEntity> _result = new ArrayList<FhirEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FhirEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpBundle;
        if (_cursor.isNull(_cursorIndexOfBundle)) {
          _tmpBundle = null;
        } else {
          _tmpBundle = _cursor.getString(_cursorIndexOfBundle);
        }
        final String _tmpMeasurementIds;
        if (_cursor.isNull(_cursorIndexOfMeasurementIds)) {
          _tmpMeasurementIds = null;
        } else {
          _tmpMeasurementIds = _cursor.getString(_cursorIndexOfMeasurementIds);
        }
        final String _tmpDuplicateFilterId;
        if (_cursor.isNull(_cursorIndexOfDuplicateFilterId)) {
          _tmpDuplicateFilterId = null;
        } else {
          _tmpDuplicateFilterId = _cursor.getString(_cursorIndexOfDuplicateFilterId);
        }
        _item = new FhirEntity(_tmpId,_tmpBundle,_tmpMeasurementIds,_tmpDuplicateFilterId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps to a long or a String, so no type converters
  // are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
