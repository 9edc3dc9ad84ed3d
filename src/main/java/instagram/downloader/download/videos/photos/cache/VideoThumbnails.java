/*
 * Builds a square video thumbnail with a darkened frame and a centred play icon, using
 * extractFrame to grab one frame through MediaMetadataRetriever.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.math.BigInteger;

import instagram.downloader.download.videos.photos.R;

public class VideoThumbnails {

    /**
     * Returns null when no frame or no square crop comes back; otherwise the result is size by
     * size, with size taken from the cropped width.
     */
    public static Bitmap createThumbnailWithPlayIcon(Context context, Uri videoFile) {

        Bitmap videoThumb = extractFrame(context, videoFile);
        Bitmap squared = BitmapUtils.cropToSquare(videoThumb);
        int size = squared != null ? squared.getWidth() : 0;
        // bail if frame is null
        if (squared == null) {
            return null;
        }

        // create target bitmap
        Bitmap thumbWithPlay = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap playSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_notif_layer);
        Bitmap scaledPlay = Bitmap.createScaledBitmap(playSource, squared.getWidth() / 2, squared.getWidth() / 2, true);

        // draw frame and play icon
        Canvas drawer = new Canvas(thumbWithPlay);
        drawer.drawBitmap(squared, 0, 0, null);
        // darken the frame
        int alpha = new BigInteger("4D", 16).intValue();
        drawer.drawColor(Color.argb(alpha, 0, 0, 0));

        Paint paint = new Paint();
        // The icon is half the side and offset equally on both axes; integer division happens
        // before the float conversion, so a 601 side with a 300 icon gives 150.
        float iconOffset = (size - scaledPlay.getWidth()) / 2;
        // draws play icon
        drawer.drawBitmap(scaledPlay, iconOffset, iconOffset, paint);

        return thumbWithPlay;
    }

    public static Bitmap extractFrame(Context context, Uri videoFile) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, videoFile);
            // With no time given, the retriever picks a representative frame and may return null;
            // exceptions other than IllegalArgumentException propagate after the finally block
            // releases the retriever.
            return mediaMetadataRetriever.getFrameAtTime();
        } catch (IllegalArgumentException ie) {
            // A Uri that cannot be opened gives no frame; callers take null as none.
            return null;
        } finally {
            // The retriever holds native decoder resources until it is released.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
