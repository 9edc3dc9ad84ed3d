/*
 * Download callback that, on success, posts a task to the main thread which flags the post's media
 * as existing and publishes it to the live data. Failure does nothing.
 */
package instagram.downloader.download.videos.photos.cache;

import android.os.Handler;
import android.os.Looper;

import instagram.downloader.download.videos.photos.data.model.PostData;

class PostDataCallback implements MediaDownloadTask.DownloadCallback {

    final PostData postData;

    PostDataCallback(DownloadTask task,
        PostData postData) {
        this.postData = postData;
    }

    @Override
    public void onSuccess() {
        // Posting to the main looper lets the runnable call setValue, which must run on the main
        // thread.
        new Handler(Looper.getMainLooper())
            .post(new PostDataCallbackRunnable(this));
    }

    @Override
    public void onFailure() {

    }
}
