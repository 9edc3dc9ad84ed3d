/*
 * Lets the user browse the device file system starting from the saved download location, either to
 * pick a folder, whose path is returned in the "path" result extra, or, in explorer mode, only to
 * view, open, rename and delete entries. loadDirectory lists a folder on a background thread, then
 * on the UI thread swaps the shared items list and currentDir, refreshes the header and adapter,
 * and points a DirectoryObserver at the new folder. DirectoryAdapter and its two holders read
 * items directly and send menu actions back to the activity's rename, delete and returnPath
 * methods. Each storage action first checks the write permission and, if it is missing, requests
 * it with a code that onRequestPermissionsResult maps back to the same action. The observer only
 * raises contentChanged, which onRestart uses, together with a permission loss recorded in onStop,
 * to decide whether to reload.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.downloads.ui.FileOptionsSheet;
import instagram.downloader.download.videos.photos.downloads.ui.FileActionMenu;
import instagram.downloader.download.videos.photos.cache.DialogHelper;
import instagram.downloader.download.videos.photos.cache.FileCache;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.cache.SharedFileWatcher;
import instagram.downloader.download.videos.photos.widget.DelayedProgressBar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Set;

/**
 * Each change to the listing (create, rename, delete) edits items in place and then calls a
 * refresh method, so the count text, empty view and adapter stay in step with the list.
 */
public class DirectoryPickerActivity extends AuthBaseActivity {
    /**
     * Alias for the activity, used by the inner classes and dialogs wherever a Context is needed.
     */
    Context context = this;

    /**
     * Directory whose contents items holds; loadDirectory sets it only after the new listing
     * arrives, so it still names the old folder while a load is running.
     */
    File currentDir;
    /**
     * Entries of currentDir, folders first and without names starting with a dot; loadDirectory
     * replaces the whole list, the dialogs edit it in place, and the adapter reads it by position.
     */
    ArrayList<File> items = new ArrayList<>();

    /**
     * Created once in onCreate; it has no list of its own and reads items each time it is asked.
     */
    private DirectoryAdapter adapter;
    private ImageView goBackButton;
    private TextView dirName;
    private TextView itemNumber;
    /**
     * Shown by the refresh methods when items is empty, and hidden at the start of every load.
     */
    private View noFoldersLayout;
    private RecyclerView recyclerView;
    /**
     * Watcher on currentDir; watchDirectory keeps at most one alive and onDestroy stops it.
     */
    private DirectoryObserver directoryObserver;
    /**
     * Set in onStop when the write permission is missing, so that onRestart reloads once the
     * permission is back.
     */
    private boolean permissionDeniedOnStop;

    /**
     * Raised by DirectoryObserver for media changes; cleared in onStop and after the reload in
     * onRestart, so only changes made while the screen is stopped lead to a reload.
     */
    private boolean contentChanged = false;

    /**
     * Read from the "explorer" intent extra; when true the select button is hidden and the folder
     * menu receives setSelectHidden(true).
     */
    private boolean explorerMode = false;

    private FirebaseAnalytics analytics;

    // Loading
    DelayedProgressBar progressBar;

    @Override
    public void finish() {
        // The close animation is applied right after finishing so that it replaces the default
        // exit transition; onCreate does the same with the open animation.
        super.finish();
        overridePendingTransition(R.anim.media_close_enter, R.anim.media_close_exit);
    }

    // Watch directory
    class DirectoryObserver extends SharedFileWatcher {
        /**
         * Watches the given path; events only start once watchDirectory calls startWatching.
         */
        public DirectoryObserver(String path) {
            super(path);
        }

        @Override
        public void onFileEvent(int event, String path) {

            // Only creation, deletion and moves into or out of the folder count, and only when the
            // name matches the image or video pattern; other events, such as a modification, never
            // set the flag. The event code is compared for equality, so a value carrying extra
            // flag bits would not match.
            if ((event == FileObserver.CREATE || event == FileObserver.DELETE
                    || event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO)
                    && (MediaFileUtils.imagePattern.matcher(path).matches()
                    || MediaFileUtils.videoPattern.matcher(path).matches())) {
                // Only a flag is set here; the reload itself waits for onRestart.
                contentChanged = true;
            }

        }
    }

    // Adapter and ViewHolders for the items in the list
    class DirectoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Cached pixel size for thumbnails; 0 means it has not been read yet, see getIconSize.
         */
        private int iconSize = 0;

        /**
         * Row for a directory: a tap opens it, while the more button or a long press opens the
         * folder actions menu.
         */
        public class FolderViewHolder extends RecyclerView.ViewHolder {

            public View root;
            public TextView folderName;
            public ImageView moreButton;

            /**
             * Set on every bind, so the listeners always act on the folder this recycled row
             * currently shows.
             */
            public File folder;

            public FolderViewHolder(View v) {
                super(v);

                root = v;

                folderName = v.findViewById(R.id.tvFileName);
                ImageView icon = v.findViewById(R.id.ivIcon);
                moreButton = v.findViewById(R.id.ivMore);


                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the folder and scrolls to the top; the header and currentDir
                        // change only when the listing finishes.
                        getActivity().loadDirectory(folder, true);
                    }
                });

                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenu();
                    }
                });

                root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press so that no click fires after it.
                        showMenu();
                        return true;
                    }
                });
            }

            /**
             * Builds a fresh menu each time; the listener reads getAdapterPosition when an action
             * is chosen, so the index is the row's position at that moment rather than when the
             * menu opened.
             */
            private void showMenu() {
                FileActionMenu folderMenu = new FileActionMenu();
                folderMenu.setSelectHidden(explorerMode);
                folderMenu.setListener(new FileActionMenu.FolderOptionsListener() {
                    @Override
                    public void onSelect() {
                        // Return the folder and exit
                        getAdapter().getActivity().returnPath(folder.getPath());
                        // returnPath only stores the result; finishing right after delivers the
                        // "path" extra to the caller.
                        DirectoryPickerActivity.this.finish();
                    }

                    @Override
                    public void onDelete() {
                        // The delete goes through a confirmation dialog, and isDir true makes it
                        // run deleteFolder on a background thread.
                        getAdapter().getActivity().showDeleteDialog(folder, getAdapterPosition(), true);
                    }

                    @Override
                    public void onRename() {
                        // Opens the rename dialog in its folder wording; on success the row at
                        // this position is replaced in place.
                        getAdapter().getActivity().showRenameDialog(folder, getAdapterPosition(), true);
                    }
                });

                // The current time in milliseconds serves as the fragment tag, giving each shown
                // menu its own tag.
                folderMenu.show(getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
            }

            private DirectoryAdapter getAdapter() {
                return DirectoryAdapter.this;
            }
        }

        /**
         * Row for a file: images and videos show a thumbnail, other files a generic icon; a tap
         * opens the file, and the more button or a long press shows the file options sheet.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {

            public View root;
            public ImageView icon;
            public TextView fileName;
            public ImageView moreButton;
            public View videoLayer;
            public View errorLayout;
            public View holderLayout;

            /**
             * Set on every bind, like folder in FolderViewHolder.
             */
            public File file;

            public FileViewHolder(View v) {
                super(v);

                root = v;
                videoLayer = v.findViewById(R.id.videoDecoratedLayer);
                errorLayout = v.findViewById(R.id.errorLayout);
                holderLayout = v.findViewById(R.id.vHolder);
                fileName = v.findViewById(R.id.tvFileName);
                icon = v.findViewById(R.id.ivIcon);
                moreButton = v.findViewById(R.id.ivMore);

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The media player receives the whole current listing through
                        // FileCache.tempFiles, replacing whatever was in it before; the position
                        // extra indexes into that copy, which contains the folders too because it
                        // is all of items.
                        FileCache.tempFiles.clear();
                        FileCache.tempFiles.addAll(items);

                        String name = file.getName();
                        // Images and videos go to the in-app player; any other file is handed to
                        // another app with a view intent.
                        if (MediaFileUtils.imagePattern.matcher(name).matches()
                                || MediaFileUtils.videoPattern.matcher(name).matches()) {

                            // Open in the media player
                            context.startActivity(new Intent(context, MediaPlayerActivity.class)
                                    .putExtra("position", getAdapterPosition())
                                    .putExtra("source", context.getString(R.string.source_directory_picker)));
                        } else {

                            // Open with default app
                            String mime = MediaFileUtils.getMimeType(file);
                            Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                            // The file is shared through a content URI from the app's
                            // FileProvider, whose authority is the package name plus
                            // ".fileprovider", with read and write grants so the receiving app can
                            // open it.
                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                            nextIntent.setDataAndType(uri, mime);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            nextIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // When no app can handle the MIME type, startActivity throws
                            // ActivityNotFoundException and a toast is shown instead.
                            try {
                                context.startActivity(nextIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(DirectoryPickerActivity.this,
                                        getString(R.string.message_no_supported_app_found),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenu();
                    }
                });

                root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMenu();
                        return true;
                    }
                });
            }

            /**
             * Only onDelete acts: it deletes at once through deleteFile, with no confirmation
             * dialog from this class; the other callbacks are left empty.
             */
            private void showMenu() {
                FileOptionsSheet sheet = FileOptionsSheet.newInstance(file,
                        context.getString(R.string.source_directory_picker));
                sheet.setListener(new FileOptionsSheet.FileOptionsListener() {
                    @Override
                    public void onResult(boolean fileDeleted) {
                    }

                    @Override
                    public void onDelete() {
                        getAdapter().getActivity().deleteFile(file, getAdapterPosition());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onSelect(int selected) {
                    }

                });
                sheet.show(getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
            }

            private DirectoryAdapter getAdapter() {
                return DirectoryAdapter.this;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates the folder row and 1 the file row, matching getItemViewType; no
            // other type is produced there, so the null return is not reached.
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_directory_folder, parent, false);
                return new FolderViewHolder(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_directory_file, parent, false);
                return new FileViewHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's view type, which RecyclerView set from getItemViewType
            // for this position.
            if (holder.getItemViewType() == 0) {
                bindFolder((FolderViewHolder) holder, position);
            } else if (holder.getItemViewType() == 1) {
                bindFile((FileViewHolder) holder, position);
            }
        }

        private int getIconSize() {
            // Reads the dimension on first use and caches it; a dimension of 0 would simply be
            // read again on every call.
            if (iconSize == 0)
                iconSize = context.getResources().getDimensionPixelSize(R.dimen.directory_icon_size);
            return iconSize;
        }

        /**
         * Holders are recycled, so every view an earlier bind may have changed (error layout,
         * thumbnail frame, video layer) is reset here for the new file.
         */
        private void bindFile(FileViewHolder holder, int position) {
            File file = items.get(position);
            holder.file = file;
            holder.fileName.setText(file.getName());
            // Cleared first because a failed load for a previous file may have made it visible.
            holder.errorLayout.setVisibility(View.GONE);
            boolean isImage = MediaFileUtils.imagePattern.matcher(file.getName()).matches();
            if (isImage || MediaFileUtils.videoPattern.matcher(file.getName()).matches()) {
                holder.holderLayout.setVisibility(View.VISIBLE);
                // Glide loads the file itself, downsampled to the icon size and without a
                // crossfade, and ties the request to this activity's lifecycle.
                RequestBuilder<Drawable> requestBuilder = Glide.with(DirectoryPickerActivity.this)
                        .load(file)
                        .override(getIconSize())
                        .dontAnimate();
                requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the target's image view's parent is taken as a FrameLayout
                        // and its child at index 3 is made visible; any cast or index problem is
                        // caught and ignored. Returning false leaves Glide's own failure handling
                        // in place.
                        try {
                            ViewTarget imageTarget = (ViewTarget) target;
                            FrameLayout parentLayout = (FrameLayout) imageTarget.getView().getParent();
                            FrameLayout errorLayout = (FrameLayout) parentLayout.getChildAt(3);
                            errorLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // false lets Glide set the loaded drawable on the view as usual.
                        return false;
                    }
                });
                requestBuilder.into(holder.icon);
                // Videos get the extra video layer over the thumbnail; images hide it.
                if (isImage) {
                    holder.videoLayer.setVisibility(View.GONE);
                } else {
                    holder.videoLayer.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-media files get a static icon, and both thumbnail layers are hidden so
                // nothing from a previous bind remains.
                holder.icon.setImageResource(R.drawable.ic_file);
                holder.holderLayout.setVisibility(View.GONE);
                holder.videoLayer.setVisibility(View.GONE);
            }
        }

        private void bindFolder(FolderViewHolder holder, int position) {
            File folder = items.get(position);
            holder.folder = folder;
            // Folder rows only need their name set on each bind.
            holder.folderName.setText(folder.getName());
        }

        public DirectoryAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Directories map to type 0 and everything else, including an entry that no longer
            // exists, to type 1.
            File item = items.get(position);
            if (item.isDirectory())
                return 0;
            else
                return 1;
        }

        private DirectoryPickerActivity getActivity() {
            return DirectoryPickerActivity.this;
        }
    }

    // Whether the parent directory can be opened
    private boolean canGoUp(File file) {
        // Needs both a parent and read access to it; at the root "/" getParentFile returns null,
        // so the button is disabled there.
        File parentDir = file.getParentFile();

        return (parentDir != null && parentDir.canRead());
    }

    /**
     * Called from refreshList, so the go-up button follows each newly loaded directory.
     */
    private void updateGoBackState(File file) {
        goBackButton.setEnabled(canGoUp(file));
    }

    /**
     * Created lazily by showProgress and reused for every later folder delete.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates a folder in currentDir from the typed name and puts it at the top of the list
     * without reloading.
     */
    private void showNewFolderDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_folder, null);
        final EditText editText = view.findViewById(R.id.etNewFolder);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(getString(R.string.dialog_title_new_folder))
                .setMessage(null)
                .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String input = editText.getText().toString();
                        String folderName = input.trim();
                        // A completely empty field does nothing; a name of only spaces passes this
                        // check, trims to empty and gets the invalid-name message. The length
                        // limit applies to the trimmed name, so 255 characters are accepted and
                        // 256 rejected.
                        if (!input.isEmpty()) {
                            // Check name length
                            if (folderName.length() < 256) {
                                // A slash would turn the name into a nested path, so it is
                                // rejected along with an empty name.
                                if (folderName.isEmpty() || folderName.contains("/")) {
                                    Toast.makeText(context, getString(R.string.message_invalid_folder_name),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    File newFolder = new File(currentDir, folderName);

                                    // An existing entry of that name gets its own message before
                                    // mkdir is tried.
                                    if (!newFolder.exists()) {
                                        if (newFolder.mkdir()) {

                                            Toast.makeText(context, getString(R.string.message_folder_created, folderName),
                                                    Toast.LENGTH_LONG).show();

                                            // Inserted at index 0, ahead of the folders-first
                                            // order, so the new folder shows at the top until the
                                            // next full load; refreshList then updates the count
                                            // and scrolls up.
                                            items.add(0, newFolder);
                                            refreshList(true);

                                            analytics.logEvent(getString(R.string.event_new_folder), null);
                                        } else {
                                            Toast.makeText(context, getString(R.string.message_failed_to_create_folder),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(context, getString(R.string.message_folder_exists),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.message_folder_name_too_long),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                    }
                })
                .create();

        // The view is attached after create and before show so the dialog displays the text field.
        dialog.setView(view);
        dialog.show();

        // Focus and the soft keyboard are requested after a delay read from resources, once the
        // dialog is on screen.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, getResources().getInteger(R.integer.show_soft_input_delay));
    }

    private void reloadCurrent() {
        // Reloads the same folder without scrolling, keeping the user's place in the list.
        loadDirectory(currentDir, false);
    }

    private void goUp() {
        File parent = currentDir.getParentFile();
        // Does nothing at the file system root, where there is no parent.
        if (parent != null) {
            loadDirectory(parent, true);
        }
    }

    private void returnPath(String path) {
        // Only sets RESULT_OK with the path in the "path" extra; each caller calls finish itself.
        Intent data = new Intent().putExtra("path", path);
        setResult(RESULT_OK, data);
    }

    /**
     * Counts occurrences of ch; updateDirName uses it to measure how many slashes a path has.
     */
    private int countChar(String value, char ch) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == ch) {
                count++;
            }
        }

        return count;
    }

    /**
     * Shortens the header path to its last two segments. Example: "/storage/emulated/0/Download"
     * has four slashes; the loop cuts at the slash after the first segment to get
     * "/emulated/0/Download", then again to get "/0/Download", which has two, and the leading
     * slash is dropped to show "0/Download".
     */
    private void updateDirName() {
        final String value = currentDir.getPath();
        // Runs as a task posted to the header view, on the UI thread.
        dirName.post(new Runnable() {
            @Override
            public void run() {
                TextPaint paint = dirName.getPaint();
                String path = value;
                while (countChar(path, '/') > 2) {
                    int index = path.indexOf("/", 1);
                    if (index > 1)
                        path = path.substring(index, path.length());
                }

                // A path with at most one slash, such as "/storage", leaves the previous text
                // unchanged.
                if (countChar(path, '/') > 1)
                    dirName.setText(path.substring(1, path.length()));
            }
        });

    }

    /**
     * Renames a file or folder in place and, when the renamed entry is the download location or a
     * saved location, carries the new path into the settings.
     */
    private void showRenameDialog(final File file, final int position, final boolean isDir) {
        final String name = file.getName();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_folder, null);
        final EditText editText = view.findViewById(R.id.etNewFolder);
        editText.setText(name);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setMessage(null)
                .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String input = editText.getText().toString();
                        String newName = input.trim();
                        // Same input rules as the new-folder dialog: an empty field does nothing,
                        // a blank or slash-containing name is invalid, and the trimmed name must
                        // be under 256 characters; isDir only selects the folder or file wording.
                        if (!input.isEmpty()) {
                            if (newName.length() < 256) {
                                if (newName.isEmpty() || newName.contains("/")) {
                                    if (isDir)
                                        Toast.makeText(context, getString(R.string.message_invalid_folder_name),
                                                Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, getString(R.string.message_invalid_file_name),
                                                Toast.LENGTH_LONG).show();
                                } else {
                                    // The new name stays in the same parent folder, so this
                                    // renames without moving.
                                    File newNameFile = new File(file.getParent(), newName);

                                    if (!newNameFile.exists()) {
                                        // Both checks compare against the old path and are taken
                                        // before renameTo, while the settings still store that
                                        // path.
                                        String downloadRoot = SettingsStore.getDownloadLocation(context);
                                        Set<String> foldersSet = SettingsStore.getLocationHistory(context).keySet();
                                        boolean isDownloadRoot = file.getPath().equals(downloadRoot);
                                        boolean isSaved = foldersSet.contains(file.getPath());
                                        if (file.renameTo(newNameFile)) {
                                            if (isDir)
                                                Toast.makeText(context, getString(R.string.message_folder_renamed, name, newName),
                                                        Toast.LENGTH_LONG).show();
                                            else
                                                Toast.makeText(context, getString(R.string.message_file_renamed, name, newName),
                                                        Toast.LENGTH_LONG).show();

                                            // The row keeps its position; the list is not
                                            // re-sorted after a rename.
                                            items.set(position, newNameFile);
                                            updateAfterRename(position);

                                            // The download-location case takes priority; a saved
                                            // location is only updated in the else branch. Either
                                            // way 1 is set on CacheLiveData.getCount() after the
                                            // settings change.
                                            if (isDownloadRoot) {
                                                SettingsStore.renameLocation(context, downloadRoot, newNameFile.getPath());
                                                SettingsStore.setDownloadLocation(context, newNameFile.getPath());
                                                CacheLiveData.getCount().setValue(1);
                                            } else if (isSaved) {
                                                SettingsStore.renameLocation(context, file.getPath(), newNameFile.getPath());
                                                CacheLiveData.getCount().setValue(1);
                                            }
                                        } else {
                                            if (isDir)
                                                Toast.makeText(context, getString(R.string.message_failed_to_rename_folder),
                                                        Toast.LENGTH_LONG).show();
                                            else
                                                Toast.makeText(context, getString(R.string.message_failed_to_rename_file),
                                                        Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        if (isDir)
                                            Toast.makeText(context, getString(R.string.message_folder_exists),
                                                    Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(context, getString(R.string.message_file_exists),
                                                    Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (isDir)
                                    Toast.makeText(context, getString(R.string.message_folder_name_too_long),
                                            Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(context, getString(R.string.message_file_name_too_long),
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                    }
                })
                .create();
        // The title is chosen after create because the same builder serves both the file and the
        // folder wording.
        if (isDir)
            dialog.setTitle(getString(R.string.dialog_title_rename_folder));
        else
            dialog.setTitle(getString(R.string.dialog_title_rename_file));
        dialog.setView(view);
        dialog.show();
        // The whole current name is selected so that typing replaces it.
        editText.selectAll();

        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * Asks for confirmation and then deletes: folders go through deleteFolder on a background
     * thread, files through deleteFile directly.
     */
    private void showDeleteDialog(final File file, final int position, final boolean isDir) {
        final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        if (isDir)
                            deleteFolder(file, position);
                        else
                            deleteFile(file, position);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                    }
                })
                .create();
        if (isDir) {
            dialog.setTitle(getString(R.string.dialog_title_delete_folder));
            dialog.setMessage(getString(R.string.dialog_message_delete_folder, file.getName()));
        } else {
            dialog.setTitle(getString(R.string.dialog_title_delete_file));
            dialog.setMessage(getString(R.string.dialog_message_delete_file, file.getName()));
        }
        dialog.show();
    }

    /**
     * Must run after the entry is removed from items so the count and the removal notice match the
     * list. Example: removing one of two entries leaves size 1 and shows the single-item message.
     */
    final void updateAfterRemove(int position) {
        int size = items.size();
        noFoldersLayout.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        itemNumber.setText(size == 1 ?
                getString(R.string.message_1_item) :
                getString(R.string.message_n_items, size));
        adapter.notifyItemRemoved(position);
    }

    /**
     * Same header update as updateAfterRemove, but it notifies a change in place because a rename
     * keeps the size.
     */
    private void updateAfterRename(int position) {
        int size = items.size();
        noFoldersLayout.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        itemNumber.setText(size == 1 ?
                getString(R.string.message_1_item) :
                getString(R.string.message_n_items, size));
        adapter.notifyItemChanged(position);
    }

    /**
     * Deletes everything inside file, depth first, but not file itself; deleteFolder removes that
     * last. The cancel flag is checked before each entry, so a cancel stops at the next entry and
     * leaves the rest. Failed deletes are ignored here; a leftover entry shows up later as a
     * failed delete of the top folder, since a non-empty directory cannot be deleted.
     */
    final void deleteRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (final File child : files) {
                if (deleteCancelled)
                    return;
                if (child.isDirectory()) {
                    deleteRecursive(child);
                    try {
                        child.delete();
                    } catch (Exception e) {
                    }
                } else if (child.exists()) {
                    // For a plain file the recursive call finds no children, because listFiles
                    // returns null for a non-directory, and returns at once.
                    deleteRecursive(child);
                    try {
                        child.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Deletes a single file on the UI thread, then removes its row and updates the media helpers;
     * any exception ends the method with no message.
     */
    private void deleteFile(File file, int position) {
        try {
            if (file.delete()) {
                items.remove(position);
                updateAfterRemove(position);
                // Only names ending in .mp4 or .jpg are rescanned with scanMediaFile, while
                // refreshAfterDelete gets the file on every successful delete.
                if (file.getName().endsWith(".mp4")
                        || file.getName().endsWith(".jpg"))
                    MediaFileUtils.scanMediaFile(context, file);

                // A one-element list is built because refreshAfterDelete takes a list.
                MediaFileUtils.refreshAfterDelete(new ArrayList<File>() {{
                    add(file);
                }}, context);
                Toast.makeText(context, getString(R.string.message_file_deleted, file.getName()),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.message_failed_to_delete_file),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Written by the cancel button on the UI thread and read by the delete thread, so it is
     * volatile.
     */
    volatile boolean deleteCancelled = false;

    /**
     * Shows the progress dialog, deletes on a new thread and applies the result on the UI thread.
     */
    private void deleteFolder(final File file, final int position) {
        // Reset before each delete so that a cancel from an earlier run cannot stop this one.
        deleteCancelled = false;
        showProgress(getString(R.string.dialog_message_deleting));
        new Thread(new Runnable() {

            @Override
            public void run() {
                deleteRecursive(file);

                // Maybe cancelled
                if (deleteCancelled) {
                    // On cancel the thread leaves without touching the UI, because the cancel
                    // button already dismissed the dialog and reloaded the folder; the flag is
                    // reset so the next delete starts clear.
                    deleteCancelled = false;
                    return;
                }

                boolean result = false;
                try {
                    // Succeeds only if deleteRecursive emptied the folder.
                    result = file.delete();
                } catch (Exception e) {
                }
                final boolean deleted = result;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (deleted) {

                            // Runs on the UI thread, where items and the adapter may be changed.
                            items.remove(position);
                            Toast.makeText(context, getString(R.string.message_folder_deleted, file.getName()),
                                    Toast.LENGTH_LONG).show();
                            updateAfterRemove(position);

                            // If the download path is deleted we update it
                            final String root = SettingsStore.getDownloadLocation(context);
                            // Example: deleting "/sdcard/Pics" resets a download location of
                            // "/sdcard/Pics" or "/sdcard/Pics/Insta", but not "/sdcard/Pictures",
                            // because the prefix test appends the separator. The old location is
                            // removed from the saved list, the default downloads path becomes the
                            // download location, and 1 is set on CacheLiveData.getCount().
                            if (root.equals(file.getPath()) || root.startsWith(file.getPath() + File.separator)) {
                                SettingsStore.removeLocations(context, new ArrayList<String>() {{
                                    add(root);
                                }});
                                SettingsStore.setDownloadLocation(context, MediaFileUtils.getDownloadsPath());
                                CacheLiveData.getCount().setValue(1);
                            }

                        } else {
                            Toast.makeText(DirectoryPickerActivity.this,
                                    getString(R.string.message_failed_to_delete_folder),
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                });
            }
        }).start();
    }


    /**
     * The dialog and its cancel button are built once; later calls only change the title and show
     * it again. It cannot be cancelled by back or an outside touch, so the button is the only way
     * to stop a delete.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(null);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.button_text_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // Sets the volatile flag that the delete thread checks between
                                // entries.
                                deleteCancelled = true;
                                dialog.dismiss();

                                // We must reload the directory (because maybe some content has been deleted)
                                reloadCurrent();
                            }
                        }
                    });
        }
        progressDialog.setTitle(message);
        progressDialog.show();
    }

    final void dismissProgress() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stops any previous watcher first so that only the current folder can raise contentChanged.
     */
    final void watchDirectory(String path) {
        if (directoryObserver != null) {
            directoryObserver.stopWatching();
            directoryObserver = null;
        }
        directoryObserver = new DirectoryObserver(path);
        directoryObserver.startWatching();
    }

    /**
     * Rebuilds the visible state from items and currentDir: empty view, item count, header path,
     * go-up button and every row. Example: 0 entries shows the empty layout and the n-items
     * message with 0; 1 entry uses the single-item message.
     */
    final void refreshList(boolean scrollTop) {
        int size = items.size();
        noFoldersLayout.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        itemNumber.setText(size == 1 ?
                getString(R.string.message_1_item) :
                getString(R.string.message_n_items, size));
        updateDirName();
        updateGoBackState(currentDir);
        adapter.notifyDataSetChanged();
        if(scrollTop)
            recyclerView.scrollToPosition(0);
    }

    /**
     * Listing and sorting run on a new thread; every field and view change happens in the
     * runOnUiThread block. The empty layout is hidden up front so it does not stay on screen under
     * the progress bar while loading.
     */
    private void loadDirectory(final File file, final boolean scrollTop) {
        progressBar.show();
        noFoldersLayout.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                final ArrayList<File> list = MediaFileUtils.listFilesFiltered(file, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Hidden entries, whose names start with a dot, are left out.
                        return !name.startsWith(".");
                    }
                });
                MediaFileUtils.sortFoldersFirst(list);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // items is replaced rather than edited, so the adapter sees the new list
                        // once refreshList notifies it.
                        items = list;
                        // hide progress bar
                        progressBar.hide();
                        currentDir = file;
                        refreshList(scrollTop);
                        // Re-pointed at the folder after each load, including reloads of the same
                        // folder.
                        watchDirectory(currentDir.getPath());
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the views and buttons and loads the download location, first requesting the
        // storage permission when it is missing.
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent(getString(R.string.event_directory_picker_activity), null);

        overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);

        // On restore, MainActivity is brought forward with CLEAR_TOP and SINGLE_TOP; the rest of
        // this method still runs afterwards.
        if (savedInstanceState != null) {
            // Restored from a saved state, go back to the main screen
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        setContentView(R.layout.activity_directory_picker);

        Intent data = getIntent();
        // explorerMode stays false unless the "explorer" extra is present.
        if (data != null && getIntent().hasExtra("explorer"))
            explorerMode = getIntent().getBooleanExtra("explorer", false);

        noFoldersLayout = findViewById(R.id.noFoldersLayout);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.rvDirectories);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Browsing always starts at the saved download location.
        currentDir = new File(SettingsStore.getDownloadLocation(context));
        adapter = new DirectoryAdapter();
        recyclerView.setAdapter(adapter);

        // Path
        dirName = findViewById(R.id.tvDirName);
        itemNumber = findViewById(R.id.tvItemNumber);
        // Called before any listing so the header shows the start path at once.
        updateDirName();

        // Go up
        goBackButton = findViewById(R.id.ivGoBack);
        // Going up needs the write permission; without it the request uses code 1006, which
        // onRequestPermissionsResult turns back into goUp.
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request storage permission if needed
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1006);
                } else
                    goUp();
            }
        });

        // Select
        ExtendedFloatingActionButton selectButton = findViewById(R.id.btnSelect);
        selectButton.setVisibility(explorerMode ? View.GONE : View.VISIBLE);
        // Tapping returns currentDir, the last folder whose listing finished loading, and finishes
        // the activity.
        selectButton
                .findViewById(R.id.btnSelect)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Return the current path and exit
                        returnPath(currentDir.getPath());
                        finish();
                    }
                });

        // New folder
        findViewById(R.id.ivNewFolder).setOnClickListener(new View.OnClickListener() {
            // Code 1007 ties a permission request here back to showNewFolderDialog.
            @Override
            public void onClick(View v) {
                // Request storage permission if needed
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1007);
                } else
                    showNewFolderDialog();
            }
        });

        View bottomLayout = findViewById(R.id.bottomLayout);
        View topLayout = findViewById(R.id.topLayout);

        // Load directory
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Code 1002 resumes the initial load once the permission is granted.
            ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        } else
            loadDirectory(currentDir, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The watcher is stopped so it no longer raises contentChanged after the activity is gone.
        super.onDestroy();

        // Stop the watcher
        if (directoryObserver != null) {
            directoryObserver.stopWatching();
            directoryObserver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permission[], @NonNull int[] grantResults) {
        // Each request code maps to the action that asked for it: 1002 loads currentDir, 1006 goes
        // up, 1007 opens the new-folder dialog. A denial shows a permission dialog whose button
        // asks again with the same code and logs an analytics event; an empty result array, as
        // when the request is interrupted, does nothing.
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        switch (requestCode) {
            case 1002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, load the directory
                    loadDirectory(currentDir, true);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied, we cannot continue
                    DialogHelper.showPermissionDialog(this,
                            getString(R.string.message_turn_on_storage_permission_to_access_files),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1002);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
            }
            break;
            case 1006: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    goUp();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied, we cannot continue
                    DialogHelper.showPermissionDialog(this,
                            getString(R.string.message_turn_on_storage_permission_to_access_files),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1006);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
            }
            break;
            case 1007: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    showNewFolderDialog();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied, we cannot continue
                    DialogHelper.showPermissionDialog(this,
                            getString(R.string.message_turn_on_storage_permission_to_create_new_folder),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(DirectoryPickerActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1007);
                                    analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
                                }
                            });
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Reloads currentDir without scrolling when the permission is granted now and either it
        // was missing at stop or a media file changed while stopped; both flags are then cleared.
        super.onRestart();

        // Check if storage permission was denied on stop
        // or if we got a files change
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && (permissionDeniedOnStop || contentChanged)) {
            loadDirectory(currentDir, false);
            permissionDeniedOnStop = false;
            contentChanged = false;
        }
    }

    @Override
    protected void onStop() {
        // Clearing contentChanged here means only events received while stopped count toward the
        // reload in onRestart.
        super.onStop();
        // Record if storage permission is denied when the activity stops
        permissionDeniedOnStop = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        contentChanged = false;
    }

}
