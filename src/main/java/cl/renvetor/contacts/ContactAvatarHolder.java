/*
 * Caches avatar bitmaps per URI. onAvatar stores each delivered bitmap behind a soft reference, or
 * records the URI as having no avatar when the bitmap is null. getAvatar returns a cached bitmap
 * if one is still held; otherwise it calls the onBitmapRequest hook so a subclass can start a
 * load, and returns the default bitmap in the meantime. Both entry points are synchronized on the
 * holder.
 */
package cl.renvetor.contacts;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;

public class ContactAvatarHolder implements ContactAvatarRetriever.IAvatarHandler {

	private final HashMap<String, Reference<Bitmap>> mCache = new HashMap<String, Reference<Bitmap>>();
	private final HashSet<String> mNullAvatars = new HashSet<String>();

	@Override
	public synchronized void onAvatar(String uri, Bitmap avatar) {
		if (avatar != null) {
			Reference<Bitmap> ref = createReference(avatar);
			mCache.put(uri, ref);
		} else {
			mNullAvatars.add(uri);
		}
	}
	
	private Reference<Bitmap> createReference(Bitmap b) {
		return new SoftReference<Bitmap>(b);
	}

	protected void onBitmapRequest(String uri) {
	}

	protected Bitmap getDefaultBitmap() {
		return null;
	}

	public synchronized Bitmap getAvatar(String uri) {
		if (mNullAvatars.contains(uri)) {
			return getDefaultBitmap();
		} else {
			Reference<Bitmap> ref = mCache.get(uri);
			Bitmap b = null;
			if (ref != null) {
				// The soft reference may have been cleared by the collector under memory pressure;
				// a cleared entry falls through to a new request like a missing one.
				b = ref.get();
				if (b != null) {
					return b;
				}
			}
			onBitmapRequest(uri);
			return getDefaultBitmap();
		}
	}
}
