/*
 * Shows one saved account in a dialog, with its profile picture, its username and a child
 * DownloadsFragment for its downloads. It also offers buttons to open the profile, move the entry
 * to the top, or remove it. onCreate must run before onCreateView, because it copies the account,
 * position and username out of the arguments that newInstance packed. Removal and profile fetches
 * do their database work on AppDatabase.diskIO. They then post the full row list back to the main
 * thread into CacheLiveData entries, which is how other screens see the change.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.CacheEntryUtils;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

public class UserDownloadsFragment extends DialogFragment {

    /**
     * List position the dialog was opened for; the value 1 hides the move-to-top button.
     */
    private int position;
    private MediaRef account;
    private String username;
    private FirebaseAnalytics analytics;
    /**
     * Child list of downloads; set either here in onCreateView or, after recreation, by
     * onAttachFragment, so only one child is ever added.
     */
    private DownloadsFragment mediaFragment;
    /**
     * Captured in onCreate and used by Glide and the background tasks, which may run after the
     * dialog is dismissed.
     */
    private Context context;

    public UserDownloadsFragment() {
        new ArrayList<>();
    }

    /**
     * Stores the account under "account" and the position under "position", the same keys onCreate
     * reads back.
     */
    public static UserDownloadsFragment newInstance(MediaRef account, int position) {
        UserDownloadsFragment fragment = new UserDownloadsFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putInt("position",position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, since the fragment returns the view itself.
        View view = inflater.inflate(R.layout.fragment_account_downloads, container, false);
        analytics = FirebaseAnalytics.getInstance(context);
        // Logs one analytics event each time the dialog view is created.
        analytics.logEvent(getString(R.string.event_account_downloads_fragment), null);
        View.OnClickListener openProfile;
        View viewProfileIcon = view.findViewById(R.id.ivViewAccountProfile),
                viewProfileLayout = view.findViewById(R.id.layoutViewAccountProfile);
        // One listener shared by the profile icon and the profile layout, set further down.
        openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramLinks.openProfile(username, getString(R.string.source_accounts), getActivity());
            }
        };
        view.findViewById(R.id.ivNavigateUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        ImageView moveToTop = view.findViewById(R.id.ivMoveToTop);
        // Position 1 hides the button, but the listener is still attached below.
        if(position == 1) moveToTop.setVisibility(View.GONE);
        moveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getString(R.string.message_moved_to_top, username), Toast.LENGTH_LONG).show();
                closeDialog();
                // Runs after dismiss, so it relies on the stored context field rather than the
                // activity; both flags are passed as true.
                CacheEntryUtils.prependEntry(context, account.username, true, true);
            }
        });
        // The picture path is the profile pictures directory plus the username; both the remove
        // action and the loader below use this same file.
        File image = new File(MediaFileUtils.getProfilePicsDir(context), username);
        view.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getString(R.string.message_account_removed, username), Toast.LENGTH_LONG).show();
                // The file is deleted on the main thread before the database work is queued, so
                // the picture is gone even if that work never runs.
                image.delete();
                AppDatabase.diskIO.execute(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the database executor after closeDialog() has already dismissed
                        // the dialog, so the activity may be gone by now; the context kept in
                        // onCreate still reaches the database.
                        if(context != null) {
                            AppDatabase appDatabase = AppDatabase.getDatabase(context.getApplicationContext());
                            AccountDao accountDao = appDatabase.accountDao();
                            // An entry with exists value 2 is deleted outright. Any other entry is kept,
                            // with its visible flag cleared and its order reset to 0.
                            if(account.exists == 2) {
                                accountDao.delete(account);
                            } else {
                                account.isVisible = false;
                                account.order = 0;
                                accountDao.update(account);
                            }
                            // The full list is read again after the change, and setValue is posted
                            // to the main looper because LiveData only accepts setValue on the
                            // main thread.
                            ArrayList<MediaRef> references = (ArrayList<MediaRef>) accountDao.getAll();
                            new Handler(Looper.getMainLooper()).post(() -> CacheLiveData.getEntries().setValue(references));
                        }
                    }
                });
                // The dialog closes right away; the queued task uses only the context and account
                // fields, not the view.
                closeDialog();

            }
        });
        viewProfileIcon.setOnClickListener(openProfile);
        viewProfileLayout.setOnClickListener(openProfile);
        ImageView ivProfilePic = view.findViewById(R.id.ivProfilePic);
        ((TextView) view.findViewById(R.id.tvUsername)).setText(username);
        if(image.exists()) {
            // The corner radius comes from a dimension resource, and dontAnimate shows the picture
            // without a fade.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(image)
                    .transform(new RoundedCorners(getActivity().getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                    .dontAnimate();
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Remove the stored picture when it cannot be loaded
                    try {
                        ((File) model).delete();
                    } catch (Exception e2) {

                    }
                    // Returning false leaves failure handling to Glide, so the target still gets
                    // its normal failed state.
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide set the loaded drawable on the image view as
                    // usual.
                    return false;
                }
            });
            requestBuilder.into(ivProfilePic);
        } else {
            // A default icon is shown until a stored picture exists.
            ivProfilePic.setImageResource(R.drawable.ic_account);
            // This observer is tied to the dialog's view lifecycle. When a current entry with a
            // non-empty username arrives, the picture is reloaded from disk in case it has now
            // been saved.
            CacheLiveData.getCurrent().observe(getViewLifecycleOwner(), new Observer<MediaRef>() {
                @Override
                public void onChanged(@Nullable MediaRef mediaRef) {
                    if(mediaRef.username != null && mediaRef.username.isEmpty() == false) {
                        // The activity is checked before it is used.
                        if(getActivity() != null) {
                            // Builds the same path as the outer image file, so a picture saved
                            // after the dialog opened is now found.
                            File image = new File(MediaFileUtils.getProfilePicsDir(getActivity()), username);
                            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(image).transform(new RoundedCorners(getActivity().getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius))).dontAnimate();
                            requestBuilder.into(ivProfilePic);
                        }
                    }
                }
            });
            // A fetch of the profile picture is started only for entries whose exists value is 0.
            if(account.exists == 0) {
                // The false flag and callback are passed through to InstagramLinks. Only onSuccess
                // does any work, and it hands the database write to diskIO.
                InstagramLinks.downloadProfilePicture(username, getActivity(), false, new InstagramLinks.DownloadCallback() {
                    @Override
                    public void onSuccess(MediaRef media) {
                        AppDatabase.diskIO.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the background thread because the dialog may have
                                // been detached before this runs; if so, nothing is written.
                                if(getActivity() != null) {
                                    AppDatabase appDatabase = AppDatabase.getDatabase(getActivity().getApplicationContext());
                                    AccountDao accountDao = appDatabase.accountDao();
                                    // A new row starts with order 0 and not visible. An existing
                                    // row keeps its order and visible flag, while its names,
                                    // exists value and updatedAt are refreshed.
                                    MediaRef mediaRef = accountDao.findByCode(media.username);
                                    if(mediaRef == null) {
                                        // The row is built from the username, full name, user id
                                        // and exists value of the returned media, with the current
                                        // time as its updated time.
                                        accountDao.insert(new MediaRef(media.username, media.fullName, media.userId, media.exists, System.currentTimeMillis(), 0, false));
                                    } else {
                                        accountDao.update(new MediaRef(media.username, media.fullName, media.userId, media.exists, System.currentTimeMillis(), mediaRef.order, mediaRef.isVisible));
                                    }
                                    // The shared entry list is republished only when the returned
                                    // media has exists value 2.
                                    if(media.exists == 2) {
                                        ArrayList<MediaRef> references = (ArrayList<MediaRef>) accountDao.getAll();
                                        new Handler(Looper.getMainLooper()).post(() -> CacheLiveData.getEntries().setValue(references));
                                    }
                                }
                            }
                        });
                    }

                    // Completion needs no action here; the picture itself reaches the view through
                    // the CacheLiveData observer above.
                    @Override
                    public void onComplete() {

                    }

                    // A failed fetch leaves the default icon in place and shows no message.
                    @Override
                    public void onFailure() {

                    }

                });
            }
        }

        // Prevents a second child from being added when the view is created again for the same
        // fragment instance.
        if(mediaFragment == null) {
            mediaFragment = DownloadsFragment.newInstance(account);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.user_downloads_container, mediaFragment);
            // commit is asynchronous, so the child is attached after this method returns.
            fragmentTransaction.commit();
        }
        return view;
    }

    /**
     * Only dismisses this dialog. The caller's lists are updated through CacheLiveData
     * instead.
     */
    public void closeDialog() {
        // Dismissing the dialog ends its view lifecycle, so the picture observer registered in
        // onCreateView stops as well.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate and kept for later use by tasks that outlive the dialog.
        context = getContext();
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            account = getArguments().getParcelable("account");
            position = getArguments().getInt("position");
            // The username also names the stored profile picture file.
            username = account.username;
        } else {
            // Without arguments there is no account to show, so the hosting activity is finished
            // instead.
            getActivity().finish();
        }
        // setStyle has to be called here, before the dialog is created, to take effect; it drops
        // the title bar and applies the dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UserDownloadsDialogFragment);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        // After a restore, the framework reattaches the existing DownloadsFragment child before
        // onCreateView runs. Keeping it here makes the null check there skip adding a duplicate.
        // In that case the method returns without calling super.
        if(mediaFragment == null && childFragment instanceof DownloadsFragment) {
            mediaFragment = (DownloadsFragment) childFragment;
            return;
        }
        super.onAttachFragment(childFragment);
    }
}
