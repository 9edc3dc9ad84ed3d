/*
 * Builds the app's HTTP requests and clients. One lazily created OkHttpClient is shared; it has a
 * 20 MiB disk cache in the downloads cache directory, a 15 second connect timeout and no proxy.
 * Request builders start from createRequest, which sets the default cache control and one user
 * agent, then layer on a cookie, a referer, a different user agent or a tag. getClientWithProgress
 * derives a per-download client from the shared one, and classifyError maps failures to
 * DownloadError codes.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadError;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkClient {

    /**
     * Created on the first getClient call and then reused for the life of the process;
     * getSharedClient returns null until that first call.
     */
    private static OkHttpClient client;

    /**
     * The Cookie header is added only when a session cookie is stored; otherwise the request
     * matches createRequest.
     */
    public static Request authenticatedRequest(String url, Context context) {
        Request.Builder requestBuilder = createRequest(url, context)
            .newBuilder();
        String cookie = InstagramLinks.getSessionCookie(context);
        if (cookie != null) {
            requestBuilder.header("Cookie", cookie);
        }
        return requestBuilder.build();
    }

    public static Request createRequest(String url, Context context) {
        Request.Builder builder = new Request.Builder();
        builder.cacheControl(buildCacheControl());
        builder.header("User-Agent", SettingsStore.getUserAgent2(context));
        builder.url(url);
        return builder.build();
    }

    public static OkHttpClient getClient(Context context) {
        if (client == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two clients and two caches over the same directory.
            synchronized (NetworkClient.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.cache(createCache(context));
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.proxy(Proxy.NO_PROXY);
                    client = builder.build();
                }
            }
        }
        return client;
    }

    private static Cache createCache(Context context) {
        File directory = MediaFileUtils.getCacheDownloadsDir(context);
        return new Cache(directory, 20 * 1024 * 1024);
    }

    public static void cleanup(Context context) {
        try {
            // Clears every cached response. An IOException while evicting is ignored, so callers
            // get no signal that it failed.
            getClient(context).cache().evictAll();
        } catch (IOException e) {
        }
    }

    private static CacheControl buildCacheControl() {

        return new CacheControl.Builder()
            .build();
    }

    public static Request webRequest(String url, Context context) {
        Request.Builder builder = createRequest(url, context)
            .newBuilder();
        String userAgent = SettingsStore.getUserAgent1(context);
        // header() replaces the user agent set by createRequest, so web requests carry the first
        // user agent and not the second.
        builder.header("User-Agent", userAgent);
        String cookie = InstagramLinks.getSessionCookie(context);
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return builder.build();
    }

    public static OkHttpClient getClientWithProgress(Context context,
        MediaDownloadTask.ProgressListener listener) {

        // newBuilder keeps the shared client's cache, timeout and proxy. The interceptor added
        // here applies only to the returned client, not to the shared one.
        OkHttpClient.Builder builder = NetworkClient.getClient(context)
            .newBuilder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                Response.Builder responseBuilder = response.newBuilder();
                // The body is wrapped so that reading it reports progress to the listener; the
                // status and headers pass through unchanged.
                responseBuilder.body(new MediaDownloadTask.ProgressResponseBody(response.body(), listener));
                return responseBuilder.build();
            }
        });
        return builder.build();
    }

    public static OkHttpClient getSharedClient() {
        return client;
    }

    public static Request taggedRequest(String url, String tag, Context context) {
        // Built from scratch instead of via createRequest so the tag can be set; the tag lets the
        // caller find this request later.
        Request.Builder builder = new Request.Builder();
        builder.cacheControl(buildCacheControl());
        builder.header("User-Agent", SettingsStore.getUserAgent2(context));
        builder.header("Referer", context.getString(R.string.instagram_home_canonical_url));
        builder.url(url);
        builder.tag(tag);
        return builder.build();
    }

    public static Request refererRequest(String url, Context context) {
        Request.Builder builder = createRequest(url, context)
            .newBuilder();
        builder.header("Referer", context.getString(R.string.instagram_home_canonical_url));
        return builder.build();
    }

    public static int classifyError(IOException ioException) {

        // A timeout is checked before the other types so it gets its own code rather than the
        // generic network one.
        if (ioException instanceof SocketTimeoutException) {
            return DownloadError.codeTimeout;
        } else if (ioException instanceof ConnectException) {
            return DownloadError.codeConnectFailed;
        } else if (ioException instanceof IOException) {
            // The match ignores case. For example, "Canceled" and "Socket closed" both map to
            // cancelled, while a message that is null or matches neither word maps to the network
            // error code.
            if (ioException.getMessage() != null && (
                ioException.getMessage().toLowerCase(Locale.US).contains("cancel")
                || ioException.getMessage().toLowerCase(Locale.US).contains("close"))){
                return DownloadError.codeCancelled;
            }
            return DownloadError.codeNetworkError;
        }
        // Reached only when the argument is null, because every non-null value is an IOException.
        return -1;
    }
}
