/*
 * Caches bitmaps by key and loads missing ones on a single background thread. requestImage checks
 * the shared map first and returns a cached bitmap at once. On a miss it returns null and queues
 * an ImageLoadTask, which checks the cache again, calls the loader and stores the result wrapped,
 * even when that result is null. The task then hands the bitmap, or the default bitmap when it is
 * null, to the callback on the worker thread. All map access goes through the map's own lock, so
 * clear and lookups may come from any thread.
 */
package cl.renvetor.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread safe, generic caching image repository. Capable of loading images in a background thread and providing them
 * asynchronously to UI. Users of this class can define appropriate image "loader" by implementing {@link IImageLoader
 * IImageLoader} interface.
 * 
 * @param <T>
 *            Arbitrary type used as key for identifying images, in particular for cache search.
 */
public class ImageRepository<T> implements IImageRepository<T> {
	/**
	 * Defines method for loading bitmap identified by specific instance of T type.
	 */
	public interface IImageLoader<T> {
		/**
		 * Loads an image.
		 * 
		 * @param key
		 *            Image identifier.
		 * @return Loaded {@link Bitmap}.
		 */
		Bitmap load(T key);
	}

	private Bitmap mDefaultBitmap;
	private IImageLoader<T> mImageLoader;
	/**
	 * Keyed through HashMap, so T needs consistent equals and hashCode. A present entry means a
	 * load has finished, whether or not it produced a bitmap.
	 */
	private final Map<T, BitmapWrapper> mBitmapCache = new HashMap<T, BitmapWrapper>();
	/**
	 * The one worker runs loads in submission order. Two requests for the same key queue two
	 * tasks, but the second finds the first one's cache entry and skips the loader.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public ImageRepository(IImageLoader<T> imageLoader) {
		mImageLoader = imageLoader;
	}

	/**
	 * Clears all images from internal cache.
	 */
	public void clear() {
		synchronized (mBitmapCache) {
			mBitmapCache.clear();
		}
	}

	/**
	 * Releases resources used by image repository. Not used resources will be released immediately, all other
	 * resources will be released as soon as possible.
	 */
	public void close() {
		// shutdownNow interrupts the running load and drops queued tasks, so their callbacks never
		// fire; later submissions are rejected by the executor.
		mExecutor.shutdownNow();
	}

	/**
	 * Defines default image when the original is not available.
	 */
	public void setDefaultBitmap(Bitmap bitmap) {
		mDefaultBitmap = bitmap;
	}

	@Override
	public Bitmap requestImage(T key, IImageRepositoryCallback<T> callback) {
		Bitmap bitmap = null;

		// A cached wrapper holding null (a failed load) yields null here, with no default bitmap
		// and no new load. A miss also yields null, and the image then arrives only through the
		// callback.
		BitmapWrapper bitmapWrapper = getFromCache(key);
		if (bitmapWrapper != null) {
			bitmap = bitmapWrapper.getBitmap();
		} else {
			submitLoad(key, callback);
		}

		return bitmap;
	}

	/**
	 * Returns image from cache.
	 * 
	 * @param key
	 *            Image identifier.
	 * @return Image, or <code>null</code> if not found.
	 */
	protected BitmapWrapper getFromCache(T key) {
		BitmapWrapper bitmap = null;
		synchronized (mBitmapCache) {
			bitmap = mBitmapCache.get(key);
		}
		return bitmap;
	}

	/**
	 * Adds image to cache.
	 * 
	 * @param key
	 *            Image identifier.
	 * @param bitmapWrapper
	 *            Image to add.
	 */
	protected void addToCache(T key, BitmapWrapper bitmapWrapper) {
		synchronized (mBitmapCache) {
			mBitmapCache.put(key, bitmapWrapper);
		}
	}

	/**
	 * Submits a new asynchronous image loading task with a specified Image identifier.
	 * 
	 * @param key
	 *            Image identifier
	 * @param callback
	 *            Callback that will be invoked when the image is loaded.
	 */
	protected void submitLoad(T key, IImageRepositoryCallback<T> callback) {
		final ImageLoadTask loadTask = new ImageLoadTask(key, callback);
		try {
			mExecutor.submit(loadTask);
		} catch (Exception e) {
			// After close, submit throws RejectedExecutionException, which lands here; the request
			// is then lost apart from this log entry.
			Log.w(e);
		}
	}

	/**
	 * Wraps actual image in order to not lose image that's null value. Without wrapping, if already loaded image failed
	 * to load it would be always loaded.
	 */
	private static class BitmapWrapper {
		public Bitmap mBitmap;

		public BitmapWrapper(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}

	private class ImageLoadTask implements Runnable {
		private T mKey;
		private IImageRepositoryCallback<T> mCallback;

		public ImageLoadTask(T key, IImageRepositoryCallback<T> callback) {
			mKey = key;
			mCallback = callback;
		}

		@Override
		public void run() {
			BitmapWrapper bitmapWrapper = null;

			// Re-checked because an earlier queued task for the same key may have filled the cache
			// after requestImage saw a miss.
			bitmapWrapper = getFromCache(mKey);
			if (bitmapWrapper == null) {
				Bitmap bitmap = loadSafely();
				bitmapWrapper = new BitmapWrapper(bitmap);
				// Failures are cached too, so a key whose load failed is not retried until clear
				// is called.
				addToCache(mKey, bitmapWrapper);
			}

			if (mCallback != null) {
				// The default is read when the callback runs, so a setDefaultBitmap call made
				// before the task finishes still takes effect.
				Bitmap bitmap = getDefaultIfNull(bitmapWrapper.getBitmap());
				mCallback.onImageReady(mKey, bitmap);
			}
		}

		private Bitmap loadSafely() {
			Bitmap bitmap = null;
			try {
				bitmap = mImageLoader.load(mKey);
			} catch (Throwable e) {
				Log.e(String.format("Error while loading bitmap: %s",e));
			}
			return bitmap;
		}

		private Bitmap getDefaultIfNull(Bitmap bitmap) {
			return bitmap == null ? mDefaultBitmap : bitmap;
		}
	}
}
