/*
 * Fills a native ad layout from a UnifiedNativeAd and computes an adaptive banner size from the
 * screen width. bindNativeAd looks up views by fixed ids, writes the ad's text, rating and icon
 * into them, registers them as asset views of the UnifiedNativeAdView, and calls setNativeAd last,
 * after the asset views are in place. isStoreAd decides whether the second text line shows the
 * store or the advertiser.
 */
package instagram.downloader.download.videos.photos.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import instagram.downloader.download.videos.photos.R;

public class NativeAdBinder {

    /**
     * Every looked-up view except body is used without a null check, so the layout must contain
     * them all; body is optional and is registered only when present.
     */
    public static void bindNativeAd(UnifiedNativeAdView ads, UnifiedNativeAd unifiedNativeAd) {

        TextView primary = ads.findViewById(R.id.primary);
        TextView secondary = ads.findViewById(R.id.secondary);
        TextView body = ads.findViewById(R.id.body);
        RatingBar ratingBar = ads.findViewById(R.id.rating_bar);
        // The bar only displays the ad's rating; disabling it stops the user from changing it.
        ratingBar.setEnabled(false);
        Button cta = ads.findViewById(R.id.cta);
        ImageView icon = ads.findViewById(R.id.icon);
        final MediaView media = ads.findViewById(R.id.media_view);
        // When the SDK puts an ImageView into the media view, adjustViewBounds makes it keep the
        // image's aspect ratio as its size changes.
        media.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        String store = unifiedNativeAd.getStore();
        String advertiser = unifiedNativeAd.getAdvertiser();
        String primaryText = unifiedNativeAd.getHeadline();
        String bodyText = unifiedNativeAd.getBody();
        String secondaryText = "";
        String ctaText = unifiedNativeAd.getCallToAction();
        Double starRating = unifiedNativeAd.getStarRating();
        NativeAd.Image iconImage = unifiedNativeAd.getIcon();

        // Assign materials to the corresponding Views.
        ads.setCallToActionView(cta);
        ads.setHeadlineView(primary);
        ads.setMediaView(media);

        secondary.setVisibility(View.VISIBLE);
        // With neither store nor advertiser available, secondaryText stays empty and no store or
        // advertiser view is registered.
        if (NativeAdBinder.isStoreAd(unifiedNativeAd)) {
            ads.setStoreView(secondary);
            secondaryText = store;

        } else if (!TextUtils.isEmpty(advertiser)) {
            ads.setAdvertiserView(secondary);
            secondaryText = advertiser;
        }

        primary.setText(primaryText);
        cta.setText(ctaText);

        // Only display the rating bar if the ad contains valid data.
        if (starRating != null && starRating > 0) {
            secondary.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            ratingBar.setRating(starRating.floatValue());
            ads.setStarRatingView(ratingBar);
        } else {
            secondary.setText(secondaryText);
            secondary.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        if (iconImage != null) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(iconImage.getDrawable());
        } else {
            icon.setVisibility(View.GONE);
        }

        if (body != null) {
            body.setText(bodyText);
            ads.setBodyView(body);
        }

        // Assign the NativeAd to finish off native ad view.
        ads.setNativeAd(unifiedNativeAd);
    }

    /**
     * True only for a non-empty store with an empty advertiser; when both are set the advertiser
     * is shown instead.
     */
    private static boolean isStoreAd(UnifiedNativeAd unifiedNativeAd) {
        String store = unifiedNativeAd.getStore();
        String advertiser = unifiedNativeAd.getAdvertiser();
        return (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser));
    }

    public static AdSize getAdSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        // Converts pixels to density-independent width, truncated: 1080 px at density 2.75 gives
        // 392 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);

    }

}
