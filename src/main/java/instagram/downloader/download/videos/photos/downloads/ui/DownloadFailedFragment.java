/*
 * Shows the screen a user sees after a download fails: it picks a message from the error code, and
 * offers retry, feedback and close actions. newInstance stores the code and a position in the
 * arguments Bundle. onCreate copies the code into errorType before onCreateView reads it to choose
 * the text. Retry starts a new DownloadTask for the hosting DownloadingActivity's url and then
 * finishes that activity, so the fragment expects to be hosted by a DownloadingActivity.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadError;
import instagram.downloader.download.videos.photos.cache.AppFeedbackHelper;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.NetworkUtils;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;

public class DownloadFailedFragment extends Fragment {

    private int errorType;

    /**
     * Packs the arguments under the keys "code" and "position"; onCreate reads them back by the
     * same keys, so both sides must change together.
     */
    public static DownloadFailedFragment newInstance(int errorCode, int position) {
        DownloadFailedFragment fragment = new DownloadFailedFragment();
        Bundle args = new Bundle();
        args.putInt("code", errorCode);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_download_failed, container, false);
        // Logs an analytics event with no parameters each time the view is created, including
        // after recreation.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_download_failed_fragment), null);
        TextView tvMessage = view.findViewById(R.id.tvDownloadFailedMessage);
        // Only codes codeTimeout, codeConnectFailed and codeNetworkError change the
        // message; any other code keeps the layout's default text.
        if (errorType == DownloadError.codeTimeout) {
            tvMessage.setText(getActivity().getString(R.string.message_time_out));
        } else if (errorType == DownloadError.codeConnectFailed) {
            tvMessage.setText(getActivity().getString(R.string.message_connect_exception));
        } else if (errorType == DownloadError.codeNetworkError) {
            tvMessage.setText(getActivity().getString(R.string.info_download_failed));
        }

        // The cast throws ClassCastException unless the host is a DownloadingActivity; the
        // listener below reads the host's url field to know what to retry.
        DownloadingActivity downloadingActivity = (DownloadingActivity) getActivity();
        View btnRetry = view.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, only a toast is shown and the failure screen stays open.
                if (NetworkUtils.isNetworkAvailable(downloadingActivity)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(getActivity().getString(R.string.event_key_source), getActivity().getString(R.string.download_source_retry_button_main));
                    analytics.logEvent(getString(R.string.event_download_retry), bundle);
                    // The retry reuses the host's url and tags the download source as the main
                    // retry button, the same string that was logged just above.
                    DownloadTask downloadTask = new DownloadTask(
                            downloadingActivity.url,
                            downloadingActivity,
                            getActivity().getString(R.string.download_source_retry_button_main),
                            true);
                    downloadTask.start();
                    // The task is started before the host activity is finished, so leaving this
                    // screen does not wait on the download.
                    downloadingActivity.finish();
                } else {
                    Toast.makeText(downloadingActivity, downloadingActivity.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        View btnFeedback = view.findViewById(R.id.btnSendFeedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // Feedback needs a connection, so the dialog opens only when the network is
                    // available; the fixed argument 4 is passed through as it stands.
                    AppFeedbackHelper.showFeedbackDialog(getActivity(), 4);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        View ivClose = view.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, errorType keeps its default of 0, and the layout text shows unless 0
        // equals one of the three DownloadError codes.
        if (getArguments() != null) {
            errorType = getArguments().getInt("code");
            int position = getArguments().getInt("position");
        }
    }
}
