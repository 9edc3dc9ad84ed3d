package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // The current orientation's width, so the value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Reads a dimension of the system's own resources; 0 when the system has none of that name.
     */
    private static int getSystemDimension(Context context, String name) {
        // These dimensions are looked up by name in the "android" package. getIdentifier gives 0
        // when the name is unknown, which is why 0 is checked below.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
