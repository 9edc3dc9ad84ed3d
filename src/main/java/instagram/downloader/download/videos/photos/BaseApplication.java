package instagram.downloader.download.videos.photos;

import android.app.Application;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.FirebaseApp;

/**
 * The application class. It starts Firebase and holds the one banner ad that is loaded ahead of
 * time (TutorialsActivity, MainActivity) and shown later on the home screen (HomeFragment).
 */
public class BaseApplication extends Application {

    private AdView bannerAdView;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    /**
     * Replaces the held banner with a new one of the given size and starts loading it. The
     * premium check is the caller's.
     */
    public void loadBannerAd(AdSize adSize) {
        // A new call drops the reference to the earlier banner but leaves that banner in whatever
        // container it was added to.
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Moves the held banner into the container, taking it out of the screen it was shown on
     * before. Does nothing when no banner was loaded.
     */
    public void attachBannerAd(ViewGroup container) {
        if (bannerAdView == null) {
            return;
        }
        // A view can have only one parent, so addView would throw IllegalStateException while the
        // banner is still inside the previous screen's container.
        ViewGroup parent = (ViewGroup) bannerAdView.getParent();
        if (parent != null) {
            parent.removeView(bannerAdView);
        }
        container.addView(bannerAdView);
    }
}
