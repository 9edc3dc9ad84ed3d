package instagram.downloader.download.videos.photos.cache;

import instagram.downloader.download.videos.photos.CacheLiveData;

class PostDataCallbackRunnable implements Runnable {

    final PostDataCallback callback;

    PostDataCallbackRunnable(PostDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The account is marked as existing before it is published, so observers receive it already
        // flagged. This runs on the main thread.
        callback.postData.mediaRef.exists = 1;
        CacheLiveData.getCurrent().setValue(callback.postData.mediaRef);
    }
}
