/*
 * Bitmap helpers that each take an image and return or display a processed copy: the first frame
 * of an animated file drawn at the origin, a centre square crop, a downscaled and blurred copy set
 * into an ImageView, and a file decoded at a reduced sample size. The methods share no state. The
 * blur uses a RenderScript context and intrinsic blur that the caller creates and keeps, so
 * repeated calls can reuse them.
 */
package instagram.downloader.download.videos.photos.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

public class BitmapUtils {

    public static Bitmap decodeMovieToBitmap(Uri uri) {
        // The frame drawn is whichever one the movie holds by default, because no time is set
        // before drawing; the bitmap has exactly the movie's width and height.
        Movie movie = Movie.decodeFile(uri.getPath());
        Bitmap bitmap = Bitmap
            .createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        movie.draw(canvas, 0, 0);
        canvas.save();
        return bitmap;
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The side is the shorter dimension, and the longer one is centred. For example,
            // 400x300 gives side 300, cropX (400-300)/2 = 50 and cropY clamped from -50 to 0, so
            // the crop is 300x300 starting at x 50.
            int newWidth = (height > width) ? width : height;
            int cropX = (width - height) / 2;
            cropX = (cropX < 0) ? 0 : cropX;
            int cropY = (height - width) / 2;
            cropY = (cropY < 0) ? 0 : cropY;
            return Bitmap
                .createBitmap(bitmap, cropX, cropY, newWidth, newWidth);
        } catch (Exception e) {
            // Any failure, including a null bitmap, yields null instead of throwing.
            return null;
        }

    }

    public static void blurInto(Bitmap bitmap, ImageView imageView, RenderScript renderScript,
        ScriptIntrinsicBlur intrinsicBlur) {
        try {
            // Width is halved until it drops below this value. For example, 1080 becomes 540, 270,
            // 135, 67 and then 33, while widths under 50 stay unchanged with a scale of 1.
            int sizeInPixels = 50;

            int targetWidth = bitmap.getWidth();
            while (targetWidth >= sizeInPixels) {
                targetWidth /= 2;
            }

            //Scale this bitmap down to speed up the process.
            Matrix downScalingMatrix = new Matrix();
            // The same factor is applied to both axes, so the height shrinks proportionally and
            // the aspect ratio is kept.
            float downScale = targetWidth / (float) bitmap.getWidth();
            downScalingMatrix.setScale(downScale, downScale);
            Bitmap smallerBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                downScalingMatrix,
                true
            );

            // The input allocation is built from this bitmap, so it must have four bytes per pixel
            // for the intrinsic blur to read.
            if (smallerBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                smallerBitmap = smallerBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            Bitmap resultBitmap = Bitmap.createBitmap(
                smallerBitmap.getWidth(),
                smallerBitmap.getHeight(),
                smallerBitmap.getConfig()
            );

            Allocation blurInput = Allocation.createFromBitmap(renderScript, smallerBitmap);
            Allocation blurOutput = Allocation.createTyped(renderScript, blurInput.getType());

            // RenderScript's intrinsic blur accepts radii only up to 25; 8 on the small bitmap
            // produces a strong blur once the view stretches it back up.
            intrinsicBlur.setRadius(8f);
            intrinsicBlur.setInput(blurInput);
            intrinsicBlur.forEach(blurOutput);

            blurOutput.copyTo(resultBitmap);

            // The view receives the small blurred bitmap. If any step throws, the view is left
            // untouched.
            imageView.setImageBitmap(resultBitmap);

        } catch (Exception e) {

        }
    }


    public static Bitmap decodeSampledBitmap(String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(path, options);

        // This is the square root of the pixel count in units of 1024*1024. For example, 4000x3000
        // gives about 11.44, whose root truncates to 3. Images under about one such unit give 0,
        // which the decoder treats as 1.
        options.inSampleSize =
            (int) Math.sqrt(options.outHeight * options.outWidth / 1024f / 1024f);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(path, options);
    }
}
