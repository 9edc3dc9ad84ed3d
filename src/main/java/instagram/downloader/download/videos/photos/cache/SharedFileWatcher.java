package instagram.downloader.download.videos.photos.cache;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A file watcher whose <code>FileObserver</code> is shared between all
 * instances watching the same file.
 */
public abstract class SharedFileWatcher {
    /**
     * Maps a watched file to the watchers watching it
     */
    private static final HashMap<File,Set<SharedFileWatcher>> watchersByFile = new HashMap<>();
    private final File file;
    private FileObserver observer;
    private final int mask;

    /**
     * Creates a new instance that watches for any filesystem event.
     */
    public SharedFileWatcher(String absolutePath) {
        this(absolutePath, FileObserver.ALL_EVENTS);
    }

    /**
     * Creates a new instance, specifying which events to watch for.
     * See FileObserver for valid values. Note that it is possible
     * for your implementation of onFileEvent to be passed other
     * events that do not match the mask.
     * @param absolutePath The target to watch
     * @param mask A mask of events
     */
    public SharedFileWatcher(String absolutePath, int mask) {
        this.file = new File(absolutePath);
        this.mask = mask;
    }

    @Override
    protected void finalize() {
        // Stops watching when the instance is collected, so the shared set does not keep
        // dispatching to it.
        stopWatching();
    }

    /**
     * Override this in your own implementation
     * @param event A FileObserver event (FileObserver#onEvent)
     * @param path The file with the reported event
     */
    public abstract void onFileEvent(int event, String path);

    /**
     * Calling this starts the file observer.
     * Creates the shared observer for this file if none exists yet.
     */
    public void startWatching() {
        // One lock guards the map, every watcher set and each observer field, which keeps creating
        // and stopping a shared observer atomic.
        synchronized (watchersByFile) {
            if (!watchersByFile.containsKey(file)) {
                watchersByFile.put(this.file, new HashSet<SharedFileWatcher>());
            }
            final Set<SharedFileWatcher> watchers = watchersByFile.get(this.file);

            FileObserver newObserver;
            // A later watcher of the same file reuses the first watcher's observer instead of
            // opening a second one.
            if (watchers.size() > 0) {
                newObserver = watchers.iterator().next().observer;
            }else {
                newObserver = new FileObserver(this.file.getPath()) {
                    @Override
                    public void onEvent(int event, String path) {
                        // The set is read at each event, so watchers added or removed later are
                        // included without making a new observer. A copy taken under the lock is
                        // walked, so watchers may start or stop, even from onFileEvent, meanwhile.
                        final Set<SharedFileWatcher> current;
                        synchronized (watchersByFile) {
                            current = new HashSet<>(watchers);
                        }
                        for (SharedFileWatcher watcher: current) {
                            // Each watcher gets only the events matching its own mask, even though
                            // the shared observer listens to all events.
                            if ((watcher.mask & event) != 0) {
                                watcher.onFileEvent(event, path);
                            }
                        }
                    }
                };
            }

            observer = newObserver;
            observer.startWatching();
            watchers.add(this);
        }
    }

    /**
     * After calling this, you will not receive any more file observations.
     * This stops the shared observer when no watcher of the file is left.
     */
    public void stopWatching(){
        synchronized (watchersByFile) {
            final Set<SharedFileWatcher> watchers = watchersByFile.get(file);
            // A watcher that never started, or was already stopped, has a null observer, so
            // calling this twice does nothing.
            if (watchers == null || observer == null) {
                return;
            }

            watchers.remove(this);

            // The shared observer stops only when its last watcher leaves; the empty set stays in
            // the map and is reused by the next start.
            if (watchers.size() == 0) {
                observer.stopWatching();
            }
            observer = null;
        }
    }
}
