package instagram.downloader.download.videos.photos.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import instagram.downloader.download.videos.photos.R;

/**
 * Opens the sign-in page of the "url" extra in a WebView. The session cookies the page sets stay
 * in CookieManager, where the settings screen reads the login state when it resumes.
 */
public class BrowserActivity extends AuthBaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages open in this WebView rather than in a browser app.
        webView.setWebViewClient(new WebViewClient());
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are allowed per WebView and are off by default on current Android,
        // so this is set on this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Written to storage now, so the login survives even if the app is stopped.
        CookieManager.getInstance().flush();
    }
}
