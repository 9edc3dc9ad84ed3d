/*
 * Runs the home screen of a media downloader: a link typed into the input box, picked from the
 * clipboard or taken from a demo post starts a DownloadTask once write-storage permission is held.
 * Each permission request carries its own code (1002 startup, 1003 main button or demo post, 1004
 * snackbar button, 1009 clipboard auto-download), and onRequestPermissionsResult resumes the
 * matching action using the shared sourceUrl field. The downloads grid, the in-situ switch and the
 * progress bar follow LiveData values from CacheLiveData. A premium check gates the in-situ
 * switch, and the stored premium flag hides the banner ad container. The context is captured in
 * onCreate before onCreateView needs it, and onResume posts the clipboard check to run after the
 * view is ready.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.BaseApplication;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.AppFeedbackHelper;
import instagram.downloader.download.videos.photos.cache.ClipboardHelper;
import instagram.downloader.download.videos.photos.cache.DialogHelper;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.DownloadFolderScanner;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.AccountReorderCallback;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.accounts.AccountsAdapter;
import instagram.downloader.download.videos.photos.accounts.DownloadsAdapter;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity;
import instagram.downloader.download.videos.photos.widget.DelayedProgressBar;
import instagram.downloader.download.videos.photos.widget.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Set in onCreate from requireContext; nearly every method reads it, so it must be set before
     * onCreateView runs.
     */
    private Context context;
    public EditText inputEditText;
    private View downloadButton;
    private ImageView clearButton, helpButton;
    /**
     * Holds the input text as it was just before the latest edit, written by the text watcher in
     * onCreateView.
     */
    private String previousText;
    private DelayedProgressBar progressBar;
    private SwitchMaterial inSituDownloadSwitch;
    private View inSituDownloadLayout;
    /**
     * Premium flag, first read from SettingsStore.isPs in onCreateView and onResume; the switch
     * listener overwrites it with the live result of ResponseCodes.checkPremium.
     */
    private boolean inSituDownloadEnabled;
    /**
     * Billing client taken from MainActivity and passed to ResponseCodes.checkPremium when the
     * in-situ switch changes.
     */
    private com.android.billingclient.api.BillingClient purchaseState;
    private ViewGroup rootView;
    /**
     * Starts empty and is replaced as a whole by each list from CacheLiveData.getAllFiles; whether
     * it is empty decides if the grid or the demo layout is shown.
     */
    private ArrayList<File> downloadedFiles = new ArrayList<>();
    public AppBarLayout appBarLayout;
    public RecyclerView downloadsRecyclerView;
    public View demoDownloadsLayout;
    public String demoPostUrl;
    /**
     * Created only when storage permission is held and SettingsStore says locations were not yet
     * scanned; onDestroy stops it.
     */
    public DownloadFolderScanner folderScanner;
    private DownloadsAdapter downloadsAdapter;
    private FirebaseAnalytics analytics;
    /**
     * Last link chosen by the clipboard check, the download button or the demo post; the
     * permission-result handlers download from it after a grant, so it must be set before a
     * request is made.
     */
    private String sourceUrl;
    private AccountsAdapter accountsAdapter;
    /**
     * Nothing in this class sets it to false, and onResume sets it back to true after each run, so
     * every resume runs checkClipboard.
     */
    private boolean clipboardCheckPending = true;
    /**
     * Set by setDemoPost; when the file list is empty, updateEmptyState shows the demo layout only
     * if this is true.
     */
    public boolean showDemo = false;
    public ViewGroup adContainer;

    /**
     * The unchecked generic cast lets callers assign straight to any View subtype; a wrong type
     * fails with ClassCastException at the assignment. rootView must already be inflated.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findView(int id) {
        return (T) rootView.findViewById(id);
    }


    /**
     * Reads the clipboard and extracts a supported link, then either auto-downloads it or offers
     * it in a snackbar. SettingsStore keeps the first prompt time, the copied link label and a
     * prompt count, which limit how often one link is offered. The link is finally copied into the
     * input box.
     */
    private void checkClipboard() {

        // Membaca dari sistem clipboard
        String clipboardText = ClipboardHelper.getClipboardText(context);
        if (clipboardText == null) {
            return;
        }
        // MENCARI URL INSTAGRAM YANG DI SALIN

        sourceUrl = InstagramLinks.extractSupportedLink(ClipboardHelper.getClipboardText(context));
        if (sourceUrl == null) {
            return;
        }
        // Read before the new-link branch below can reset it; the value is only used when the link
        // matches the stored one.
        long lastPromptTime = SettingsStore.getCopyTime(context);

        // getActivity returns null while the fragment is detached; the resources and the snackbar
        // both need it.
        if (getActivity() == null) {
            return;
        }
        final int maxCount = getActivity().getResources().getInteger(R.integer.max_snack_bar_count);

        // Links are compared by their formatted label and not by raw URL, so two URLs that format
        // to the same label count as one link.
        String linkLabel = InstagramLinks.formatLinkLabel(sourceUrl, context);
        boolean isSameLink = linkLabel.equals(SettingsStore.getCopiedLink(context));

        // A link seen before is offered again only below the prompt limit and within 10 minutes of the first prompt
        if (isSameLink) {
            int promptCount = SettingsStore.getSnackbarCount(context);

            // With a limit of 3: a count of 3 returns here; a count of 1 with the first prompt 11
            // minutes ago gives 660000 ≥ 600000 and also returns. A stored time of 0 skips the
            // time test, so only the count applies.
            if (promptCount >= maxCount || (lastPromptTime != 0
                    && System.currentTimeMillis() - lastPromptTime >= 10 * 60 * 1000)) {
                return;
            }
        } else {
            // A new link starts a fresh window: the time is now, the label is stored and the count
            // goes back to zero.
            SettingsStore.setCopyTime(context, System.currentTimeMillis());
            SettingsStore.setCopiedLink(context, linkLabel);
            SettingsStore.setSnackbarCount(context, 0);
        }

        if (SettingsStore.isCopyAutoDownload(getActivity())) {
            if (ContextCompat
                    .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Code 1009 makes the permission handler restart this download with the
                // auto-download source label.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1009);
            } else if (sourceUrl != null) {
                new DownloadTask(
                        sourceUrl,
                        getActivity(),
                        getString(R.string.download_source_copy_auto_download),
                        true).start();

                // Setting the count to the limit stops this link from being offered again; the
                // increment below then does nothing, because the count is no longer below the
                // limit.
                SettingsStore.setSnackbarCount(context, maxCount);
            }
        } else {

            // Shows the link for 4000 ms, and the anchor set below places the snackbar above
            // snackbarAnchorView.
            Snackbar snackbar = Snackbar.make(getActivity()
                            .findViewById(R.id.container),
                    sourceUrl,
                    4000);
            snackbar.setAction(getString(R.string.snackbar_action_download), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is set to the limit before the permission check, so the link is
                    // not offered again even if the permission is then denied.
                    SettingsStore.setSnackbarCount(context, maxCount);

                    if (ContextCompat
                            .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Code 1004 makes the permission handler restart the download with the
                        // snackbar source label.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);
                        return;

                    } else if (sourceUrl != null) {
                        new DownloadTask(
                                sourceUrl,
                                getActivity(),
                                getString(R.string.download_source_snack_bar_button),
                                true)
                                .start();
                    }
                }
            });
            snackbar.setAnchorView(findView(R.id.snackbarAnchorView));
            snackbar.show();
        }
        // The count is read again after the branches; each snackbar shown adds one, so with a
        // limit of 3 the link is offered at counts 0, 1 and 2 and then no more.
        int promptCount = SettingsStore.getSnackbarCount(context);
        if (promptCount < maxCount) {
            SettingsStore.setSnackbarCount(context, promptCount + 1);
        }


        // Setting the text fires the text watcher, which shows the clear button and hides the help
        // button.
        inputEditText.setText(sourceUrl);
    }


    /**
     * Switches between the grid and the demo layout and scrolls the grid back to the top. In both
     * cases it hands the current list to the adapter and forces a full redraw.
     */
    private void updateEmptyState() {

        if (downloadedFiles.isEmpty()) {

            downloadsRecyclerView.setVisibility(View.INVISIBLE);
            downloadsRecyclerView.scrollToPosition(0);
            // The app bar is expanded without animation, so the header is not left collapsed over
            // an empty grid.
            appBarLayout.setExpanded(true, false);
            demoDownloadsLayout.setVisibility(showDemo ? View.VISIBLE : View.GONE);

        } else {

            downloadsRecyclerView.setVisibility(View.VISIBLE);
            downloadsRecyclerView.scrollToPosition(0);
            demoDownloadsLayout.setVisibility(View.GONE);
        }
        // Needed because the observer replaces downloadedFiles with a new list object, which the
        // adapter would not otherwise see.
        downloadsAdapter.setFiles(downloadedFiles);
        downloadsAdapter.notifyDataSetChanged();
    }

    /**
     * Flipping the switch fires its change listener, so a tap on the row passes the same premium
     * check as a tap on the switch itself.
     */
    private void toggleInSituSwitch(View view) {
        inSituDownloadSwitch.setChecked(!inSituDownloadSwitch.isChecked());
    }

    /**
     * The clear and help icons take turns: clear is GONE while the text is empty, and help becomes
     * INVISIBLE, keeping its space, while text is present.
     */
    private void updateClearButton(String currentText) {
        if (currentText.isEmpty()) {
            clearButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Called by the text watcher on every text change.
     */
    private void onInputChanged(String currentText) {
        updateClearButton(currentText);
    }


    /**
     * Only the first result is read, because each request asks for one permission; an empty result
     * array, as on a cancelled request, does nothing. On a grant, each code cleans the download
     * folders and resumes its action. On a denial it shows a dialog whose button asks again with
     * the same code, so the same action resumes later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Startup code; a grant repeats the granted branch at the end of onCreateView: folder
            // cleanup, the one-time scan and the deep link.
            case 1002: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaFileUtils.cleanupDownloadFolders(getActivity());
                    if (!SettingsStore.isLocationsScanned(context)) {
                        folderScanner = new DownloadFolderScanner(getActivity());
                        folderScanner.start();
                    }

                    ((MainActivity) getActivity()).handleDeepLink(getActivity().getIntent());

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The dialog button asks again with code 1002 and logs the turn-on-permissions
                    // event.
                    DialogHelper.showPermissionDialog(getActivity(),
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
                break;
            }
            // Main button or demo post code; both callers set sourceUrl before asking, and the
            // null check covers any other path.
            case 1003: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaFileUtils.cleanupDownloadFolders(getActivity());
                    if (sourceUrl != null) {
                        new DownloadTask(
                                sourceUrl,
                                getActivity(),
                                getString(R.string.download_source_main_button),
                                true)
                                .start();
                    }

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showPermissionDialog(getActivity(),
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
                break;
            }
            // Snackbar code; the download restarts with the snackbar source label.
            case 1004: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaFileUtils.cleanupDownloadFolders(getActivity());
                    if (sourceUrl != null) {
                        new DownloadTask(
                                sourceUrl,
                                getActivity(),
                                getString(R.string.download_source_snack_bar_button),
                                true)
                                .start();
                    }

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showPermissionDialog(getActivity(),
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
                break;
            }
            // Clipboard auto-download code; the download restarts with the auto-download source
            // label.
            case 1009: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaFileUtils.cleanupDownloadFolders(getActivity());

                    if (sourceUrl != null) {
                        new DownloadTask(
                                sourceUrl,
                                getActivity(),
                                getString(R.string.download_source_copy_auto_download),
                                true)
                                .start();
                    }

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showPermissionDialog(getActivity(),
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1009);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
                break;
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds all views and listeners and only then starts the LiveData observers, which reach the
     * switch, progress bar and grid. It then asks for storage permission or, if already granted,
     * does the startup work at once.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);

        // Uses the context captured in onCreate, which runs before this method.
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getActivity().getString(R.string.event_home_fragment), null);

        appBarLayout = findView(R.id.appBarLayout);
        inputEditText = findView(R.id.etInput);
        downloadButton = findView(R.id.btnDownload);
        clearButton = findView(R.id.ivClear);
        helpButton = findView(R.id.ivHelp);
        clearButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.VISIBLE);
        progressBar = findView(R.id.progressBar);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                onInputChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = inputEditText.getText().toString();

                // Returns null for a link it cannot use, in which case the click does nothing
                // further.
                sourceUrl = InstagramLinks.validateLink(link, context, false);
                if (sourceUrl != null) {
                    if (ContextCompat
                            .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Code 1003 makes the permission handler start this download with the
                        // main-button source label.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                    } else {

                        new DownloadTask(
                                sourceUrl,
                                getActivity(),
                                getString(R.string.download_source_main_button),
                                true)
                                .start();
                    }
                    // When the typed link has the same label as the stored clipboard link, the
                    // count is set to the limit so the clipboard check does not offer it again.
                    if (InstagramLinks.formatLinkLabel(sourceUrl, context).equals(SettingsStore.getCopiedLink(context))) {
                        int maxCount = getActivity().getResources().getInteger(R.integer.max_snack_bar_count);
                        SettingsStore.setSnackbarCount(context, maxCount);
                    }
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputEditText.setText("");
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TutorialsActivity.class);
                intent.putExtra("source", getString(R.string.source_home_help_icon));
                context.startActivity(intent);
            }
        });
        downloadsRecyclerView = findView(R.id.rvDownloads);
        // Three grid columns, with the spacing decoration given the same column count.
        downloadsRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        downloadsRecyclerView.addItemDecoration(new GridSpacingDecoration(3));
        // The adapter starts with the same list object; later lists reach it through setFiles in
        // updateEmptyState.
        downloadsAdapter = new DownloadsAdapter(this, getString(R.string.source_home), downloadedFiles, 2, null);
        downloadsRecyclerView.setAdapter(downloadsAdapter);
        accountsAdapter = new AccountsAdapter(getActivity(), true);
        RecyclerView rvAccounts = findView(R.id.rvAccounts);
        rvAccounts.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Drag gestures on the horizontal accounts list go through AccountReorderCallback, which
        // is given the same adapter.
        ItemTouchHelper accountItemTouchHelper = new ItemTouchHelper(new AccountReorderCallback(accountsAdapter, getActivity()));
        accountItemTouchHelper.attachToRecyclerView(rvAccounts);
        rvAccounts.setAdapter(accountsAdapter);

        demoDownloadsLayout = findView(R.id.layoutDemoDownloads);
        View demoPostLayout = findView(R.id.layoutDownloadDemoPost);

        demoPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat
                        .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Code 1003 restarts a download from sourceUrl, so it is set to the demo post.
                    sourceUrl = demoPostUrl;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                    return;
                } else {

                    if (getActivity() != null) {
                        if (demoPostUrl != null && !demoPostUrl.isEmpty()) {
                            new DownloadTask(
                                    demoPostUrl,
                                    getActivity(),
                                    getString(R.string.download_source_demo_post),
                                    true)
                                    .start();
                        }
                    }
                }
            }
        });
        // Starts from the stored premium flag; the switch listener replaces it with a live check
        // on each change.
        inSituDownloadEnabled = SettingsStore.isPs(getActivity());
        purchaseState = ((MainActivity)getActivity()).billingClient;
        inSituDownloadSwitch = findView(R.id.inSituDownloadSwitch);
        inSituDownloadLayout = findView(R.id.layoutInSituDownload);
        // The stored state is restored before the listener is attached, so restoring it does not
        // run the premium check.
        inSituDownloadSwitch.setChecked(SettingsStore.isInSituDownload(context));
        inSituDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // Only a result of 1 enables the feature; any other value is handled as not
                // enabled.
                inSituDownloadEnabled = ResponseCodes.checkPremium(purchaseState, context) == 1;

                if (inSituDownloadEnabled) {
                    // When enabled, the choice is stored and published to the paused LiveData,
                    // whose observer then syncs the switch with the stored value.
                    SettingsStore.setInSituDownload(context, checked);
                    CacheLiveData.getPaused().setValue(checked);

                } else if (checked) {
                    // Turning the switch on without premium flips it back, which fires this
                    // listener again with false and stores false, and then opens the upgrade
                    // screen.
                    inSituDownloadSwitch.setChecked(false);
                    ((MainActivity) getActivity())
                            .openUpgrade(getString(R.string.upgrade_source_auto_download_home));

                } else {
                    // Turning the switch off is stored even without premium.
                    SettingsStore.setInSituDownload(context, checked);
                }
            }
        });

        inSituDownloadLayout.setOnClickListener(this::toggleInSituSwitch);

        // Observers are bound to the fragment's view lifecycle, so they go with the view.
        CacheLiveData.getPaused().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isPaused) {
                inSituDownloadSwitch.setChecked(SettingsStore.isInSituDownload(context));
            }
        });

        CacheLiveData.getProgress().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer progress) {
                // Only a value of 1 shows the bar; the bar is hidden when the next file list
                // arrives.
                if (progress == 1) {
                    progressBar.show();
                }
            }
        });
        CacheLiveData.getAllFiles().observe(getViewLifecycleOwner(), new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> updatedFiles) {
                // The list is replaced rather than copied; updateEmptyState then hands the new
                // list to the adapter.
                downloadedFiles = updatedFiles;
                progressBar.hide();
                updateEmptyState();
            }
        });

        if (ContextCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Code 1002 makes the permission handler repeat the startup work below once the
            // permission is granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            MediaFileUtils.removeStaleFolders(context);
            MediaFileUtils.cleanupDownloadFolders(getActivity());
            // The scan runs once; SettingsStore records whether locations were already scanned.
            if (!SettingsStore.isLocationsScanned(context)) {
                folderScanner = new DownloadFolderScanner(getActivity());
                folderScanner.start();
            }

            ((MainActivity) getActivity()).handleDeepLink(getActivity().getIntent());

        }

        // Must come after demoDownloadsLayout is found, since setDemoPost changes its visibility.
        setDemoPost(SettingsStore.isShowDemoDownloads(getActivity()), SettingsStore.getDemoPostUrl(getActivity()));

        // Found here because onResume, which runs after this method, attaches the banner ad to it
        // and sets its visibility.
        adContainer = findView(R.id.adContainerView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The scanner exists only if a scan was started, so the null check covers launches where
        // none was needed.
        if (folderScanner != null) {
            folderScanner.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 1120 that came back OK are handled.
        if (resultCode != RESULT_OK || requestCode != 1120) {
            return;
        }

        // Without the extra the position defaults to 0, the first item.
        final int position = data.getIntExtra("position", 0);
        String source = data.getStringExtra("source");

        // Only results whose source is the home downloads screen scroll this grid; the scroll is
        // posted on the grid's queue with a 300 ms delay.
        if (source != null && source.equals(getString(R.string.downloading_source_home))) {
            downloadsRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppFeedbackHelper.ensureItemVisible(downloadsRecyclerView, position);
                }
            }, 300);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the view's queue so the work runs after resume finishes: focus is cleared, the
        // clipboard is checked and the banner ad is attached.
        this.requireView().post(new Runnable() {
            @Override
            public void run() {
                if (inputEditText.isFocused()) {
                    inputEditText.clearFocus();
                }
                if (clipboardCheckPending) {
                    checkClipboard();
                }
                clipboardCheckPending = true;

                ((BaseApplication) getActivity().getApplication()).attachBannerAd(adContainer);
            }
        });
        // Runs at once, before the posted work, and hides the ad container while the stored
        // premium flag is set.
        inSituDownloadEnabled = SettingsStore.isPs(getActivity());
        adContainer.setVisibility(inSituDownloadEnabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is attached by the time onCreate runs, so requireContext returns a context
        // here.
        context = requireContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * An empty URL leaves the current demo settings as they are. The demo layout is shown only
     * when it is enabled and no downloaded files are listed, so this must run after onCreateView
     * has found the layout.
     */
    public void setDemoPost(boolean showDemoPost, String postUrl) {
        if (postUrl.isEmpty()) return;

        this.showDemo = showDemoPost;
        demoDownloadsLayout.setVisibility(showDemoPost && downloadedFiles.isEmpty() ? View.VISIBLE : View.GONE);
        demoPostUrl = postUrl;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
