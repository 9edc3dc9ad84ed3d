/*
 * Shows downloaded media files in a RecyclerView, loads each file's thumbnail with Glide and marks
 * videos by matching the file name. The constructor sets the smallGrid flag once, and that flag
 * then decides the view type, the layout inflated in onCreateViewHolder, and whether each item
 * holder shows its more button. A tap on an item opens MediaPlayerActivity with the position and
 * list settings. A long press or the more button opens a FileOptionsSheet, and its delete action
 * removes the file from disk, from the shared list and from the adapter. Binding and deletion turn
 * positions into list indexes through getFileIndex.
 */
package instagram.downloader.download.videos.photos.accounts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.FileCache;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.NativeAdBinder;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.downloads.ui.FileOptionsSheet;
import instagram.downloader.download.videos.photos.ui.activity.MediaPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class DownloadsAdapter extends RecyclerView.Adapter {

    /**
     * Set only in the constructor; when true, every row uses the small layout and each item holder
     * hides its more button.
     */
    private boolean smallGrid = false;
    private Fragment fragment;
    private FragmentActivity hostActivity;
    /**
     * The caller's list is kept by reference, not copied, so deleteFile and the caller both see
     * the same removals.
     */
    private ArrayList<File> files = new ArrayList<>();

    /**
     * Forwarded to MediaPlayerActivity as an extra; the value 2 is also one of the two conditions
     * for smallGrid.
     */
    private int fileListType = 2;
    /**
     * View type codes compared in onCreateViewHolder and onBindViewHolder; getItemViewType returns
     * only viewTypeSmall or viewTypeItem.
     */
    private int viewTypeItem = 1;
    private int viewTypeSmall = 2;
    private int viewTypeAd = 3;
    private int viewTypeLarge = 4;
    private RequestListener<Drawable> requestListener;
    private String source;

    /**
     * When non-null, a tap copies the list into FileCache.cachedFiles and passes the username to
     * the player.
     */
    private MediaRef mediaRef = null;
    private RequestOptions requestOptions;

    /**
     * The fragment must already be attached, because requireActivity throws otherwise. For
     * example, fileListType 2 with a non-home source gives smallGrid true, while type 2 with the
     * home source, or any other type, gives false.
     */
    public DownloadsAdapter(Fragment fragment,
                            String source, ArrayList<File> files, int fileListType,
                            MediaRef mediaRef) {
        this.fragment = fragment;
        this.hostActivity = fragment.requireActivity();
        this.source = source;
        // the small grid is used for list type 2 outside the home source
        smallGrid = fileListType == 2 && !source.equals(this.hostActivity.getString(R.string.source_home));
        this.files = files;
        this.fileListType = fileListType;
        this.mediaRef = mediaRef;
        // Thumbnails are center-cropped to fill their image view.
        if (smallGrid)
            requestOptions = new RequestOptions()
                    .transform(new CenterCrop());
        else
            requestOptions = new RequestOptions()
                    .transform(new CenterCrop());
        // Built once and shared by every thumbnail load; both callbacks return false, so Glide
        // still applies its own result to the target.
        requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                   boolean isFirstResource) {

                try {
                    // shows the third child of the thumbnail's parent when loading fails
                    ViewGroup frameLayoutContainer = (FrameLayout) ((FrameLayout) ((com.bumptech.glide.request.target.ViewTarget) target).getView().getParent()).getChildAt(2);
                    frameLayoutContainer.setVisibility(View.VISIBLE);
                } catch (Exception ex) {

                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                return false;
            }

        };
    }

    /**
     * The regular and small layouts both go into ItemViewHolder, so both must contain ivImage,
     * ivMore, videoDecoratedLayer and errorLayout; any other view type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == viewTypeItem) {
            v = LayoutInflater.from(hostActivity).inflate(R.layout.item_downloads, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == viewTypeSmall) {
            v = LayoutInflater.from(hostActivity).inflate(R.layout.item_downloads_small, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == viewTypeAd) {
            v = LayoutInflater.from(hostActivity).inflate(R.layout.item_native_ads, parent, false);
            return new NativeAdViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Only the large view type takes the LargeViewHolder path; every other type is cast to
        // ItemViewHolder in bindItem.
        if (getItemViewType(i) == viewTypeLarge)
            bindLargeItem(holder, i);
        else
            bindItem(holder, i);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, chosen by smallGrid.
        return smallGrid ? viewTypeSmall : viewTypeItem;
    }

    private void bindLargeItem(RecyclerView.ViewHolder holder, int i) {
        LargeViewHolder lholder = (LargeViewHolder) holder;
        lholder.file = files.get(getFileIndex(i));
        lholder.moreLayer.setVisibility(View.GONE);

        // A file counts as a video only if its whole name matches MediaFileUtils.videoPattern; the
        // content is not inspected.
        boolean isVideo = MediaFileUtils.videoPattern.matcher(lholder.file.getName()).matches();
        if (isVideo) {
            lholder.videoLayer.setVisibility(View.VISIBLE);
        } else {
            lholder.videoLayer.setVisibility(View.GONE);
        }
        // Glide.with(hostActivity) ties the request to the activity's lifecycle.
        RequestBuilder requestBuilder = Glide.with(hostActivity)
                .load(lholder.file)
                .apply(requestOptions)
                .dontAnimate();

        requestBuilder.listener(requestListener);

        requestBuilder.into(lholder.thumbnail);
    }

    private void bindItem(RecyclerView.ViewHolder holder, int i) {
        int slot = i % 10;
        ItemViewHolder iholder = (ItemViewHolder) holder;

        ViewGroup.LayoutParams mParams = iholder.thumbnail.getLayoutParams();
        iholder.file = files.get(getFileIndex(i));
        // Holders are recycled, so the error layer is hidden again before each new load.
        iholder.errorLayer.setVisibility(View.GONE);

        boolean isVideo = MediaFileUtils.videoPattern.matcher(iholder.file.getName()).matches();
        // The video overlay is set in both directions on each bind, so a recycled holder never
        // keeps the previous file's state.
        if (isVideo) {
            iholder.videoLayer.setVisibility(View.VISIBLE);
        } else {
            iholder.videoLayer.setVisibility(View.GONE);
        }
        RequestBuilder requestBuilder = Glide.with(hostActivity)
                .load(iholder.file)
                .apply(requestOptions)
                .dontAnimate();

        requestBuilder.listener(requestListener);

        requestBuilder.into(iholder.thumbnail);
    }

    public void setFiles(ArrayList<File> files) {
        // Only the reference changes; the caller must notify the adapter for the rows to refresh.
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // No extra rows are added for ads, so the row count is exactly the file count.
        return files.size();
    }

    /**
     * Holds the views that bindLargeItem reads and updates.
     */
    class LargeViewHolder extends RecyclerView.ViewHolder {

        File file;
        ImageView thumbnail;
        FrameLayout moreLayer;
        FrameLayout videoLayer;

        protected LargeViewHolder() {
            super(null);
        }
    }

    /**
     * Each new holder builds its own native ad request; the loaded ad is shown inside this
     * holder's adContainer.
     */
    class NativeAdViewHolder extends RecyclerView.ViewHolder {
        View root;

        NativeAdViewHolder(View root) {
            super(root);
            this.root = root;

            AdLoader.Builder builder = new AdLoader
                    .Builder(hostActivity, hostActivity.getString(R.string.test_ad_unit_id_native_advanced_video));
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    FrameLayout frameLayout =
                            root.findViewById(R.id.adContainer);
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) hostActivity.getLayoutInflater()
                            .inflate(R.layout.native_ad_1, null);
                    NativeAdBinder.bindNativeAd(adView, nativeAd);
                    // The container is emptied first, so it holds only one ad view at a time.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });

            NativeAdOptions.Builder options = new NativeAdOptions
                    .Builder();

            VideoOptions.Builder videoOptions = new VideoOptions.Builder();
            // Video ads begin with sound off.
            videoOptions.setStartMuted(true);
            options.setVideoOptions(videoOptions.build());

            builder.withNativeAdOptions(options.build());

            // Every override only calls super, so a failed load leaves the container as it was
            // inflated.
            builder.withAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

            });

            builder.build();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        File file;
        View root;
        ImageView moreButton;
        ImageView thumbnail;

        FrameLayout videoLayer;
        FrameLayout errorLayer;

        /**
         * Listeners are attached once per holder and read file and the adapter position only when
         * an event happens, so they follow whatever the holder is bound to at that moment.
         */
        ItemViewHolder(View root) {
            super(root);
            this.root = root;
            // Clips the children to the root's outline, for example rounded background corners.
            root.setClipToOutline(true);
            thumbnail = root.findViewById(R.id.ivImage);
            moreButton = root.findViewById(R.id.ivMore);
            if (smallGrid) {
                moreButton.setVisibility(View.GONE);

            }

            videoLayer = root.findViewById(R.id.videoDecoratedLayer);
            errorLayer = root.findViewById(R.id.errorLayout);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaRef != null) {
                        // The shared cache is cleared before adding the files, so repeated taps do
                        // not pile up duplicates.
                        FileCache.cachedFiles.clear();
                        FileCache.cachedFiles.addAll(files);
                    }
                    Intent intent = new Intent(hostActivity, MediaPlayerActivity.class);
                    // The raw adapter position is what goes to the player as "position".
                    int position = getAdapterPosition();
                    getFileIndex(position);

                    intent.putExtra("position", position)
                            .putExtra("source", source)
                            .putExtra("fileListType", fileListType)
                            .putExtra("sortOption", 0);

                    if (mediaRef != null)
                        intent.putExtra("username", mediaRef.username);

                    // Started from the fragment, so the result comes back to the fragment with
                    // request code 1120.
                    fragment.startActivityForResult(intent,
                            1120);
                }
            });

            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog();
                    // Returning true consumes the long press, so a plain click does not also fire.
                    return true;
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }

        private void showDeleteDialog() {
            // Opens the options sheet for the file currently bound to this holder.
            FileOptionsSheet deletePopup = FileOptionsSheet.newInstance(file, source);
            // Only onDelete does any work; the other callbacks are empty.
            deletePopup.setListener(new FileOptionsSheet.FileOptionsListener() {
                @Override
                public void onDelete() {
                    deleteFile();
                }

                @Override
                public void onDismiss() {

                }

                @Override
                public void onSelect(int count) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onResult(boolean sorted) {

                }
            });
            // A timestamp tag gives each shown sheet its own fragment tag.
            deletePopup.show(hostActivity.getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
        }

        private void deleteFile() {
            // The list and the adapter change only after the file is actually deleted from disk;
            // on failure only a toast is shown.
            if (file.delete()) {
                // The item is removed from the list before notifyItemRemoved, so the data already
                // matches the notification. Both getAdapterPosition reads happen before the notify
                // call and return the same value: deleting row 3 removes files index 3 and then
                // notifies row 3.
                files.remove(getFileIndex(getAdapterPosition()));
                notifyItemRemoved(getAdapterPosition());
                // The deleted file is passed to MediaFileUtils twice: once to scan and once, in a
                // one-element list, to refresh.
                MediaFileUtils.scanMediaFile(hostActivity, file);
                MediaFileUtils.refreshAfterDelete(new ArrayList<File>() {{
                    add(file);
                }}, hostActivity);
                Toast.makeText(hostActivity, hostActivity.getString(R.string.message_file_deleted, file.getName()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(hostActivity, hostActivity.getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    // maps an adapter position to an index in the file list
    public int getFileIndex(int position) {
        // Position and index are the same because no extra rows are placed among the files; for
        // example, position 4 is files.get(4).
        return position;
    }

}
