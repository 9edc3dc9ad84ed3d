/*
 * Builds the SQLite open helper for the account and post tables and supplies the two DAOs. On
 * first open it creates both tables and stores the schema identity hash in room_master_table. The
 * same hash is handed to RoomOpenHelper, which compares it with the stored one when the database
 * opens. onValidateSchema compares each live table with its expected columns. The invalidation
 * tracker watches both tables, clearAllTables empties them in one transaction, and each DAO is
 * created lazily, once per database instance, under the instance's lock.
 */
package instagram.downloader.download.videos.photos;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.account.dao.AccountDaoImpl;
import instagram.downloader.download.videos.photos.account.dao.PostDao;
import instagram.downloader.download.videos.photos.account.dao.PostDaoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase, in the shape room-compiler 2.4.2 generates it. The tables
 * match the SQL and the bind calls of AccountDaoImpl (`account`, entity data.model.MediaRef) and
 * PostDaoImpl (`post`, entity data.model.PostData); a change to either side must change both.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Set on the first accountDao() call; volatile, so a thread that reads it without the lock
    // sees the finished object.
    private volatile AccountDao _accountDao;

    private volatile PostDao _postDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) is schema version 1; the hash passed after this delegate must equal the one
        // createAllTables writes, or the stored and expected hashes differ on open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // `exists` and `order` are SQL keywords, so every column name is back-quoted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `account` (`username` TEXT NOT NULL, `fullname` TEXT, `igid` TEXT, `exists` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `order` INTEGER NOT NULL, `visible` INTEGER NOT NULL, PRIMARY KEY(`username`))");
                // code is the only primary key, so each post code has at most one row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `post` (`username` TEXT, `type` TEXT, `code` TEXT NOT NULL, `caption` TEXT, `position` INTEGER NOT NULL, `filenames` TEXT, `media_type` TEXT, `taken_time` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`code`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps a single row holding the identity hash
                // that later opens are checked against.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c4279198b2187ff4ebca5bfc17c5a057')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped; room_master_table stays, and each
                // registered callback is then told of the destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `account`");
                _db.execSQL("DROP TABLE IF EXISTS `post`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Each registered callback, in list order, is told the database was created; with
                // no callback list, nothing runs.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is stored and change tracking set up on it before any callback
                // runs, so a callback that queries already sees a tracked database.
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
                // Drops FTS content-sync triggers before a migration; this schema declares no FTS
                // table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected shape of account, matching its CREATE statement: Column(name, type,
                // notNull, primary-key position, default). For example, username is TEXT, not
                // null, key position 1; fullname is TEXT, nullable, position 0 meaning not part of
                // the key.
                final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(7);
                _columnsAccount.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("fullname", new TableInfo.Column("fullname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("igid", new TableInfo.Column("igid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("exists", new TableInfo.Column("exists", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAccount.put("visible", new TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAccount = new TableInfo("account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
                // TableInfo.read reads the live table's columns, foreign keys and indices; equals
                // compares all three, so a renamed, retyped, added or removed column makes them
                // differ.
                final TableInfo _existingAccount = TableInfo.read(_db, "account");
                // A mismatch returns at once, so post is not checked; the message names the entity
                // class and prints the expected and found shapes.
                if (! _infoAccount.equals(_existingAccount)) {
                    return new RoomOpenHelper.ValidationResult(false, "account(instagram.downloader.download.videos.photos.data.model.MediaRef).\n"
                            + " Expected:\n" + _infoAccount + "\n"
                            + " Found:\n" + _existingAccount);
                }
                // Unlike in account, username here may be null; code is the key at position 1.
                final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(9);
                _columnsPost.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("caption", new TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("filenames", new TableInfo.Column("filenames", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("taken_time", new TableInfo.Column("taken_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPost = new TableInfo("post", _columnsPost, _foreignKeysPost, _indicesPost);
                final TableInfo _existingPost = TableInfo.read(_db, "post");
                if (! _infoPost.equals(_existingPost)) {
                    return new RoomOpenHelper.ValidationResult(false, "post(instagram.downloader.download.videos.photos.data.model.PostData).\n"
                            + " Expected:\n" + _infoPost + "\n"
                            + " Found:\n" + _existingPost);
                }
                // Both tables matched their expected shapes.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c4279198b2187ff4ebca5bfc17c5a057");
        // The file name is the one given to the builder, and the callback above receives the
        // helper's create, open and upgrade events.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No FTS shadow tables and no views exist, so both maps are empty and only account and
        // post are observed for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "account", "post");
    }

    @Override
    public void clearAllTables() {
        // Unless the builder allowed main-thread queries, this throws on the main thread, since
        // the deletes and VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction: if the second throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back the first as well.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `account`");
            _db.execSQL("DELETE FROM `post`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // In finally, so it runs even after a failed delete: a full WAL checkpoint writes the
            // log into the main file before VACUUM rebuilds it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open, as when this call is nested in another one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // Neither DAO uses a type converter.
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(AccountDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(PostDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public AccountDao accountDao() {
        // The unlocked read returns an existing DAO without locking; the locked recheck keeps two
        // threads that both saw null from each creating one.
        if (_accountDao != null) {
            return _accountDao;
        } else {
            synchronized (this) {
                if (_accountDao == null) {
                    _accountDao = new AccountDaoImpl(this);
                }
                return _accountDao;
            }
        }
    }

    @Override
    public PostDao postDao() {
        if (_postDao != null) {
            return _postDao;
        } else {
            synchronized (this) {
                if (_postDao == null) {
                    // Same double-checked creation as accountDao(): one PostDaoImpl per database
                    // instance.
                    _postDao = new PostDaoImpl(this);
                }
                return _postDao;
            }
        }
    }
}
