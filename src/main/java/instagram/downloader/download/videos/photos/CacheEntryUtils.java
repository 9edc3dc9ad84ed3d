package instagram.downloader.download.videos.photos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheEntryUtils {

    /**
     * Records an access to a media item.
     * This ensures the entry exists but DOES NOT change its position in the sorted list.
     */
    public static void recordAccess(Context context, MediaRef ref) {
        // Runs on the diskIO executor, so this returns before the row is written.
        AppDatabase.diskIO.execute(() -> {
            AccountDao dao = AppDatabase.getDatabase(context.getApplicationContext()).accountDao();

            // If the entry is already there, update its timestamp (LRU) but preserve position
            MediaRef existing = dao.findByCode(ref.username);
            // A new row starts hidden with order 0. An existing row keeps its order and
            // visibility, so a repeat access never reorders the list.
            if (existing == null) {
                // New entry at position 0, not yet downloaded
                dao.insert(new MediaRef(
                        ref.username,
                        ref.fullName,
                        ref.userId,
                        ref.exists,
                        System.currentTimeMillis() ,
                        0,
                        false
                ));
            } else {
                // Update LRU timestamp, keep position and download flag
                dao.update(new MediaRef(
                        ref.username,
                        ref.fullName,
                        ref.userId,
                        ref.exists,
                        System.currentTimeMillis(),
                        existing.order,
                        existing.isVisible
                ));
            }
        });
    }

    /**
     * Puts username at the top of the visible list and marks it visible. getAll() is read as
     * sorted by descending order, so index 0 is the top. With force the refreshed list is also
     * published. With async false the work runs on the calling thread before returning.
     */
    public static void prependEntry(Context context, String username, boolean force, boolean async) {
        Runnable work = () -> {
            AccountDao dao = AppDatabase.getDatabase(context.getApplicationContext()).accountDao();
            MediaRef existing = dao.findByCode(username);
            List<MediaRef> all = dao.getAll();

            long newPos=0;
            if (!all.isEmpty()) {
                // Already on top: keeping its order stops repeated calls from raising it again.
                if (all.get(0).username.equals(username)) {
                    newPos = all.get(0).order;
                } else {
                    // e.g. top at 3145728 gives 4194304.
                    newPos = all.get(0).order + 1024 * 1024; // New top spot (+1MB)
                }
            }

            if (existing == null) {
                dao.insert(new MediaRef(username, null, null, 0, System.currentTimeMillis(), newPos, true));
            } else {
                // Move to top + mark as visible
                existing.order = newPos;
                existing.updatedAt = System.currentTimeMillis();
                existing.isVisible = true;
                dao.update(existing);
            }

            // Update the Live UI after database is updated
            if (force) {
                // The cast needs dao.getAll() to return an ArrayList; anything else throws
                // ClassCastException.
                ArrayList<MediaRef> updatedAll =(ArrayList<MediaRef>) dao.getAll();
                // setValue must run on the main thread, so the list is posted there from whichever
                // thread ran the work.
                new Handler(Looper.getMainLooper()).post(() -> CacheLiveData.getEntries().setValue(updatedAll));
            }
        };

        if (async) {
            AppDatabase.diskIO.execute(work);
        } else {
            work.run();
        }
    }

    /**
     * Moves an existing downloaded entry up one slot, or inserts the entry
     * 1MB below the last listed one, then publishes the updated list.
     */
    public static void moveEntry(Context context, MediaRef ref, boolean async) {
        Runnable work = () -> {
            AccountDao dao = AppDatabase.getDatabase(context.getApplicationContext()).accountDao();
            MediaRef existing = dao.findByCode(ref.username);
            // listAll() may hold rows that getAll() leaves out; the last row of this list sets the
            // insert position below.
            ArrayList<MediaRef> all = (ArrayList<MediaRef>) dao.listAll();
            ArrayList<MediaRef> visibleEntries = (ArrayList<MediaRef>) dao.getAll();

            // Missing or not yet downloaded entries are inserted anew
            if (existing == null || ( existing != null && !existing.isVisible)) {

                long newPos = 0;
                // Place 1MB below the last listed entry
                if (!all.isEmpty()) {
                    MediaRef top = all.get(all.size() - 1);
                    // e.g. a last order of 0 gives -1048576, so orders can go negative.
                    newPos = top.order - 1024 * 1024;
                }

                dao.insert(new MediaRef(ref.username, ref.fullName, ref.userId, 1, System.currentTimeMillis(), newPos, true));
            } else {
                // Move existing entry up one slot
                int index = visibleEntries.indexOf(existing);

                // Index 0 is already the top and keeps its order.
                if (index != 0) {
                    if (index == 1) {
                        // Directly below the top: move above it
                        long nextPos = visibleEntries.get(index - 1).order;
                        existing.order = nextPos + 1024 * 1024; // Drift up
                    } else {
                        // Place it midway between the two entries above it
                        MediaRef prev = visibleEntries.get(index - 1); // The item directly above it
                        MediaRef targetNext = visibleEntries.get(index - 2);

                        // Calculate the exact midpoint
                        long newPos = (prev.order + targetNext.order) / 2;

                        // Integer division floors, so once the two orders differ by 1 or less the
                        // midpoint equals prev.order, e.g. (10 + 11) / 2 = 10.
                        if (newPos != prev.order) {
                            // Safely fits in the gap without breaking the descending sort!
                            existing.order = newPos;
                        } else {
                            // No gap left: re-spread all positions 1MB apart

                            int size = visibleEntries.size();

                            for (int i = 0; i < size; i++) {
                                // Top gets (size-1) * 1048576 and the bottom gets 0. The long
                                // factor avoids int overflow on long lists.
                                visibleEntries.get(i).order = (size - 1 - i) * 1024L * 1024;
                            }

                            // Save all re-spread rows
                            ArrayList<MediaRef> batch = new ArrayList<>(visibleEntries);
                            MediaFileUtils.saveInBatches(dao, batch);

                            // Midpoint between the two entries above it after re-spreading
                            int i = size - 1 - index;
                            // After re-spreading, prev holds (i+1) * 1048576 and the entry above
                            // it (i+2) * 1048576. e.g. size 5, index 3: i = 1, order 2621440.
                            long collapseValue = ((i + 1) * 1024L * 1024 + (i + 2) * 1024L * 1024) / 2;
                            existing.order = collapseValue;
                        }
                    }
                }

                existing.updatedAt = System.currentTimeMillis();
                existing.isVisible = true;
                existing.exists = 1;
                // Stored name and id are only replaced by non-null values.
                if (ref.fullName != null) existing.fullName = ref.fullName;
                if (ref.userId != null) existing.userId = ref.userId;
                // Written after the batch, so this value replaces the one the re-spread saved for
                // this row.
                dao.update(existing);
            }

            // Update UI after database modifications are finished
            ArrayList<MediaRef> updatedAll = (ArrayList<MediaRef>) dao.getAll();
            new Handler(Looper.getMainLooper()).post(() -> CacheLiveData.getEntries().setValue(updatedAll));
        };

        if (async) {
            AppDatabase.diskIO.execute(work);
        } else {
            work.run();
        }
    }

}
