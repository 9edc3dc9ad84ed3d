/*
 * Downloads one media file of a post over OkHttp into a ".tmp" file, either in the external cache
 * or in the configured download folder, and reports progress and the outcome to a
 * DownloadListener. The constructor builds the client with progressListener, the tagged request,
 * the call and the target file. start() then enqueues the call. A successful response is streamed
 * to disk by writeResponse, which sets status to 1. An HTTP failure or an IOException goes to
 * reportError, which sets status to 2, deletes the partial file and posts the error to the main
 * thread. ProgressResponseBody reports every read to a ProgressListener. A separate static
 * download fetches a profile picture once into its own folder.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import instagram.downloader.download.videos.photos.data.model.DownloadError;
import instagram.downloader.download.videos.photos.data.model.MediaFile;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;
import instagram.downloader.download.videos.photos.widget.DownloadNotifier;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class MediaDownloadTask {

    private boolean silent = false;
    /**
     * Starts at 0, so the first progress report always passes the 200 ms throttle.
     */
    private long lastProgressTime;
    private Context context;
    private MediaFile mediaFile;
    private DownloadNotifier notifier;
    private int id;
    /**
     * Stays -1 until the task ends: it becomes 1 after the file is written and 2 after any error.
     */
    public int status = -1;
    private OkHttpClient client;
    /**
     * The call is created once in the constructor, and an OkHttp call can run only once, so
     * start() may be called at most once per task.
     */
    public Call call;
    private Request request;
    private DownloadListener callback;
    private String url;
    private File file;

    /**
     * Receives running byte counts while the body is read and turns them into whole percentages
     * for the notifier, the activity handler and the listener.
     */
    final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(long bytesRead, long contentLength, boolean done) {

            // Unknown lengths (-1) give no percentage, and the final end-of-stream read is not
            // reported here. Completion reaches the listener through onSuccess instead.
            if (done || contentLength == -1) {
                return;
            }

            // The multiplication is done before the division in long arithmetic so precision is
            // kept. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
            long percent = bytesRead * 100 / contentLength;

            // A silent task sends no progress anywhere, not even to the callback.
            if (silent) {
                return;
            }
            int progress = (int) percent;
            // Updates are throttled to one every 200 ms, except for completion
            if (System.currentTimeMillis() - lastProgressTime > 200 || progress == 100) {
                notifier.updateProgress(progress, file);
                lastProgressTime = System.currentTimeMillis();

                // The activity is messaged only when the context is a DownloadingActivity. Its
                // handler receives the percent, the task id and the target path.
                if (context instanceof DownloadingActivity) {
                    Message msg = Message.obtain();
                    msg.what = 11;
                    msg.arg1 = progress;
                    msg.arg2 = id;
                    msg.obj = file.getPath();
                    ((DownloadingActivity) context).handler.sendMessage(msg);
                }

                // The task id comes with each percent, so one listener can follow several tasks.
                callback.onProgress(progress, id);
            }
        }
    };

    /**
     * Maps an HTTP status to an error code. For example, 404 gives codeNotFound, 429 gives
     * codeTooManyRequests, 503 gives codeServerError and 403 gives codeHttpError.
     */
    static int statusErrorCode(int status) {
        return status == 404
                ? DownloadError.codeNotFound :
                status == 429
                        ? DownloadError.codeTooManyRequests :
                        status >= 500
                                ? DownloadError.codeServerError :
                                DownloadError.codeHttpError;
    }

    public MediaDownloadTask(
            Context context,
            PostData postData,
            MediaFile mediaFile,
            int index,
            boolean silent,
            boolean isTemp,
            DownloadListener callback
    ) {
        this.context = context;
        this.url = mediaFile.getPath();
        String mimeType = mediaFile.mimeType;
        // The id is the low 32 bits of System.nanoTime(), so it may be negative. It is used as the
        // notification id, the request tag and the media file's position.
        this.id = (int) System.nanoTime();
        this.notifier = new DownloadNotifier(context, this.id);
        // Only responses from this client feed progressListener.
        this.client = NetworkClient.getClientWithProgress(context, progressListener);

        this.request = NetworkClient.taggedRequest(
                this.url,
                String.valueOf(this.id),
                context
        );

        this.call = this.client.newCall(this.request);
        this.mediaFile = mediaFile;
        this.silent = silent;
        this.callback = callback;

        // Stores the same id that onProgress later reports as taskId.
        this.mediaFile.setPosition(id);

        String ext = mediaFile.isVideo ? "mp4" : "jpg";
        // Fields are joined with "~"; for username 7, type "a", code "b", index 0 and a video
        // this gives "7~a~b~1.mp4".
        String fileName =
                postData.username + "~" +
                postData.type + "~" +
                postData.code + "~" + (index + 1) + "." + ext;
        if (isTemp) {
            this.file = new File(context.getExternalCacheDir().getPath(), tempName(fileName));
        } else {
            this.file = new File(SettingsStore.getDownloadLocation(context), tempName(fileName));
        }
        // reportError deletes the partial file through this field.
        this.mediaFile.file = this.file;
    }

    private void writeResponse(Response response) {
        // Runs on OkHttp's callback thread, not the main thread.
        ResponseBody body = response.body();

        try {
            // The response is streamed straight to disk; the file and the body are closed either
            // way, and on an IOException the partial file is deleted in reportError.
            try (body; BufferedSink sink = Okio.buffer(Okio.sink(this.file))) {
                sink.writeAll(body.source());
            }
            if (!silent) {
                notifier.cancel();
            }

            // status is set before onSuccess, so the listener already sees 1. onSuccess runs on
            // the OkHttp thread, unlike onError.
            status = 1;
            callback.onSuccess();

        } catch (IOException e) {
            reportError(
                    NetworkClient.classifyError(e),
                    e,
                    e.getMessage()
            );
        }
    }

    private void reportError(final int code, final Exception exception, final String message) {
        // The status change and the file deletion happen at once on the calling thread, while the
        // listener is told later on the main looper.
        this.status = 2;
        if (this.mediaFile.file != null) {
            this.mediaFile.file.delete();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!silent) {
                    notifier.cancel();
                }
                DownloadError downloadError = new DownloadError(
                        DownloadError.typeFile,
                        code,
                        exception,
                        message
                );
                callback.onError(downloadError);
            }
        });


        // Only network, server and generic HTTP errors are recorded; 404, 429 and other codes are
        // not.
        if (code == DownloadError.codeNetworkError
                || code == DownloadError.codeServerError
                || code == DownloadError.codeHttpError
        ) {

            if (exception != null) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } else {
                // HTTP failures carry no exception, so a Throwable is built from the status text,
                // for example "status code: 500".
                FirebaseCrashlytics.getInstance().recordException(new Throwable("status code: " + message));
            }
        }
    }

    /**
     * Fetches a file by name into the profile pictures folder and reports through a
     * DownloadCallback with no progress or notification.
     */
    public static void download(Context context, String fileName, String url, DownloadCallback callback) {
        File root = MediaFileUtils.getProfilePicsDir(context);
        if (!root.exists()) {
            // mkdir creates only the last directory level and its result is not checked.
            root.mkdir();
        }

        final File file = new File(root, fileName);
        // An existing file counts as already downloaded; a write that was cut short deletes it.
        if (file.exists()) {
            callback.onSuccess();
            return;
        }

        OkHttpClient client = NetworkClient.getClient(context);
        Request request = NetworkClient.createRequest(url, context);
        // Runs asynchronously, so the callback fires on an OkHttp thread after this method
        // returns.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {

                    try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(body.source());
                    } catch (IOException e) {
                        file.delete();
                        callback.onFailure();
                        return;
                    }
                    callback.onSuccess();
                } else {
                    // The unread body is closed so the connection is released.
                    response.close();
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }
        });
    }

    private void enqueue() {
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    writeResponse(response);
                } else {
                    response.close();
                    // The status code is passed as the message text, which reportError uses in its
                    // Crashlytics record.
                    reportError(statusErrorCode(response.code()), null, String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                reportError(
                        NetworkClient.classifyError(e),
                        e,
                        e.getMessage()
                );
            }
        });
    }

    /**
     * Slashes and the platform separator are replaced so type or code text cannot create
     * subdirectories.
     */
    private String tempName(String fileName) {
        // For example, "7~a/b~1.mp4" becomes "7~a_b~1.mp4.tmp". Where the separator is '/', the
        // second replace changes nothing.
        return fileName
                .replace('/', '_')
                .replace(File.separatorChar, '_') + ".tmp";
    }

    /**
     * Returns at once, and the results arrive through the DownloadListener.
     */
    public void start() {
        enqueue();
    }

    interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }


    public interface DownloadListener {
        void onSuccess();

        void onProgress(int percent, int taskId);

        void onError(DownloadError error);
    }

    interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps a response body so that reading it reports progress, while content type and length
     * pass through unchanged.
     */
    public static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The buffered source is built once, so repeated source() calls share one buffer and
            // one running byte count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        // Wraps the source so that every read reports the running byte count
        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // An end-of-stream read (-1) adds nothing to the total. That same read is
                    // flagged as done.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.onProgress(
                            totalBytesRead,
                            responseBody.contentLength(),
                            bytesRead == -1
                    );
                    return bytesRead;
                }
            };
        }
    }
}
