/*
 * Stores and reads error reports in the SQLite table errors through Room. reportError inserts a
 * row and returns its id, while deleteAllErrors, dropErrors and setReported run reusable prepared
 * statements. countErrors and unpublishedErrors return RxJava Flowables that run their query again
 * whenever Room reports a change to errors. Each write first asserts it is not inside a suspending
 * transaction, then runs in its own transaction that commits only if the statement completes.
 * Dates are stored as timestamps through DateConverter, and the published flag is stored as 1 or
 * 0.
 */
package com.welredor.android.errorreporting.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welredor.android.common.room.converters.DateConverter;
import com.welredor.android.errorreporting.db.model.ErrorEntity;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ErrorDao_Impl implements ErrorDao {
  private final RoomDatabase db;

  // Binds one ErrorEntity to the INSERT statement below, one parameter per column.
  private final EntityInsertionAdapter insertionAdapterOfErrorEntity;

  // Each SharedSQLiteStatement is compiled once and reused: acquire hands it out, and release must
  // follow so the next call can reuse it.
  private final SharedSQLiteStatement preparedStmtOfDeleteAllErrors;

  private final SharedSQLiteStatement preparedStmtOfDropErrors;

  private final SharedSQLiteStatement preparedStmtOfSetReported;

  public ErrorDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfErrorEntity = new EntityInsertionAdapter<ErrorEntity>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id; an entity with id 7
        // is inserted as 7 instead. OR ABORT makes a conflicting row abort the statement and
        // throw.
        return "INSERT OR ABORT INTO `errors`(`id`,`time`,`published`,`userId`,`domain`,`url`,`referrer`,`errorMessage`,`stackTrace`,`additionalDetails`,`userAgent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ErrorEntity value) {
        // Parameter indexes follow the column list above: 1 is id, 2 is time, and so on up to 11
        // for userAgent.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, DateConverter.dateToTimestamp(value.getTime()));
        final int _tmp;
        // The boolean is stored as 1 or 0, the same values that setReported writes and
        // unpublishedErrors filters on.
        _tmp = value.getPublished() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // Each nullable string is bound as SQL NULL when absent, because bindString does not
        // accept null.
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getDomain() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDomain());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUrl());
        }
        if (value.getReferrer() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReferrer());
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getErrorMessage());
        }
        if (value.getStackTrace() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStackTrace());
        }
        if (value.getAdditionalDetails() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAdditionalDetails());
        }
        if (value.getUserAgent() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserAgent());
        }
      }
    };
    this.preparedStmtOfDeleteAllErrors = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "\n        DELETE FROM errors\n    ";
        return _query;
      }
    };
    this.preparedStmtOfDropErrors = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Deletes rows with a timestamp strictly earlier than the bound one. With a bound value of
        // 1000, a row at 999 is removed and a row at 1000 is kept.
        final String _query = "\n        DELETE FROM errors\n        WHERE id IN ( SELECT id\n                      FROM errors\n                      WHERE time < ?)\n    ";
        return _query;
      }
    };
    this.preparedStmtOfSetReported = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Marks a single row as published; an id with no matching row changes nothing.
        final String _query = "\n        UPDATE errors SET published = 1\n        WHERE id = ?\n        ";
        return _query;
      }
    };
  }

  @Override
  public long reportError(final ErrorEntity error) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Returns the id of the new row, including the one SQLite assigned when the entity's id was
      // 0.
      final long _result = this.insertionAdapterOfErrorEntity.insertAndReturnId(error);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      // If the insert threw, setTransactionSuccessful was never reached, so ending the transaction
      // rolls it back.
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteAllErrors() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteAllErrors.acquire();
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      // Released only after the transaction ends, so the statement is back in the shared slot for
      // the next call even if the delete threw.
      this.preparedStmtOfDeleteAllErrors.release(_stmt);
    }
  }

  @Override
  public void dropErrors(final Date lastTime) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfDropErrors.acquire();
    int _argIndex = 1;
    // lastTime is bound before the transaction begins; it is the only parameter of the delete.
    _stmt.bindLong(_argIndex, DateConverter.dateToTimestamp(lastTime));
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfDropErrors.release(_stmt);
    }
  }

  @Override
  public void setReported(final long id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.preparedStmtOfSetReported.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.preparedStmtOfSetReported.release(_stmt);
    }
  }

  @Override
  public Flowable<Integer> countErrors(final Date lastTime) {
    // Uses >=, the opposite of dropErrors' <, so after dropErrors(t) every remaining row is
    // counted by countErrors(t).
    final String _sql = "\n        SELECT count(*) FROM errors\n        WHERE time >= ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, DateConverter.dateToTimestamp(lastTime));
    // Room runs the Callable when subscribed and again each time the errors table is invalidated;
    // false means the query is not wrapped in a transaction.
    return RxRoom.createFlowable(db, false, new String[]{"errors"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false);
        try {
          final Integer _result;
          // Yields null if the cursor has no first row or its value is SQL NULL; otherwise it
          // yields the count as an int.
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is reused on every emission, so it goes back to Room's pool only when the
        // Callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<ErrorEntity>> unpublishedErrors() {
    final String _sql = "\n        SELECT * FROM errors\n        WHERE published = 0\n        ";
    // Created with zero bind arguments because the filter value is fixed in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(db, false, new String[]{"errors"}, new Callable<List<ErrorEntity>>() {
      @Override
      public List<ErrorEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false);
        try {
          // Column positions are looked up by name once before the loop; a missing column throws
          // instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfReferrer = CursorUtil.getColumnIndexOrThrow(_cursor, "referrer");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfStackTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "stackTrace");
          final int _cursorIndexOfAdditionalDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails");
          final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgent");
          // Capacity is set to the row count, so the list does not need to grow while filling.
          final List<ErrorEntity> _result = new ArrayList<ErrorEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ErrorEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Date _tmpTime;
            _tmpTime = DateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfTime));
            final boolean _tmpPublished;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPublished);
            // Any nonzero stored value reads as published.
            _tmpPublished = _tmp != 0;
            final String _tmpUserId;
            // getString returns null for SQL NULL, which mirrors the bindNull calls on insert.
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpDomain;
            _tmpDomain = _cursor.getString(_cursorIndexOfDomain);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpReferrer;
            _tmpReferrer = _cursor.getString(_cursorIndexOfReferrer);
            final String _tmpErrorMessage;
            _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            final String _tmpStackTrace;
            _tmpStackTrace = _cursor.getString(_cursorIndexOfStackTrace);
            final String _tmpAdditionalDetails;
            _tmpAdditionalDetails = _cursor.getString(_cursorIndexOfAdditionalDetails);
            final String _tmpUserAgent;
            _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
            // Arguments follow the table's column order, from id through userAgent.
            _item = new ErrorEntity(_tmpId,_tmpTime,_tmpPublished,_tmpUserId,_tmpDomain,_tmpUrl,_tmpReferrer,_tmpErrorMessage,_tmpStackTrace,_tmpAdditionalDetails,_tmpUserAgent);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the query back to the pool only when this Callable is collected, because each
        // re-emission runs it again.
        _statement.release();
      }
    });
  }
}
