package instagram.downloader.download.videos.photos.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.CacheEntryUtils;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadError;
import instagram.downloader.download.videos.photos.data.model.DownloadLink;
import instagram.downloader.download.videos.photos.data.model.MediaFile;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.service.DownloadService;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads every photo and video of one post link. DownloadLink gives the address: the post's
 * JSON when logged in, its embed page when not; a story or highlight item comes from the
 * media-info address, logged in only. The owner, caption, time and media URLs read from
 * it make the PostData, and one MediaDownloadTask per item writes the files. The end is reported
 * by a notification either way; a failure also shows DownloadingActivity's failure screen. Call
 * start() once.
 */
public class DownloadTask {

    // The embed page hands the media JSON to this script call, which ends the script.
    private static final String EMBED_DATA_START = "window.__additionalDataLoaded('extra',";
    private static final String EMBED_DATA_END = ");</script>";

    private final String url;
    private final Context context;
    private final String source;
    private final boolean showProgress;
    private PostData postData;
    private String profilePicUrl;
    // Set when the post data has arrived, i.e. when the file downloads are requested.
    private long requestCompleteTime = -1;
    // Counted and set on the main thread only.
    private int finishedCount = 0;
    private DownloadError error;

    public DownloadTask(String url, Context context, String source, boolean showProgress) {
        this.url = url;
        this.context = context;
        this.source = source;
        this.showProgress = showProgress;
    }

    /**
     * When the context is neither the service nor a progress screen, this only launches one of
     * them and returns. The fetch itself happens in the start() call made there.
     */
    public void start() {
        // The in-situ setting chooses where the download runs: in DownloadService, or on
        // DownloadingActivity's progress screen. Each of them calls start() again as the context.
        if (!(context instanceof DownloadService)
                && !(context instanceof DownloadingActivity && ((DownloadingActivity) context).showsProgress())) {
            if (SettingsStore.isInSituDownload(context)) {
                // A service started this way must call startForeground soon after it starts.
                // ForegroundHelper's note says onStartCommand does that before starting the task.
                ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class).putExtra("url", url).putExtra("source", source));
            } else {
                startScreen(new Intent(context, DownloadingActivity.class).putExtra("url", url).putExtra("source", source));
            }
            return;
        }
        final DownloadLink link = DownloadLink.parse(url, context);
        // Story and highlight links leave embedUrl empty: logged in, their item is fetched by its
        // media id (a story link's segment after its owner); logged out, nothing gives their media,
        // so they fail.
        final String mediaId = link.type.equals(DownloadLink.storyPrefix) ? link.decodedUrl.split("/stories/")[1].split("/")[1]
                : link.type.equals(DownloadLink.highlightPrefix) ? InstagramLinks.extractStoryMediaId(link.decodedUrl) : null;
        // An empty embedUrl with no media id means neither address can be built. A media id
        // without a login cannot be fetched. Both fail before any request is sent.
        if (link.embedUrl.isEmpty() && (mediaId == null || !InstagramLinks.isLoggedIn(context))) {
            reportFailure(new DownloadError(DownloadError.typePost, DownloadError.codeThreeThousandThree, null, url));
            return;
        }
        // Only the embed address returns HTML. Any other non-empty embedUrl is read as the post's
        // JSON below.
        final boolean isEmbedPage = link.embedUrl.equals(InstagramLinks.appendEmbedSuffix(link.decodedUrl, context));

        // enqueue is asynchronous, and both callbacks below run on an OkHttp thread, not on the
        // main thread.
        NetworkClient.getClient(context)
                .newCall(link.embedUrl.isEmpty()
                        ? NetworkClient.authenticatedRequest(context.getString(R.string.media_info_url, mediaId), context)
                        : NetworkClient.webRequest(link.embedUrl, context))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportFailure(new DownloadError(DownloadError.typePost, NetworkClient.classifyError(e), e, e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (!response.isSuccessful()) {
                            // On this path the body is never read, so it is closed here to release
                            // the connection.
                            response.close();
                            // The same status mapping as for a media file.
                            reportFailure(new DownloadError(DownloadError.typePost, MediaDownloadTask.statusErrorCode(response.code()),
                                    null, String.valueOf(response.code())));
                            return;
                        }
                        try {
                            // string() reads the whole body and closes it. A read error arrives as
                            // IOException and is handled below.
                            String body = response.body().string();
                            if (link.embedUrl.isEmpty()) {
                                // A highlight item's id is stored as "<key>_<media id>".
                                postData = readStoryItem(new JSONObject(body).getJSONArray("items").getJSONObject(0), link.type,
                                        link.type.equals(DownloadLink.highlightPrefix)
                                                ? InstagramLinks.extractHighlightId(link.decodedUrl) + "_" + mediaId : mediaId);
                            } else {
                                JSONObject media = isEmbedPage
                                        ? readEmbedPage(body)
                                        : new JSONObject(body).getJSONObject("graphql").getJSONObject("shortcode_media");
                                postData = readPost(media, link.type);
                            }
                        } catch (IOException e) {
                            reportFailure(new DownloadError(DownloadError.typePost, NetworkClient.classifyError(e), e, e.getMessage()));
                            return;
                        } catch (JSONException e) {
                            // Not the expected shape, e.g. a login page in place of the post.
                            reportFailure(new DownloadError(DownloadError.typePost, DownloadError.codeThreeThousandTwo, e, e.getMessage()));
                            return;
                        }
                        // This is set before the post below, so downloadFiles and everything after
                        // it on the main thread see the value.
                        requestCompleteTime = System.currentTimeMillis();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                downloadFiles();
                            }
                        });
                    }
                });
    }

    private static JSONObject readEmbedPage(String html) throws JSONException {
        int start = html.indexOf(EMBED_DATA_START);
        // The end marker is searched for only from the start marker on. It stays -1 when there is
        // no start, so a stray end marker alone never yields a substring.
        int end = start == -1 ? -1 : html.indexOf(EMBED_DATA_END, start);
        if (end == -1) {
            throw new JSONException("no media data in the embed page");
        }
        // Example: for "...('extra',{...});</script>" the text parsed is just "{...}".
        return new JSONObject(html.substring(start + EMBED_DATA_START.length(), end)).getJSONObject("shortcode_media");
    }

    /**
     * A carousel (GraphSidecar) lists its items under edge_sidecar_to_children; a single photo or
     * video (GraphImage, GraphVideo) is its own only item.
     */
    private PostData readPost(JSONObject media, String type) throws JSONException {
        JSONObject owner = media.getJSONObject("owner");
        String username = owner.getString("username");
        JSONArray captions = media.getJSONObject("edge_media_to_caption").getJSONArray("edges");
        // A post with no caption gets an empty caption rather than a failure.
        String caption = captions.length() > 0
                ? captions.getJSONObject(0).getJSONObject("node").getString("text")
                : "";
        List<MediaFile> files = new ArrayList<>();
        // optString gives "" when __typename is missing, so such a post is read as a single item.
        if (media.optString("__typename").equals("GraphSidecar")) {
            JSONArray edges = media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
            for (int i = 0; i < edges.length(); i++) {
                files.add(readItem(edges.getJSONObject(i).getJSONObject("node")));
            }
        } else {
            files.add(readItem(media));
        }
        // Only a carousel with no children reaches this. It throws so it fails like any other
        // malformed answer.
        if (files.isEmpty()) {
            throw new JSONException("no media items");
        }
        // Null when the field is absent, and then reportSuccess skips the profile picture
        // download.
        profilePicUrl = owner.optString("profile_pic_url", null);
        // The fields follow the post table: owner, type, code, caption, media types and the time
        // taken in epoch seconds.
        return new PostData(
                username,
                type,
                media.getString("shortcode"),
                caption,
                files,
                InstagramLinks.buildMediaTypeCodes(files),
                String.valueOf(media.getLong("taken_at_timestamp")),
                url,
                false,
                new MediaRef(username, owner.optString("full_name"), owner.getString("id"), 1));
    }

    /**
     * A story or highlight item from the media-info answer: one photo or video, with its owner
     * and the time it was taken.
     */
    private PostData readStoryItem(JSONObject item, String type, String code) throws JSONException {
        JSONObject user = item.getJSONObject("user");
        String username = user.getString("username");
        List<MediaFile> files = new ArrayList<>();
        // Only the first video version or image candidate is used. An item that has video_versions
        // is taken as a video even if it also lists images.
        files.add(item.has("video_versions")
                ? new MediaFile(item.getJSONArray("video_versions").getJSONObject(0).getString("url"), "video/mp4")
                : new MediaFile(item.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url"), "image/jpeg"));
        profilePicUrl = user.optString("profile_pic_url", null);
        return new PostData(username, type, code, "", files, InstagramLinks.buildMediaTypeCodes(files),
                String.valueOf(item.getLong("taken_at")), url, false,
                new MediaRef(username, user.optString("full_name"), user.getString("pk"), 1));
    }

    private static MediaFile readItem(JSONObject node) throws JSONException {
        // optBoolean gives false when the field is missing, so such an item is read as a photo.
        boolean isVideo = node.optBoolean("is_video");
        return isVideo
                ? new MediaFile(node.getString("video_url"), "video/mp4")
                : new MediaFile(node.getString("display_url"), "image/jpeg");
    }

    /**
     * All file tasks start at once and may finish in any order. That is why completion is counted,
     * not tracked per item.
     */
    private void downloadFiles() {
        final List<MediaFile> files = postData.getFiles();
        for (int i = 0; i < files.size(); i++) {
            final MediaFile mediaFile = files.get(i);
            new MediaDownloadTask(context, postData, mediaFile, i, !showProgress, false, new MediaDownloadTask.DownloadListener() {
                @Override
                public void onSuccess() {
                    // Runs on the OkHttp thread: the finished ".tmp" file takes its final name.
                    File tmp = mediaFile.file;
                    // The last four characters are cut off, so the temporary name must end in
                    // ".tmp": "a.jpg.tmp" becomes "a.jpg".
                    File done = new File(tmp.getParent(), tmp.getName().substring(0, tmp.getName().length() - ".tmp".length()));
                    // An existing file with the final name is removed first so the rename does not
                    // collide with it.
                    done.delete();
                    // If the rename fails, the file keeps its ".tmp" name. That name is then
                    // scanned and recorded.
                    if (tmp.renameTo(done)) {
                        mediaFile.file = done;
                    }
                    MediaFileUtils.scanMediaFile(context, mediaFile.file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This is moved to the main thread, where onError already runs, so
                            // finishedCount is only touched from one thread.
                            onFileFinished();
                        }
                    });
                }

                @Override
                public void onProgress(int percent, int taskId) {
                }

                @Override
                public void onError(DownloadError downloadError) {
                    // Called on the main thread; the first error is the one reported.
                    if (error == null) {
                        error = downloadError;
                    }
                    onFileFinished();
                }
            }).start();
        }
    }

    private void onFileFinished() {
        finishedCount++;
        // The post always has at least one file, so the count reaches the list size exactly once.
        // Success or failure is reported only then.
        if (finishedCount < postData.getFiles().size()) {
            return;
        }
        if (error != null) {
            reportFailure(error);
        } else {
            reportSuccess();
        }
    }

    private void reportSuccess() {
        List<MediaFile> files = postData.getFiles();
        // The count is read and written back here on the main thread.
        SettingsStore.setDownloadCompleteCount(context, SettingsStore.getDownloadCompleteCount(context) + 1);

        // The final names are comma-joined in item order, e.g. "a.jpg,b.mp4".
        StringBuilder filenames = new StringBuilder();
        for (MediaFile mediaFile : files) {
            if (filenames.length() > 0) {
                filenames.append(",");
            }
            filenames.append(mediaFile.file.getName());
        }
        final PostData post = new PostData(postData.username, postData.type, postData.code, postData.caption,
                0, filenames.toString(), postData.mediaType, postData.takenTime, System.currentTimeMillis());
        // The insert runs on the disk executor, off the main thread this method runs on.
        AppDatabase.diskIO.execute(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getDatabase(context).postDao().insert(post);
            }
        });
        CacheEntryUtils.moveEntry(context, postData.mediaRef, true);
        if (profilePicUrl != null) {
            MediaDownloadTask.download(context, postData.username, profilePicUrl, new PostDataCallback(this, postData));
        }

        // The folder the files went to is registered, so the scan lists them.
        SettingsStore.getLocationId(context, SettingsStore.getDownloadLocation(context));
        MediaFileUtils.cleanupDownloadFolders(context);
        AppSettingsHelper.logDownload(FirebaseAnalytics.getInstance(context), source, postData.type, context);
        NotificationHelper.showDownloadNotification(context, InstagramLinks.describeMediaCounts(files), "@" + postData.username, postData);

        if (source.equals(context.getString(R.string.download_source_quick_repost))) {
            // A quick repost shares only the first file of the post.
            ShareHelper.shareToInstagram(files.get(0).file, postData.username, postData.caption, source, context, requestCompleteTime);
        }
        // The progress screen closes once its download has succeeded.
        if (context instanceof DownloadingActivity) {
            ((Activity) context).finish();
        }
        // This is called last, so the service's pending entry is removed only after everything
        // above has been started.
        finish();
    }

    private void reportFailure(final DownloadError downloadError) {
        // May be called from the OkHttp thread; the notification and the service run on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SettingsStore.setDownloadFailedCount(context, SettingsStore.getDownloadFailedCount(context) + 1);
                NotificationHelper.showRetryNotification(context, context.getString(R.string.info_download_failed),
                        "Error " + downloadError.code, source, url);
                if (context instanceof DownloadingActivity) {
                    // The progress screen turns into the failure screen.
                    ((DownloadingActivity) context).showFailure(downloadError.code);
                } else {
                    // Without an activity context, the failure screen opens as a new task (see
                    // startScreen).
                    startScreen(new Intent(context, DownloadingActivity.class).putExtra("url", url).putExtra("code", downloadError.code));
                }
                finish();
            }
        });
    }

    private void startScreen(Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity, such as the service,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void finish() {
        // DownloadService keys its pending downloads by the url it passed in.
        if (context instanceof DownloadService) {
            ((DownloadService) context).removePendingPath(url);
        }
    }
}
