/*
 * Shows downloaded media files in a grid: videos, photos or all files, optionally narrowed to one
 * account. onCreate reads the list type and account from the arguments written by newInstance, and
 * onCreateView depends on them. onCreateView picks the empty-state text and a source label, builds
 * the grid and binds the adapter. It then subscribes to the CacheLiveData list matching the type.
 * Each update replaces the shown list, filtering it by username prefix when an account is set, and
 * pushes it to the adapter through updateEmptyState. Storage permission is requested when missing,
 * and onActivityResult scrolls to a returned position.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.accounts.DownloadsAdapter;
import instagram.downloader.download.videos.photos.cache.AppFeedbackHelper;
import instagram.downloader.download.videos.photos.cache.DialogHelper;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.widget.DelayedProgressBar;
import instagram.downloader.download.videos.photos.widget.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment2 extends Fragment {
    /**
     * Set from the download location in settings during onCreateView; directory is built from it,
     * and only its name is read into a local title.
     */
    private String path;
    private File directory;
    private DelayedProgressBar progressBar;
    private View emptyLayout;
    private TextView infoText;
    private Context context;
    /**
     * Also used after the view exists, by onActivityResult, to scroll to a returned item.
     */
    public RecyclerView recyclerView;
    /**
     * The list the adapter shows. When no account is set, each update makes it the very list
     * object the LiveData holds; with an account it is a new filtered list.
     */
    private ArrayList<File> files;
    private DownloadsAdapter adapter;
    /**
     * Selects what is listed: 0 videos, 1 photos, 2 all files, judging by the LiveData and strings
     * each value picks. It stays 2 when the fragment has no arguments.
     */
    private int fileListType = 2;
    /**
     * Null means files from every account are listed; otherwise only files whose names carry this
     * account's username prefix.
     */
    private MediaRef account = null;
    private FirebaseAnalytics analytics;

    /**
     * The bundle keys must match the ones onCreate reads back. Passing a null account gives a
     * fragment that lists every account's files.
     */
    public static DownloadsFragment2 newInstance(int fileListType, MediaRef account) {
        Bundle args = new Bundle();
        args.putInt("fileListType", fileListType);
        args.putParcelable("account", account);
        DownloadsFragment2 fragment = new DownloadsFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starting with an empty list gives the adapter and the emptiness checks a list before the
     * first LiveData update arrives.
     */
    public DownloadsFragment2() {
        files = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);

        // Uses the context captured in onCreate, which the fragment lifecycle runs before this
        // method.
        path = SettingsStore.getDownloadLocation(context);
        String subtitle = "";
        this.analytics = FirebaseAnalytics.getInstance(context);
        directory = new File(path);
        String title = directory.getName();
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        String source = "";
        emptyLayout = view.findViewById(R.id.noPhotosOrVideosLayout);
        infoText = view.findViewById(R.id.tvInfo);
        // Picks the empty-state subtitle and the source label handed to the adapter. For example,
        // type 1 with an account gives text_no_downloaded_photos and
        // source_account_downloads_photos. A type other than 0, 1 or 2 leaves both as empty
        // strings.
        if (fileListType == 2) {
            source = getString(R.string.source_downloads_all);
            subtitle = getString(R.string.text_no_videos_or_photos_found);
            if (account != null) {
                subtitle = getString(R.string.text_no_downloaded_videos_or_photos);
                source = getString(R.string.source_account_downloads_all);
            }
        } else if (fileListType == 0) {
            subtitle = getString(R.string.text_no_videos_found);
            source = getString(R.string.source_downloads_videos);
            if (account != null) {
                subtitle = getString(R.string.text_no_downloaded_videos);
                source = getString(R.string.source_account_downloads_videos);
            }
        } else if (fileListType == 1) {
            source = getString(R.string.source_downloads_photos);
            if (account != null) {
                subtitle = getString(R.string.text_no_downloaded_photos);
                source = getString(R.string.source_account_downloads_photos);
            } else {
                subtitle = getString(R.string.text_no_photos_found);
            }
        }

        infoText.setText(subtitle);
        // When the account's exists value is 2, the not-found text replaces the subtitle chosen
        // above.
        if (account != null && account.exists == 2) {
            infoText.setText(getString(R.string.text_user_not_found));
        }
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.rvDownloads);

        // The all-files list uses four columns with the inline decoration below; the video and
        // photo lists use three columns with GridSpacingDecoration.
        if (fileListType == 2) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Set pixels between grid items
                    GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
                    int pos = parent.getChildAdapterPosition(view);
                    // No custom span lookup is set, so each item takes one span and the group
                    // index is the row, pos / 4. Item 5 is in row 1 and gets a 4-pixel top gap,
                    // while row 0 touches the top edge.
                    int groupIndex = lm.getSpanSizeLookup().getSpanGroupIndex(pos, 4);
                    if (groupIndex == 0) {
                        outRect.top = 0;
                    } else {
                        outRect.top = 4;
                    }
                    // Each column gives up 3 pixels in total (left + right), so all items keep the
                    // same width. Neighbouring gaps add to 4 pixels: 3+1, 2+2 and 1+3, matching
                    // the 4-pixel gap between rows.
                    int column = pos % 4;
                    if (column == 0) {
                        outRect.left = 0;
                        outRect.right = 3;
                    } else if (column == 1) {
                        outRect.left = 1;
                        outRect.right = 2;
                    } else if (column == 2) {
                        outRect.left = 2;
                        outRect.right = 1;
                    } else if (column == 3) {
                        outRect.left = 3;
                        outRect.right = 0;
                    }
                    outRect.bottom = 0;

                }
            });
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            recyclerView.addItemDecoration(new GridSpacingDecoration(3));
        }
        // The adapter starts with the still-empty list; later lists reach it only through
        // updateEmptyState.
        adapter = new DownloadsAdapter(this, source, files, fileListType, account);
        recyclerView.setAdapter(adapter);

        // These observers are tied to the view's lifecycle, so they are removed with the view.
        CacheLiveData.getProgress().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer progress) {
                // Only a progress value of 1 acts here, hiding both the empty layout and the
                // spinner; other values leave the views unchanged.
                if (progress == 1) {
                    emptyLayout.setVisibility(View.GONE);
                    progressBar.hide();
                }
            }
        });
        // Each list type watches its own LiveData: 1 the image list, 0 the video list, 2 the
        // list of all files. With an account set, each list is narrowed to that account's files.
        if (fileListType == 1) {
            CacheLiveData.getImageFiles().observe(getViewLifecycleOwner(), new Observer<ArrayList<File>>() {
                @Override
                public void onChanged(ArrayList<File> updatedFiles) {
                    if (account == null) {
                        // Without an account, the whole delivered list is shown as is.
                        files = updatedFiles;
                    } else {
                        files = filterByPrefix(updatedFiles, account.username);
                    }
                    // Each delivery ends loading, whether or not the list is empty.
                    progressBar.hide();
                    updateEmptyState();
                }
            });
        } else if (fileListType == 0) {
            CacheLiveData.getVideoFiles().observe(getViewLifecycleOwner(), new Observer<ArrayList<File>>() {
                @Override
                public void onChanged(ArrayList<File> updatedFiles) {
                    if (account == null) {
                        files = updatedFiles;
                    } else {
                        files = filterByPrefix(updatedFiles, account.username);
                    }
                    // When this list is empty but the image list, after the same account
                    // filter, has items, the tab holding the image list is selected instead.
                    if (files.isEmpty()) {
                        // This list is empty but the other one has items: switch the tabs to it
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This reads whatever the image LiveData currently holds. A
                                // null value means it has not been loaded yet, and no switch
                                // happens.
                                ArrayList<File> imageFiles = CacheLiveData.getImageFiles().getValue();
                                if (imageFiles != null) {
                                    // An image list that is empty before filtering cannot hold any
                                    // account's files, so the check returns early without
                                    // filtering.
                                    if (imageFiles.isEmpty()) {
                                        return;
                                    }
                                    if (account != null) {
                                        imageFiles = filterByPrefix(imageFiles, account.username);
                                    }
                                    if (!imageFiles.isEmpty()) {
                                        // Posts back to the main looper because selecting a tab
                                        // touches views, which the background thread must not do.
                                        // The switch runs after 300 ms.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // By the time the delayed task runs, the fragment
                                                // may be detached. With no activity there is no
                                                // fragment manager to search, so it stops.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                // With no parent fragment, the hosting
                                                // DownloadsFragment is looked up among the
                                                // activity's fragments. Otherwise it is looked up
                                                // among the parent's children, and only when that
                                                // parent is a UserDownloadsFragment.
                                                if (getParentFragment() == null) {
                                                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                                                    for (Fragment fragment : fragments) {
                                                        if (fragment instanceof DownloadsFragment) {
                                                            DownloadsFragment downloadsFragment = (DownloadsFragment) fragment;
                                                            if (!downloadsFragment.loaded) {
                                                                // The tab at index 1 is selected only while the
                                                                // loaded flag is false. The loop stops at the first
                                                                // DownloadsFragment found, whether or not it
                                                                // switched.
                                                                downloadsFragment.tabLayout.getTabAt(1).select();
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    return;
                                                } else {
                                                    if (getParentFragment() instanceof UserDownloadsFragment) {
                                                        List<Fragment> fragments = getParentFragment().getChildFragmentManager().getFragments();
                                                        for (Fragment fragment : fragments) {
                                                            if (fragment instanceof DownloadsFragment) {
                                                                DownloadsFragment downloadsFragment = (DownloadsFragment) fragment;
                                                                if (!downloadsFragment.loaded) {
                                                                    downloadsFragment.tabLayout.getTabAt(1).select();

                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }, 300);

                                    }


                                }
                            }
                        }).start();

                    }
                    // This runs right away, before the background check ends, so the empty video
                    // list is shown while the switch is pending.
                    progressBar.hide();
                    updateEmptyState();
                }
            });
        } else if (fileListType == 2) {
            CacheLiveData.getAllFiles().observe(getViewLifecycleOwner(), new Observer<ArrayList<File>>() {
                @Override
                public void onChanged(ArrayList<File> updatedFiles) {
                    if (account == null) {
                        files = updatedFiles;
                    } else {
                        files = filterByPrefix(updatedFiles, account.username);
                    }
                    progressBar.hide();
                    updateEmptyState();
                }
            });
        }
        // Request code 1002 is the one onRequestPermissionsResult handles. When permission is
        // already held, the empty layout reflects the current list, which is still empty until a
        // LiveData update arrives.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        else
            emptyLayout.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }


    /**
     * Recomputes the empty layout from the current list, hands the same list to the adapter and
     * redraws every item. An empty list shows the empty layout over an empty grid.
     */
    private void updateEmptyState() {
        emptyLayout.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new list and leaves the input untouched. An empty input, or no name with the
     * prefix, gives an empty list.
     */
    private ArrayList<File> filterByPrefix(ArrayList<File> allFiles, String username) {
        ArrayList<File> matching = new ArrayList<>();
        for (File file : allFiles) {
            // A file belongs to the account only if its name starts with the username followed by
            // "~". For username "ab", "ab~1.jpg" matches, but "abc~1.jpg" and "ab.jpg" do not.
            if (file.getName().startsWith(username + "~")) {
                matching.add(file);
            }
        }
        return matching;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is cancelled, matches neither branch,
        // so nothing happens. When granted, the download folders are cleaned up through
        // MediaFileUtils.
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                MediaFileUtils.cleanupDownloadFolders(getActivity());
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The dialog button asks for the same permission again with the same request code,
                // so a new denial brings this dialog back. It also logs an analytics event for the
                // button.
                DialogHelper.showPermissionDialog(getActivity(), getString(R.string.message_turn_on_storage_permission_to_view_photos_and_videos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadsFragment2.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                    }
                });
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result with request code 1120 is handled. The position extra defaults to
            // 0 when absent.
            if (requestCode == 1120) {
                final int position = data.getIntExtra("position", 0);
                String recentSource = data.getStringExtra("source");
                // no scrolling when the source is the home screen

                if (recentSource != null && !recentSource.equals(getString(R.string.downloading_source_home))) {
                    // The scroll is delayed by 300 ms through the RecyclerView's own queue, then
                    // handed to AppFeedbackHelper.ensureItemVisible with the returned position.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppFeedbackHelper.ensureItemVisible(recyclerView, position);
                        }
                    }, 300);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The context is captured here so onCreateView can use it for settings, analytics, layout
        // managers and the permission check.
        context = getContext();
        super.onCreate(savedInstanceState);
        // With arguments from newInstance, the type and account replace the field defaults.
        // Without arguments, the fragment lists all files for every account.
        if (getArguments() != null) {
            fileListType = getArguments().getInt("fileListType");
            account = getArguments().getParcelable("account");
        }
    }


}
