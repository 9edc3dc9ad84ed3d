/*
 * Shows a post's caption with close and copy controls. newInstance stores the caption, username
 * and a video flag as arguments. onCreate reads them back, and onCreateView builds the view, wires
 * the buttons and shows the background drawable passed to setBackgroundDrawable. That drawable
 * lives only in a field, so it is not restored when the framework recreates the fragment. When the
 * view is torn down, an optional listener is notified.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.DisplayUtils;

public class CaptionFragment extends Fragment {

    private OnDismissListener dismissListener;
    private String caption;
    private String username;
    private Drawable backgroundDrawable;
    private boolean isVideo;

    /**
     * The framework needs this empty public constructor to recreate the fragment, so callers
     * should use newInstance to pass data.
     */
    public CaptionFragment() {
    }

    /**
     * Values go into the arguments bundle rather than fields so they survive recreation, and the
     * keys must match those read in onCreate.
     */
    public static CaptionFragment newInstance(String caption, String username, boolean isVideo) {
        CaptionFragment fragment = new CaptionFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        args.putString("username", username);
        args.putBoolean("isVideo", isVideo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caption, container, false);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_caption_fragment), null);

        // Pads the root child top and bottom by the status bar and navigation bar heights so
        // content stays clear of the system bars.
        view.findViewById(R.id.rootChild).setPadding(0, DisplayUtils.getStatusBarHeight(getActivity()), 0, DisplayUtils.getNavigationBarHeight(getActivity()));

        TextView tvCaption = view.findViewById(R.id.tvCaption);
        tvCaption.setText(caption);
        // The plain caption is set first, then the same caption and view are handed to
        // linkifyMentions.
        InstagramLinks.linkifyMentions(caption, tvCaption, getActivity());

        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing relies on the fragment being on the back stack, and popping it tears
                // down the view, which fires the dismiss listener.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        view.findViewById(R.id.ivCopyCaption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramLinks.copyCaption(caption, username, getString(R.string.source_caption_fragment), getActivity());
            }
        });

        view.findViewById(R.id.ivCopyHashtags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramLinks.copyHashtags(caption, getString(R.string.source_caption_fragment), getActivity());
            }
        });

        ImageView ivBgContainer = view.findViewById(R.id.ivBgContainer);
        // Video posts dim the background to 80 percent opacity, and a null drawable leaves the
        // image empty.
        if (isVideo) ivBgContainer.setAlpha(0.8f);
        ivBgContainer.setImageDrawable(backgroundDrawable);

        return view;
    }

    @Override
    public void onDestroyView() {
        // This runs on every view teardown, such as back navigation or recreation, not only on the
        // close button.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.onDestroyView();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null and false, so the caption text is set to null.
        if (getArguments() != null) {
            caption = getArguments().getString("caption");
            username = getArguments().getString("username");
            isVideo = getArguments().getBoolean("isVideo");
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Call this before onCreateView, because the drawable is read only there.
     */
    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }
}
