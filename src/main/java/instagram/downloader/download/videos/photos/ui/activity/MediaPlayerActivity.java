package instagram.downloader.download.videos.photos.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.BitmapUtils;
import instagram.downloader.download.videos.photos.cache.FileCache;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.cache.VideoThumbnails;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.downloads.ui.CaptionFragment;
import instagram.downloader.download.videos.photos.widget.CustomPhotoView;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through downloaded photos and videos. The list comes from the grid that opened it (the
 * shared cache for an account's grid, otherwise the scanned list of its type), from the folder
 * browser, or is the one file of a notification. The page shown is handed back as "position".
 */
public class MediaPlayerActivity extends AuthBaseActivity {

    private ViewPager2 viewPager;
    private TextView captionPreview;
    private ArrayList<File> files = new ArrayList<>();
    private SimpleExoPlayer player;
    // The page view the player currently draws into, if any.
    private PlayerView currentPlayerView;
    /**
     * -1 matches no page, so the first showPage call always runs.
     */
    private int shownPosition = -1;
    private String resultSource;
    private String caption;
    private String captionUsername;
    private boolean captionIsVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
        setContentView(R.layout.activity_media_player);

        Intent intent = getIntent();
        String source = intent.getStringExtra("source");
        int position = intent.getIntExtra("position", 0);
        // The home grid is told apart from the downloads grids by this returned source: the home
        // screen scrolls to the item only for downloading_source_home, the downloads pages for any
        // other source.
        resultSource = getString(R.string.source_home).equals(source) ? getString(R.string.downloading_source_home) : source;

        // When opened from a download notification, that notification is dismissed.
        if (intent.hasExtra("nid")) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("nid", 0));
        }
        if (intent.hasExtra("file")) {
            // A notification brings exactly one file, so the page index becomes 0 whatever
            // position was sent.
            files.add((File) intent.getSerializableExtra("file"));
            position = 0;
        } else if (getString(R.string.source_directory_picker).equals(source)) {
            // The folder browser passes every entry of the folder, so folders and other files are
            // left out and the position is moved to the tapped file's place among the rest.
            File tapped = FileCache.tempFiles.get(position);
            for (File file : FileCache.tempFiles) {
                if (MediaFileUtils.imagePattern.matcher(file.getName()).matches()
                        || MediaFileUtils.videoPattern.matcher(file.getName()).matches()) {
                    files.add(file);
                }
            }
            // The tapped entry is found again by File equality, which compares paths. For example,
            // tempFiles [dirA, a.jpg, notes.txt, b.mp4] with position 3 gives files [a.jpg, b.mp4]
            // and position 1.
            position = files.indexOf(tapped);
        } else if (intent.hasExtra("username")) {
            // An account's grid copied its filtered list into the shared cache.
            files.addAll(FileCache.cachedFiles);
        } else {
            // Type 0 is videos and 1 is photos; any other value, including the default 2, means
            // all files.
            int fileListType = intent.getIntExtra("fileListType", 2);
            ArrayList<File> list = fileListType == 0 ? CacheLiveData.getVideoFiles().getValue()
                    : fileListType == 1 ? CacheLiveData.getImageFiles().getValue()
                    : CacheLiveData.getAllFiles().getValue();
            // The LiveData may not hold a list yet; the pager then has no pages.
            if (list != null) {
                files.addAll(list);
            }
        }

        // One player is shared by every page and is released in onDestroy.
        player = new SimpleExoPlayer.Builder(this).build();
        captionPreview = findViewById(R.id.tvCaptionPreview);
        captionPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaption();
            }
        });
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new MediaPagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // The page callback may already have shown this page. The shownPosition check in showPage
        // makes the direct call below a no-op in that case.
        viewPager.setCurrentItem(position, false);
        // showPage reads files.get(position), so it is skipped when there are no pages.
        if (!files.isEmpty()) {
            showPage(position);
        }
    }

    /**
     * Plays the page's video, loads its caption and records the page as the result. Runs once per
     * page change.
     */
    private void showPage(int position) {
        // A repeated call for the page already shown would restart its video and reload its
        // caption.
        if (position == shownPosition) {
            return;
        }
        shownPosition = position;
        // The result is rewritten on every page change, so the page showing at finish is the one
        // the grid returns to.
        setResult(RESULT_OK, new Intent()
                .putExtra("position", position)
                .putExtra("source", resultSource));

        // The previous video is stopped and unhooked from its view before anything new loads, so a
        // photo page never keeps playing the last video.
        player.stop();
        player.clearMediaItems();
        if (currentPlayerView != null) {
            currentPlayerView.setPlayer(null);
            currentPlayerView = null;
        }
        caption = null;
        captionPreview.setVisibility(View.GONE);

        File file = files.get(position);
        boolean isVideo = MediaFileUtils.videoPattern.matcher(file.getName()).matches();
        if (isVideo) {
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
            player.prepare();
            // The autoplay setting decides whether playback starts at once or waits for the play
            // control.
            player.setPlayWhenReady(SettingsStore.isAutoplay(this));
            // A page not bound yet gets the player when it is bound.
            RecyclerView.ViewHolder holder = ((RecyclerView) viewPager.getChildAt(0)).findViewHolderForAdapterPosition(position);
            if (holder != null) {
                attachPlayer(((PageHolder) holder).playerView);
            }
        }
        if (SettingsStore.isShowCaption(this)) {
            loadCaption(position, file, isVideo);
        }
    }

    private void attachPlayer(PlayerView playerView) {
        // The player's output moves from the old view to the new one; when the old view is null
        // the player is only set on the new one.
        PlayerView.switchTargetView(player, currentPlayerView, playerView);
        currentPlayerView = playerView;
    }

    /**
     * The caption is read from the post row whose code is in the file name
     * (owner~type~code~n.ext). Files without a post row show no caption.
     */
    private void loadCaption(final int position, File file, final boolean isVideo) {
        // The name is split on "~": data[0] is the owner and data[2] the post code. Names outside
        // that pattern give null.
        final String[] data = InstagramLinks.parseMediaFileName(file.getName());
        if (data == null) {
            return;
        }
        // The Room query runs on diskIO, off the main thread, and the views are updated back on
        // the UI thread.
        AppDatabase.diskIO.execute(new Runnable() {
            @Override
            public void run() {
                final PostData post = AppDatabase.getDatabase(MediaPlayerActivity.this).postDao().findByCode(data[2]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have moved on to another page meanwhile.
                        if (post == null || post.caption == null || post.caption.isEmpty() || position != shownPosition) {
                            return;
                        }
                        // showCaption reads these three fields when the preview is tapped.
                        caption = post.caption;
                        captionUsername = data[0];
                        captionIsVideo = isVideo;
                        captionPreview.setText(caption);
                        captionPreview.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void showCaption() {
        CaptionFragment captionFragment = CaptionFragment.newInstance(caption, captionUsername, captionIsVideo);
        // The sheet's background is a blurred copy of the page shown: the photo, or a video's frame.
        File file = files.get(shownPosition);
        // loadCaption drops results for pages no longer shown, so captionIsVideo describes the
        // file at shownPosition.
        Bitmap page = captionIsVideo ? VideoThumbnails.extractFrame(this, Uri.fromFile(file)) : BitmapUtils.decodeSampledBitmap(file.getPath());
        ImageView blurred = new ImageView(this);
        RenderScript renderScript = RenderScript.create(this);
        BitmapUtils.blurInto(page, blurred, renderScript, ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)));
        renderScript.destroy();
        captionFragment.setBackgroundDrawable(blurred.getDrawable());
        // The preview gives way to the sheet and comes back when it closes.
        captionPreview.setVisibility(View.GONE);
        captionFragment.setOnDismissListener(new CaptionFragment.OnDismissListener() {
            @Override
            public void onDismiss() {
                captionPreview.setVisibility(View.VISIBLE);
            }
        });
        // Closing the caption pops this back stack entry.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.captionContainer, captionFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the screen is left and does not resume on its own when the user
        // returns.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The close transition is set after super.finish(), which is the point where the system
        // uses it.
        overridePendingTransition(R.anim.media_close_enter, R.anim.media_close_exit);
    }

    class MediaPagerAdapter extends RecyclerView.Adapter<PageHolder> {

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            File file = files.get(position);
            boolean isVideo = MediaFileUtils.videoPattern.matcher(file.getName()).matches();
            holder.photoView.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            holder.playerView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            // A recycled holder may still be the view the player draws into. It is unhooked before
            // showing another file and hooked back only if it is bound to the video being shown.
            if (holder.playerView == currentPlayerView) {
                currentPlayerView.setPlayer(null);
                currentPlayerView = null;
            }
            if (isVideo) {
                if (position == shownPosition) {
                    attachPlayer(holder.playerView);
                }
            } else {
                Glide.with(MediaPlayerActivity.this).load(file).into(holder.photoView);
            }
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        CustomPhotoView photoView;
        PlayerView playerView;

        PageHolder(View root) {
            super(root);
            photoView = root.findViewById(R.id.ivPhoto);
            playerView = root.findViewById(R.id.playerView);
        }
    }
}
