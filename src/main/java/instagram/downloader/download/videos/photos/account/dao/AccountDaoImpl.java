/*
 * Stores account rows, held in memory as MediaRef objects, in the SQLite table `account` through
 * Room. The constructor builds three statement adapters: insert-or-replace, delete by username and
 * update by username. Each write method runs its adapter inside its own transaction, so a batch
 * either commits whole or rolls back. The read methods run a fixed SELECT and map each cursor row
 * back onto a new MediaRef column by column. They always close the cursor and release the pooled
 * query in a finally block.
 */
package instagram.downloader.download.videos.photos.account.dao;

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

import instagram.downloader.download.videos.photos.data.model.MediaRef;

public final class AccountDaoImpl implements AccountDao {
    /**
     * The database that every statement and query runs against, and whose transaction calls
     * bracket each write.
     */
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<MediaRef> __deletionAdapterOfMediaRef;
    private final EntityInsertionAdapter<MediaRef> __insertionAdapterOfMediaRef;
    private final EntityDeletionOrUpdateAdapter<MediaRef> __updateAdapterOfMediaRef;

    /**
     * Builds the three write adapters once. Each adapter takes its SQL from createQuery and fills
     * the placeholders with bind for every entity passed to it.
     */
    public AccountDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfMediaRef = new EntityInsertionAdapter<MediaRef>(database) {
            @Override
            public String createQuery() {
                // Because of OR REPLACE, a row that clashes with a uniqueness constraint is
                // dropped and the new values are written, instead of the insert failing.
                return "INSERT OR REPLACE INTO `account` (`username`,`fullname`,`igid`,`exists`,`updated_at`,`order`,`visible`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MediaRef mediaRef) {
                // The fields map to columns by position: username, fullName to fullname, userId
                // to igid, exists, updatedAt to updated_at, order, and isVisible to visible.
                if (mediaRef.username == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, mediaRef.username);
                }
                if (mediaRef.fullName == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, mediaRef.fullName);
                }
                if (mediaRef.userId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, mediaRef.userId);
                }
                // exists, updatedAt and order are bound as SQLite integers. isVisible is stored as
                // 1 or 0, which the visible = 1 filter in getAll relies on.
                statement.bindLong(4, mediaRef.exists);
                statement.bindLong(5, mediaRef.updatedAt);
                statement.bindLong(6, mediaRef.order);
                statement.bindLong(7, mediaRef.isVisible ? 1 : 0);
            }
        };
        this.__deletionAdapterOfMediaRef = new EntityDeletionOrUpdateAdapter<MediaRef>(database) {
            @Override
            public String createQuery() {
                // Only username is matched, so the other fields of the passed object do not affect
                // which row is removed. A null username matches no row, since a comparison with
                // NULL is never true in SQL.
                return "DELETE FROM `account` WHERE `username` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MediaRef mediaRef) {
                if (mediaRef.username == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, mediaRef.username);
                }
            }
        };
        this.__updateAdapterOfMediaRef = new EntityDeletionOrUpdateAdapter<MediaRef>(database) {
            @Override
            public String createQuery() {
                // With OR ABORT, a constraint failure stops the statement with an error. The
                // enclosing transaction in update then ends without being marked successful, so
                // earlier updates in the same batch roll back.
                return "UPDATE OR ABORT `account` SET `username` = ?,`fullname` = ?,`igid` = ?,`exists` = ?,`updated_at` = ?,`order` = ?,`visible` = ? WHERE `username` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MediaRef mediaRef) {
                if (mediaRef.username == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, mediaRef.username);
                }
                if (mediaRef.fullName == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, mediaRef.fullName);
                }
                if (mediaRef.userId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, mediaRef.userId);
                }
                statement.bindLong(4, mediaRef.exists);
                statement.bindLong(5, mediaRef.updatedAt);
                statement.bindLong(6, mediaRef.order);
                statement.bindLong(7, mediaRef.isVisible ? 1 : 0);
                // Slot 8 is the WHERE key. Because it binds the same username as slot 1, an
                // update can only rewrite the row already keyed by that username and cannot rename
                // it.
                if (mediaRef.username == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, mediaRef.username);
                }
            }
        };
    }

    @Override
    public void insert(MediaRef... mediaRef) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Each element is bound and executed in turn. If one throws, setTransactionSuccessful
            // is skipped and endTransaction in the finally block rolls back every row of this
            // call. An empty array opens and commits an empty transaction.
            this.__insertionAdapterOfMediaRef.insert(mediaRef);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(MediaRef mediaRef) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Removes the row keyed by this username. If no row matches, nothing changes and no
            // error is raised.
            this.__deletionAdapterOfMediaRef.handle(mediaRef);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(MediaRef... mediaRef) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Runs the update once per element. An element whose username has no row changes
            // nothing and raises no error.
            this.__updateAdapterOfMediaRef.handleMultiple(mediaRef);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<MediaRef> listAll() {
        // DESC puts the largest order first: rows with order 3, 7 and 5 come back as 7, 5, 3. The
        // 0 is the number of bind arguments.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM account ORDER BY `order` DESC", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Columns are looked up by name, so a table missing any of these columns throws here
            // rather than reading the wrong data.
            int usernameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int fullnameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fullname");
            int igidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "igid");
            int existsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "exists");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
            int visibleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "visible");
            // The list is presized to the row count. An empty table gives an empty list, never
            // null.
            ArrayList result = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                MediaRef mediaRef = new MediaRef();
                mediaRef.username = cursor.getString(usernameIndex);
                mediaRef.fullName = cursor.getString(fullnameIndex);
                mediaRef.userId = cursor.getString(igidIndex);
                mediaRef.exists = cursor.getInt(existsIndex);
                mediaRef.updatedAt = cursor.getLong(updatedAtIndex);
                mediaRef.order = cursor.getLong(orderIndex);
                // Any nonzero stored value reads as visible, not only 1.
                mediaRef.isVisible = cursor.getInt(visibleIndex) != 0;
                result.add(mediaRef);
            }
            return result;
        } finally {
            // Closing the cursor and releasing the query run even if mapping throws. release hands
            // the query object back to Room's shared pool, so it must not be used afterwards.
            cursor.close();
            query.release();
        }
    }

    // Writes the given accounts through the insert statement: a new username is added, and a
    // stored one is replaced by the given values.
    @Override
    public void insertAll(List<MediaRef> mediaRefs) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Uses the list overload of the same insertion adapter, with the same all-or-nothing
            // rollback as insert.
            this.__insertionAdapterOfMediaRef.insert(mediaRefs);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<MediaRef> getAll() {
        // Same as listAll, but keeps only rows whose visible column is exactly 1, meaning accounts
        // saved with isVisible true.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM account WHERE visible = 1 ORDER BY `order` DESC", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int usernameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int fullnameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fullname");
            int igidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "igid");
            int existsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "exists");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
            int visibleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "visible");
            ArrayList result = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                MediaRef mediaRef = new MediaRef();
                mediaRef.username = cursor.getString(usernameIndex);
                mediaRef.fullName = cursor.getString(fullnameIndex);
                mediaRef.userId = cursor.getString(igidIndex);
                mediaRef.exists = cursor.getInt(existsIndex);
                mediaRef.updatedAt = cursor.getLong(updatedAtIndex);
                mediaRef.order = cursor.getLong(orderIndex);
                mediaRef.isVisible = cursor.getInt(visibleIndex) != 0;
                result.add(mediaRef);
            }
            return result;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public MediaRef findByCode(String code) {
        // Despite the parameter name, the lookup is by username. LIMIT 1 keeps only the first
        // matching row.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM account WHERE username = ? LIMIT 1", 1);
        // A null code binds NULL, and username = NULL matches no row, so the method then returns
        // null.
        if (code == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, code);
        }
        this.__db.assertNotSuspendingTransaction();
        MediaRef mediaRef = null;
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int usernameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int fullnameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fullname");
            int igidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "igid");
            int existsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "exists");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "order");
            int visibleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "visible");
            // moveToFirst is false on an empty result, which leaves mediaRef null as the not-found
            // value.
            if (cursor.moveToFirst()) {
                mediaRef = new MediaRef();
                mediaRef.username = cursor.getString(usernameIndex);
                mediaRef.fullName = cursor.getString(fullnameIndex);
                mediaRef.userId = cursor.getString(igidIndex);
                mediaRef.exists = cursor.getInt(existsIndex);
                mediaRef.updatedAt = cursor.getLong(updatedAtIndex);
                mediaRef.order = cursor.getLong(orderIndex);
                mediaRef.isVisible = cursor.getInt(visibleIndex) != 0;
            }
            return mediaRef;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
