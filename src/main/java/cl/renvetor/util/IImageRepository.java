/*
 * Contract for fetching bitmaps by key: a hit returns the bitmap at once, and a miss returns null
 * and reports the bitmap later through the callback.
 */
package cl.renvetor.util;

import android.graphics.Bitmap;

/**
 * Loads images by key, from a cache or asynchronously.
 */
public interface IImageRepository<T> {

	/**
	 * @return the image when it is at hand, else null; the callback gets it once loaded.
	 */
	Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);

	interface IImageRepositoryCallback<T> {
		/**
		 * The callback also receives the key, so one callback can serve many requests.
		 */
		void onImageReady(T key, Bitmap bitmap);
	}
}
