/*
 * Converts timestamps to text in fixed GMT formats and stores the time reported by an HTTP
 * response's date header in SettingsStore. Each method builds its own SimpleDateFormat, so no
 * formatter instance is shared between threads.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;

public class DateUtils {

    public static void storeServerTime(Context context, Response response) {
        // store the time from the server's "date" header
        String serverTimeHeader = response.header("date");
        if (serverTimeHeader == null) {
            return;
        }
        // Locale.US makes English day and month names parse whatever the device locale is; text
        // that does not match leaves the stored network time unchanged.
        final SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        Date serverTime;
        try {
            serverTime = serverDateFormat.parse(serverTimeHeader);
            SettingsStore.setNetworkTime(context, serverTime.getTime());
        } catch (ParseException ignore) {
        }
    }

    public static String formatGmtTimestamp(long timestampMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date responseTime = new Date(timestampMillis);
        return dateFormat.format(responseTime);
    }

    /**
     * Takes whole seconds as text and multiplies by 1000 for Date; a non-numeric string makes
     * Long.valueOf throw NumberFormatException. Example: "86400" becomes 86,400,000 ms, one day
     * after the epoch, printed with the full month name.
     */
    public static String formatEpochSecondsDate(String timestampSeconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date responseTime = new Date(Long.valueOf(timestampSeconds) * 1000L);
        return dateFormat.format(responseTime);
    }

    public static long millisUntilCutoff() {
        // Calculate how long from now until 2069-12-31 00:00:00 GMT
        return 3155673600000L - System.currentTimeMillis();
    }

    public static String currentGmtTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }
}
