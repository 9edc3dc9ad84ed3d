/*
 * Small view helpers: typeface propagation through a view tree, margins sized to system bars, and
 * system UI flag sets for edge-to-edge and immersive layouts.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import instagram.downloader.download.videos.photos.R;

public class ViewUtils {

    /**
     * Walks the tree depth-first and sets the typeface on each TextView leaf, Buttons included as
     * TextView subclasses; other leaf views are left as they are.
     */
    public static void applyTypeface(View v, Typeface tf) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) v);
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                applyTypeface(child, tf);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(tf);
        }
    }

    public static Typeface loadBoldTypeface(Context context) {
        // Builds a new Typeface from the asset path held in a string resource on each call.
        return Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
    }

    public static void setToolbarTopMargin(Context context, Toolbar toolbar) {
        // The view's layout params must be MarginLayoutParams, which depends on its parent; any
        // other type fails the cast.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        params.topMargin = DisplayUtils.getStatusBarHeight(context);
        toolbar.setLayoutParams(params);
    }

    public static void applyBottomMargin(Context context, View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = DisplayUtils.getNavigationBarHeight(context);
        view.setLayoutParams(params);
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so this and setImmersiveFlags override
     * each other rather than combine. These flags let content draw behind the status and
     * navigation bars while the bars stay visible.
     */
    public static void setStableFlags(View view) {
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        view.setSystemUiVisibility(flag);
    }

    /**
     * Also hides both bars; with the sticky flag a swipe shows them briefly before they hide
     * again.
     */
    public static void setImmersiveFlags(View view) {

        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        view.setSystemUiVisibility(flag);
    }

}
