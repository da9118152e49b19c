/*
 * Loads contact avatars on a background looper thread and hands the results to a caller-supplied
 * main-thread handler. Each loadAvatar call invalidates any earlier worker for the same URI,
 * registers a new worker and posts it to the background handler. The worker fetches the contact
 * from ContactsRepositoryImpl, asks for its photo and delivers the bitmap on the main thread.
 * There it is dropped if the worker was invalidated, the activity is finishing or the URI
 * validator rejects the URI. The two worker subclasses differ only in the target: an ImageView or
 * an IAvatarHandler. After destroy quits the looper, loadAvatar throws.
 */
package cl.renvetor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import cl.renvetor.R;
import cl.renvetor.util.IImageRepository;
import cl.renvetor.util.LooperCreator;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

public class ContactAvatarRetriever {

	public interface IUriValidator {
		boolean isUriValid(String uri);
	}

	public interface IAvatarHandler {
		void onAvatar(String uri, Bitmap avatar);
	}

	/**
	 * Latest worker per URI; each load replaces the entry, so an older in-flight worker for that
	 * URI can still be found and marked invalid.
	 */
	private final HashMap<String, Worker> mWorkers = new HashMap<String, Worker>();
	/**
	 * Handler on the looper from LooperCreator; null after destroy, and that null is the destroyed
	 * marker that both loadAvatar overloads check.
	 */
	private Handler mHandler;

	public ContactAvatarRetriever() {
		mHandler = new Handler(new LooperCreator().getLooper());
	}

	public synchronized void loadAvatar(String uri,
			IUriValidator uriValidator, ImageView imageView,
			Activity parentActivity, Handler mainThreadHandler) {

		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}

		// The old worker is invalidated rather than cancelled: its queued run still executes, but
		// setAvatar discards its result, so only the newest request for a URI reaches the target.
		Worker oldWorker = mWorkers.get(uri);
		if (oldWorker != null) {
			oldWorker.invalidate();
		}
		Worker worker = new SingleViewWorker(uri, uriValidator, parentActivity,
				mainThreadHandler, imageView);
		mWorkers.put(uri, worker);
		mHandler.post(worker);
	}

	public synchronized void loadAvatar(String uri,
			IUriValidator uriValidator, IAvatarHandler avatarHandler,
			Activity parentActivity, Handler mainThreadHandler) {
		
		
		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}

		Worker oldWorker = mWorkers.get(uri);
		if (oldWorker != null) {
			oldWorker.invalidate();
		}
		Worker worker = new ExternalAvatarHandlerWorker(uri, uriValidator,
				parentActivity, mainThreadHandler, avatarHandler);
		mWorkers.put(uri, worker);
		mHandler.post(worker);
	}

	/**
	 * Quitting the looper stops the background thread from processing messages still queued on it;
	 * later loadAvatar calls throw because mHandler is null.
	 */
	public synchronized void destroy() {
		if (mHandler != null) {
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	private class SingleViewWorker extends Worker {

		private ImageView view;

		public SingleViewWorker(String uri, IUriValidator uriValidator,
				Activity parentActivity, Handler mainThreadHandler,
				ImageView imageView) {
			super(uri, uriValidator, parentActivity, mainThreadHandler);
			this.view = imageView;
		}

		@Override
		protected void onBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {
				// A null bitmap means no contact or no photo, so the unknown-contact drawable is
				// shown instead.
				view.setImageResource(R.drawable.calling_unknown_image);
			}
		}
	}

	private class ExternalAvatarHandlerWorker extends Worker {

		private IAvatarHandler mAvatarHandler;

		public ExternalAvatarHandlerWorker(String uri, IUriValidator uriValidator,
				Activity parentActivity, Handler mainThreadHandler,
				IAvatarHandler avatarHandler) {
			super(uri, uriValidator, parentActivity, mainThreadHandler);
			this.mAvatarHandler = avatarHandler;
		}

		@Override
		protected void onBitmap(Bitmap bitmap) {
			// Null is passed through as well, so a handler such as ContactAvatarHolder can record
			// the URI as having no avatar.
			mAvatarHandler.onAvatar(mUri, bitmap);
		}
	}

	/**
	 * Runs on the background looper and doubles as the image repository callback, so a bitmap
	 * arrives either directly from getContactPhoto or later through onImageReady; both paths end
	 * in setAvatarUsingMainThread.
	 */
	public static abstract class Worker implements Runnable, IImageRepository.IImageRepositoryCallback<Long> {

		/**
		 * Synchronized access is needed because invalidate runs on the loadAvatar caller's thread
		 * while isValid is read on the main thread.
		 */
		private boolean mValid = true;
		private IUriValidator mUriValidator;
		protected String mUri;
		private Activity mActivity;
		private Handler mMainThreadHandler;
		

		public Worker(String uri, IUriValidator uriValidator, Activity parentActivity,
				Handler mainThreadHandler) {
			super();
			this.mUri = uri;
			this.mUriValidator = uriValidator;
			this.mActivity = parentActivity;
			this.mMainThreadHandler = mainThreadHandler;
		}

		protected abstract void onBitmap(Bitmap bitmap);

		public synchronized void invalidate() {
			mValid = false;
		}

		public synchronized boolean isValid() {
			return mValid;
		}

		@Override
		public void run() {
			try {
				retrieve();
			} catch (Exception e) {
				Log.w("ContactAvatarRetriever error loading avatar: " + e);
			}
		}
		
		public void retrieve() {
			Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", mUri));
			Contact c = ContactsRepositoryImpl.getInstance().fetch(mUri, true);
			// A missing contact or a negative id delivers null, so the target shows its default
			// image.
			if (c != null && c.getId() >= 0) {
				Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", c));
				// When this returns null nothing is delivered here; delivery then depends on the
				// repository calling onImageReady on this worker.
				Bitmap b = ContactsRepositoryImpl.getInstance().getContactPhoto(c, this);
				if (b != null) {
					Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s - using cached image", mUri));
					setAvatarUsingMainThread(b);
				}
			} else {
				setAvatarUsingMainThread(null);
			}
		}
		
		private void setAvatarUsingMainThread(final Bitmap avatar) {
			// setAvatar always runs on the main handler's thread, so the checks and the view
			// update happen on one thread.
			if (isMainThread()) {
				setAvatar(avatar);
			} else {
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						setAvatar(avatar);
					}
				});
			}
		}
		
		private boolean isMainThread() {
			return mMainThreadHandler.getLooper().getThread().equals(Thread.currentThread());
		}

		/**
		 * Three checks run in order, and any of them drops the result: the worker is stale, the
		 * activity is finishing, or the validator rejects the URI. Exceptions from onBitmap are
		 * logged and not rethrown.
		 */
		private void setAvatar(Bitmap avatar) {
			try {

				if (!isValid()) {
					Log.w("ContactAvatarRetriever avatar setting skipped, invalid");
					return;
				}

				if (mActivity != null && mActivity.isFinishing()) {
					Log.v(String.format(
							"ContactAvatarRetriever setting avatar for: %s - activity no longer valid",
							mUri));
					return;
				}

				if (mUriValidator != null && !mUriValidator.isUriValid(mUri)) {
					Log.v(String
							.format("ContactAvatarRetriever setting avatar for: %s - uri no longer valid",
									mUri));
					return;
				}

				Log.d("ContactAvatarRetriever setting avatar for: " + mUri);
				onBitmap(avatar);
			} catch (Exception e) {
				Log.w(String.format(
						"ContactAvatarRetriever error setting avatar for uri:%s e:%s",
						mUri, e));
			}
		}

		/**
		 * Debug only
		 */
		private void showDebugDialog(Bitmap avatar) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			ImageView imageView = new ImageView(mActivity);
			imageView.setImageBitmap(avatar);
			builder.setView(imageView);
			builder.create().show();
		}

		/**
		 * Equality and hash use only the URI, so two workers for the same URI are equal whatever
		 * their target.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Worker)) {
				return false;
			} else {
				if (o == this) {
					return true;
				} else {
					Worker w = (Worker) o;
					return w.mUri.equals(this.mUri);
				}
			}
		}

		@Override
		public int hashCode() {
			return mUri.hashCode();
		}

		@Override
		public void onImageReady(Long contactId, Bitmap b) {
			Log.v(String.format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b", mUri, (b != null)));
			setAvatarUsingMainThread(b);
		}
	}
}
