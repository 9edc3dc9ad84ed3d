/*
 * Runs a horizontal RecyclerView tray of tracked accounts, with a null placeholder at index 0 that
 * renders as the "add account" button. The account list comes from the entries LiveData in
 * CacheLiveData. On creation the adapter loads accounts from the database on the disk executor and
 * posts them to that LiveData, and its observer rebuilds the list through setAccounts. The add
 * dialog and drag moves change the list in place first and then publish a copy without the
 * placeholder. persistPosition gives a moved account a new order value, writes it to the database
 * and republishes the list. The listening flag lets the adapter skip one echo of a list it has
 * just published.
 */
package instagram.downloader.download.videos.photos.accounts;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.CacheEntryUtils;
import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.downloads.ui.UserDownloadsFragment;
import instagram.downloader.download.videos.photos.cache.ClipboardHelper;
import instagram.downloader.download.videos.photos.cache.DisplayUtils;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {
    /**
     * Index 0 always holds null for the add button, and real accounts start at index 1. Every
     * adapter position therefore maps directly to an index in this list.
     */
    public ArrayList<MediaRef> accounts = new ArrayList<>();
    private androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Zero means the width has not been computed yet. getItemWidth fills it on first use.
     */
    private int cachedItemWidth = 0;
    /**
     * When false, the next entries update reaching the observer is ignored instead of rebuilding
     * the list, and the flag is then set back to true.
     */
    private boolean listening = true;
    /**
     * On a failed load the model is the profile-picture File passed by onBindViewHolder, so
     * deleting it makes later binds fall back to the default icon. Any failure of the cast or the
     * delete is swallowed.
     */
    private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            try {
                ((File) model).delete();
            } catch (Exception ignored) {
            }
            // Returning false leaves Glide to handle the failure in its default way.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide put the loaded drawable into the target as usual.
            return false;
        }
    };

    public AccountsAdapter(androidx.fragment.app.FragmentActivity hostActivity, boolean isMonochrome) {
        this.hostActivity = hostActivity;

        // Add the "add account" button to the collection
        accounts.add(0, null);

        // Both observers are bound to the host activity's lifecycle. This one replaces the whole
        // list unless a just-published copy should be skipped.
        instagram.downloader.download.videos.photos.CacheLiveData.getEntries().observe(hostActivity, new Observer<ArrayList<MediaRef>>() {
            @Override
            public void onChanged(ArrayList<MediaRef> sortedList) {
                if(listening)
                    setAccounts(sortedList);

                // The flag is reset on every delivery, so a single false value suppresses only one
                // update.
                listening = true;
            }
        });

        // The entry itself is not used; a change of the current item just rebinds every visible
        // row.
        instagram.downloader.download.videos.photos.CacheLiveData.getCurrent().observe(hostActivity, new Observer<MediaRef>() {
            @Override
            public void onChanged(MediaRef newItem) {
                notifyDataSetChanged();
            }
        });

        AppDatabase.diskIO.execute(new Runnable() {
            @Override
            public void run() {
                // The query runs on the disk executor, and the result is handed back to the main
                // thread because LiveData.setValue must be called there.
                final ArrayList<MediaRef> accounts = (ArrayList<MediaRef>) AppDatabase.getDatabase(hostActivity.getApplicationContext()).accountDao().getAll();

                // Post it to the main thread
                new Handler(Looper.getMainLooper()).post(() -> instagram.downloader.download.videos.photos.CacheLiveData.getEntries().setValue(accounts));
            }
        });
    }

    /**
     * Builds and shows the add-account dialog, focuses its input after a delay and may prefill it
     * from the clipboard. The OK button does the actual adding.
     */
    private void showAddAccountDialog(final Context context) {
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_add_account, null);

        final EditText input = dialogView.findViewById(R.id.etAddAccount);

        final Pattern validLinkPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/([a-zA-Z0-9._]{1,30})(?:/|/\\?|\\?.*?)?$");

        AlertDialog addAccountDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_title_add_account))
                .setPositiveButton(context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is lowercased before validation, so usernames are stored
                        // lowercase.
                        String username = input.getText().toString().trim().toLowerCase();

                        if (username.isEmpty())
                            return;

                        String type;

                        // A bare username is tried first, and only input that fails that check is
                        // parsed as a profile URL.
                        if (InstagramLinks.isValidUsername(username)) {
                            type = context.getString(R.string.source_username);
                        } else {
                            Matcher matcher = validLinkPattern.matcher(username);

                            if (!matcher.find()) {
                                Toast.makeText(context, context.getString(R.string.message_invalid_username_or_profile_url), Toast.LENGTH_LONG).show();

                                return;
                            }

                            username = matcher.group(1);
                            type = context.getString(R.string.source_profile_url);
                        }

                        // The lookup runs before prependEntry and relies on MediaRef equality for
                        // a freshly built instance. The null placeholder never matches.
                        int oldIndex = accounts.indexOf(new MediaRef(username));

                        CacheEntryUtils.prependEntry(context, username, false, true);

                        // A new account is inserted right after the placeholder. listening is
                        // cleared so that the observer does not call setAccounts and replace the
                        // targeted insert animation with a full refresh.
                        if (oldIndex == -1) {
                            Toast.makeText(context, context.getString(R.string.message_account_added, username), Toast.LENGTH_SHORT).show();

                            accounts.add(1, new MediaRef(username));
                            notifyItemInserted(1);

                            ArrayList<MediaRef> accountsCopy = new ArrayList<>();

                            accountsCopy.addAll(accounts);
                            accountsCopy.remove(0);

                            listening = false;

                            instagram.downloader.download.videos.photos.CacheLiveData.getEntries().setValue(accountsCopy);
                        } else {
                            Toast.makeText(context, context.getString(R.string.message_account_already_exists), Toast.LENGTH_SHORT).show();

                            // An existing account is moved to index 1 with a remove and an insert.
                            // listening stays true here, so the published copy also rebuilds the
                            // list through setAccounts.
                            MediaRef oldItem = accounts.get(oldIndex);

                            accounts.remove(oldIndex);
                            notifyItemRemoved(oldIndex);

                            accounts.add(1, oldItem);
                            notifyItemInserted(1);

                            ArrayList<MediaRef> accountsCopy = new ArrayList<>();

                            accountsCopy.addAll(accounts);
                            accountsCopy.remove(0);

                            instagram.downloader.download.videos.photos.CacheLiveData.getEntries().setValue(accountsCopy);
                        }

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

                        // The profile picture is stored under the username in the profile pics
                        // directory. It is fetched only when that file is missing.
                        if (!new File(MediaFileUtils.getProfilePicsDir(hostActivity), username).exists()) {
                            Toast.makeText(context, context.getString(R.string.message_downloading_profile_photo), Toast.LENGTH_SHORT).show();

                            // Download the user's profile photo
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                InstagramLinks.downloadProfilePicture(username, hostActivity, true, new InstagramLinks.DownloadCallback() {
                                    @Override
                                    public void onSuccess(MediaRef result) {
                                        // exists is updated in place on the listed item without
                                        // notifying the adapter.
                                        CacheEntryUtils.recordAccess(hostActivity, result);

                                        // update the matching item's exists value (if it is listed)
                                        int resultIndex = accounts.indexOf(result);

                                        // The list may have changed while the download ran, so the
                                        // index is checked again before the value is written.
                                        if (resultIndex != -1 && resultIndex < accounts.size())
                                            accounts.get(resultIndex).exists = result.exists;
                                    }

                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public void onComplete() {
                                        if (context != null) {
                                            Bundle params = new Bundle();

                                            params.putString(context.getString(R.string.event_key_source), context.getString(R.string.source_username));

                                            firebaseAnalytics.logEvent(context.getString(R.string.event_profile_pic_downloaded), params);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(context, context.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
                            }
                        }

                        // This event is logged for every accepted entry, both new and already
                        // listed, with type telling whether a username or a profile URL was
                        // entered.
                        Bundle params = new Bundle();

                        params.putString(context.getString(R.string.event_key_type), type);

                        firebaseAnalytics.logEvent(context.getString(R.string.event_add_account), params);
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create();

        // The custom view is attached to the dialog after create() and before show().
        addAccountDialog.setView(dialogView);

        addAccountDialog.show();

        // The delay comes from a resource value. Focus and the soft keyboard are requested only
        // after the dialog has been shown.
        input.postDelayed(new Runnable() {

            @Override
            public void run() {
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);
                input.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
            }
        }, context.getResources().getInteger(R.integer.show_soft_input_delay));

        // Prefill the input with a profile url from the clipboard, unless that account is already added
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(context == null)
                    return;

                String clipboardText = ClipboardHelper.getClipboardText(context);

                if (clipboardText != null) {
                    Matcher clipboardMatcher = validLinkPattern.matcher(clipboardText);

                    // Only text matching the profile-URL pattern can prefill the input, because a
                    // bare username lacks the instagram.com host. The whole clipboard text is
                    // inserted, not the extracted name.
                    if (clipboardMatcher.find()) {
                        String username = clipboardMatcher.group(1);

                        if (!accounts.contains(new MediaRef(username.toLowerCase()))) {
                            input.setText(clipboardText);
                            // Selecting everything lets typing replace the prefilled link at once.
                            input.selectAll();
                        }
                    }
                }
            }
        }, 600);
    }

    /**
     * Gets the width of each item in the recyclerview.
     *
     * @return The width in pixels.
     */
    private int getItemWidth() {
        // Example: with a 1080 px screen and 16 px side padding, (1080 - 32) / 5 = 209 px, capped
        // at profile_pic_max_size. A result of 0 would leave the cache unset and be recomputed on
        // each call.
        if (cachedItemWidth == 0) {
            // Horizontal padding of the tray
            final int padding = hostActivity.getResources().getDimensionPixelSize(R.dimen.accounts_tray_padding_horizontal);
            // Fit a maximum of 5 items on the screen
            final int itemsOnScreen = 5;

            // Return the width of each item by dividing the screen width by the amount of items
            this.cachedItemWidth = Math.min((DisplayUtils.getScreenWidth(hostActivity.getApplicationContext()) - padding * 2) / itemsOnScreen, hostActivity.getResources().getDimensionPixelSize(R.dimen.profile_pic_max_size));
        }

        return this.cachedItemWidth;
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        // Position 0 is always the placeholder, so it gets the fixed label and icon and never
        // touches the list entry.
        if (position == 0) {
            // This is the "add account" button

            // Set the text
            holder.usernameText.setText(hostActivity.getString(R.string.item_username_add_account));

            // Set the image
            holder.profileImage.setImageResource(R.drawable.ic_add_account);
        } else {
            // This is an account

            // Get the username
            String username = accounts.get(position).username;

            // Set the text
            holder.usernameText.setText(username);

            File destinationFile = new File(MediaFileUtils.getProfilePicsDir(hostActivity), username);

            // The picture is loaded only when a downloaded file exists; otherwise the default
            // account icon is shown.
            if(destinationFile.exists()) {
                // Load the image
                RequestBuilder glideRequest = Glide.with(hostActivity)
                        .load(destinationFile)
                        .transform(new RoundedCorners(hostActivity.getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                        .dontAnimate();

                // If decoding fails, the listener deletes the file, so the next bind shows the
                // default icon.
                glideRequest.listener(glideListener);

                glideRequest.into(holder.profileImage);
            }
            else {
                holder.profileImage.setImageResource(R.drawable.ic_account);
            }
        }
    }

    /**
     * Shifts every item between the two indexes one step towards fromPosition, then drops the
     * moved item at toPosition. Example: moving 1 to 3 in [null, A, B, C, D] gives [null, B, C, A,
     * D]. This changes memory only; persistPosition stores the result.
     */
    public void moveAccount(int fromPosition, int toPosition) {
        MediaRef movedAccount = accounts.get(fromPosition);

        int shift = fromPosition < toPosition ? 1 : -1;

        // shift is +1 when moving down the list and -1 when moving up, so the loop always walks
        // from fromPosition towards toPosition.
        for (int i = fromPosition; i != toPosition; i += shift) {
            accounts.set(i, accounts.get(i + shift));
        }

        accounts.set(toPosition, movedAccount);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(hostActivity);

        // There is a single view type, so the placeholder and the accounts share the same item
        // layout.
        return new AccountViewHolder(inflater.inflate(R.layout.item_account, parent, false));
    }

    /**
     * The list is kept in descending order values. Only the moved account gets a new order value,
     * chosen to fall between its new neighbours. position is an adapter index, so the placeholder
     * at 0 is never used as a neighbour.
     */
    public void persistPosition(int position) {
        // The disk thread works on a copy taken here, as the main thread changes the list.
        final ArrayList<MediaRef> accounts = new ArrayList<>(this.accounts);
        // The copy holds the same MediaRef objects, so order changes made on the disk thread are
        // also visible to items in the adapter's list.
        AppDatabase.diskIO.execute(new Runnable() {
            @Override
            public void run() {
                AccountDao accountDao = AppDatabase.getDatabase(hostActivity.getApplicationContext()).accountDao();
                int lastIndex = accounts.size() - 1;

                MediaRef account = accounts.get(position);

                // For the top slot, example: a next account at 5 MiB gives the moved account 6
                // MiB.
                if (position == 1) {
                    // At the top the order is 1 MiB above the next account's order, so it sorts
                    // first.
                    account.order = accounts.get(position + 1).order + 1048576; // 1MiB
                } else if (position == lastIndex) {
                    // At the bottom the order is 1 MiB below the previous account's order.
                    account.order = accounts.get(position - 1).order - 1048576; // 1MiB
                } else {
                    long next = accounts.get(position + 1).order;
                    // Example: neighbours of 3 MiB and 1 MiB give 2 MiB. Once neighbouring orders
                    // differ by 1, the integer average equals next and no gap is left.
                    long averageOfNext = (accounts.get(position - 1).order + next) / 2;

                    if (averageOfNext != next) {
                        // The average of order sums fits
                        account.order = averageOfNext;
                    } else {
                        // Reset orders
                        for (int i = 1; i < lastIndex + 1; i++) {
                            MediaRef a = accounts.get(i);

                            a.order = (lastIndex - i) * 1048576; // 1MiB
                        }

                        // Persist the new orders
                        MediaFileUtils.saveInBatches(accountDao, new ArrayList<>(accounts.subList(1, lastIndex + 1)));

                        // The account is now surrounded up by accounts with known orders in descending order
                        // Simply fit the account in the middle of this range
                        account.order = (accounts.get(position + 1).order + accounts.get(position - 1).order) / 2;
                    }
                }

                // Persist the account's new order
                accountDao.update(account);

                // The list without the placeholder is published on the main thread, and the
                // observer then rebuilds the adapter from it with the new orders.
                new Handler(Looper.getMainLooper()).post(() -> instagram.downloader.download.videos.photos.CacheLiveData.getEntries().setValue(new ArrayList<>(accounts.subList(1, lastIndex + 1))));
            }
        });
    }

    /**
     * The caller's list is copied into the adapter's list and the placeholder is put back at index
     * 0. Every row is then rebound.
     */
    public void setAccounts(ArrayList<MediaRef> accountsCollection) {
        accounts.clear();
        accounts.addAll(accountsCollection);
        accounts.add(0, null);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count includes the placeholder, so it is one more than the number of accounts.
        return accounts.size();
    }

    /**
     * Sizes each item from getItemWidth so that up to five items fit across the tray. Padding,
     * ring and picture are scaled in the ratio 4 : 72 : 56 of an 80-unit width.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView profileImage;
        TextView usernameText;
        View colorBackground;
        FrameLayout profileFrame;

        AccountViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;

            profileImage = itemView.findViewById(R.id.ivProfilePic);
            colorBackground = itemView.findViewById(R.id.vColorBg);
            profileFrame = itemView.findViewById(R.id.flProfilePic);
            usernameText = itemView.findViewById(R.id.tvUsername);

            ViewGroup.LayoutParams itemParams = this.itemView.getLayoutParams();
            ViewGroup.LayoutParams profileFrameParams = profileFrame.getLayoutParams();
            ViewGroup.LayoutParams profileImageParams = profileImage.getLayoutParams();
            ViewGroup.LayoutParams colorBackgroundParams = colorBackground.getLayoutParams();

            itemParams.width = getItemWidth();

            int paddingDp = 4;
            int profile_pic_size = 56;
            int ring_size = 72;
            // Since we want a fixed number of 5 items on the screen, scale the tray by varying the size of the items, with a padding of 4/80
            int padding = (getItemWidth() * paddingDp) / (ring_size + paddingDp + paddingDp);

            this.itemView.setPadding(padding, padding, padding, padding);

            profileFrameParams.width = profileFrameParams.height = (getItemWidth() * ring_size) / (ring_size + paddingDp + paddingDp);
            colorBackgroundParams.height = profileImageParams.height = colorBackgroundParams.width = profileImageParams.width = (getItemWidth() * profile_pic_size) / (ring_size + paddingDp + paddingDp);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Bundle();

                    // Position 0 opens the add dialog. Other positions open that account's
                    // downloads with its current adapter position. NO_POSITION, returned while the
                    // item is no longer bound to a valid position, is ignored.
                    if (getAdapterPosition() == 0) {
                        showAddAccountDialog(hostActivity);
                    } else if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                        UserDownloadsFragment.newInstance(accounts.get(getAdapterPosition()), getAdapterPosition()).show(hostActivity.getSupportFragmentManager(), "user_downloads");
                    }
                }
            });
        }
    }
}
