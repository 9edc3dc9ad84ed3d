/*
 * Implements PostDao on a Room database backed by an SQLite `post` table with nine columns. Writes
 * run inside explicit transactions: insert binds each PostData through a reusable insertion
 * adapter, and deleteByCode borrows a shared compiled statement that it returns once the call
 * ends. Reads acquire a pooled one-argument query, look up every column index by name, copy each
 * row into a new PostData, and close the cursor and release the query in a finally block. Every
 * public method asserts that it is not running inside a suspending Room transaction before it
 * touches the database.
 */
package instagram.downloader.download.videos.photos.account.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

import instagram.downloader.download.videos.photos.data.model.PostData;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PostDaoImpl implements PostDao {
    /**
     * Database that every adapter and statement is built against; its begin, mark-successful and
     * end transaction calls wrap each write.
     */
    private final RoomDatabase database;

    /**
     * Built once in the constructor and reused by every insert call; it holds the INSERT OR
     * REPLACE text and the per-row binding.
     */
    private final EntityInsertionAdapter<PostData> insertionAdapter;

    /**
     * Compiled once and reused across deleteByCode calls; each acquire there is paired with a
     * release in a finally block so the statement can be handed out again.
     */
    private final SharedSQLiteStatement deleteByCodeStatement;

    public PostDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PostData>(database) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a row that violates a uniqueness constraint of the table
                // replaces the stored row instead of failing, so inserting a post that clashes
                // with an existing one overwrites it.
                return "INSERT OR REPLACE INTO `post` (`username`,`type`,`code`,`caption`,`position`,`filenames`,`media_type`,`taken_time`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PostData value) {
                // Placeholders 1 to 9 follow the column order of the query above; each String
                // field is tested so that a null field is stored as SQL NULL through bindNull.
                if (value.username == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.username);
                }
                if (value.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.type);
                }
                if (value.code == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.code);
                }
                if (value.caption == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.caption);
                }
                // position and updatedAt are bound with bindLong and no null check; position is
                // read back with getInt, so it is widened to long here.
                statement.bindLong(5, value.position);
                if (value.filenames == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.filenames);
                }
                if (value.mediaType == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.mediaType);
                }
                if (value.takenTime == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.takenTime);
                }
                statement.bindLong(9, value.updatedAt);
            }
        };
        // The deletion adapter is built but not kept; deletes go through the shared statement below.
        new EntityDeletionOrUpdateAdapter<PostData>(database) {
            @Override
            public String createQuery() {
                // Matches rows by code alone, the same condition used by deleteByCodeStatement.
                return "DELETE FROM `post` WHERE `code` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PostData value) {
                if (value.code == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.code);
                }
            }
        };
        // Single-parameter delete whose placeholder is bound anew on every deleteByCode call.
        this.deleteByCodeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM post WHERE code = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final PostData... posts) {
        // Guards this blocking call against being made from inside a suspending Room transaction.
        this.database.assertNotSuspendingTransaction();
        // All posts in the array are written atomically: for insert(a, b, c), if c throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back a and b too. An empty
        // array commits a transaction that changes nothing.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(posts);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteByCode(final String code) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByCodeStatement.acquire();
        // A null code is bound as NULL, and `code = NULL` matches no row in SQL, so the call
        // deletes nothing and returns 0.
        if (code == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, code);
        }
        this.database.beginTransaction();
        try {
            // executeUpdateDelete yields the number of rows removed, 0 when no row has this code.
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            // endTransaction comes before release, and both sit in finally, so the transaction
            // closes and the statement returns to the shared pool even if the delete throws.
            this.database.endTransaction();
            this.deleteByCodeStatement.release(_stmt);
        }
    }

    @Override
    public PostData findByCode(final String code) {
        // LIMIT 1 means only the first matching row is read; a null code matches nothing and the
        // method returns null.
        final String _sql = "SELECT * FROM post WHERE code = ? LIMIT 1";
        // Pooled query sized for one bind argument; it is handed back with release in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (code == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, code);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column indexes are resolved by name once, before reading; getColumnIndexOrThrow
            // throws if a column is absent, so a table missing any of the nine columns fails here
            // rather than filling the wrong fields.
            final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final int _cursorIndexOfFilenames = CursorUtil.getColumnIndexOrThrow(_cursor, "filenames");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfTakenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taken_time");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final PostData _result;
            // An empty result leaves moveToFirst false, so callers receive null and must check for
            // it.
            if (_cursor.moveToFirst()) {
                _result = new PostData();
                _result.username = _cursor.getString(_cursorIndexOfUsername);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.code = _cursor.getString(_cursorIndexOfCode);
                _result.caption = _cursor.getString(_cursorIndexOfCaption);
                _result.position = _cursor.getInt(_cursorIndexOfPosition);
                _result.filenames = _cursor.getString(_cursorIndexOfFilenames);
                _result.mediaType = _cursor.getString(_cursorIndexOfMediaType);
                _result.takenTime = _cursor.getString(_cursorIndexOfTakenTime);
                _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs even if mapping throws, closing the cursor before the query is returned to the
            // pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PostData> findByUsername(final String username) {
        // Newest first: a post with updated_at 200 comes before one with 100; rows with equal
        // values have no guaranteed order.
        final String _sql = "SELECT * FROM post WHERE username = ? ORDER BY updated_at DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (username == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, username);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final int _cursorIndexOfFilenames = CursorUtil.getColumnIndexOrThrow(_cursor, "filenames");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfTakenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "taken_time");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            // Sized to the row count; no matching rows yields an empty list, never null.
            final List<PostData> _result = new ArrayList<PostData>(_cursor.getCount());
            // The cursor starts before the first row, so the first moveToNext lands on row 0 and
            // the loop visits each row once.
            while (_cursor.moveToNext()) {
                final PostData _item;
                _item = new PostData();
                _item.username = _cursor.getString(_cursorIndexOfUsername);
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _item.caption = _cursor.getString(_cursorIndexOfCaption);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.filenames = _cursor.getString(_cursorIndexOfFilenames);
                _item.mediaType = _cursor.getString(_cursorIndexOfMediaType);
                _item.takenTime = _cursor.getString(_cursorIndexOfTakenTime);
                _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Same cleanup as findByCode, done whether mapping succeeds or throws.
            _cursor.close();
            _statement.release();
        }
    }
}
