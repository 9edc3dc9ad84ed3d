/*
 * Answers whether the device has a usable connection by asking the system connectivity service for
 * its current default network.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
