package instagram.downloader.download.videos.photos;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.account.dao.PostDao;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's Room database with the tables `account` and `post`. Its implementation is
 * AppDatabase_Impl, which Room.databaseBuilder finds by name.
 */
public abstract class AppDatabase extends RoomDatabase {

    // One thread, so database work queued from anywhere runs in the order it was queued.
    public static final Executor diskIO = Executors.newSingleThreadExecutor();

    private static volatile AppDatabase instance;

    public abstract AccountDao accountDao();

    public abstract PostDao postDao();

    public static AppDatabase getDatabase(Context context) {
        // With volatile, the unlocked first check never sees a half-built instance; the second
        // check inside the lock keeps two threads from each building a database.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context outlives any Activity, so the single instance holds
                    // on to no screen that has closed.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
