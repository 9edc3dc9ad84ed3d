/*
 * A fixed table of ten width-to-height ratios, each either 2.0 or 1.78.
 */
package instagram.downloader.download.videos.photos.cache;

public class AspectRatios {

	public static final float[] ASPECT_RATIOS = new float[]{
			2f / 1f,
			2f / 1f,
			1.78f / 1f,
			2f / 1f,
			1.78f / 1f,
			2f / 1f,
			1.78f / 1f,
			2f / 1f,
			1.78f / 1f,
			2f / 1f,
	};
}
