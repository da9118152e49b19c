/*
 * Sizes the surface view to a cached 4:3 box and hands its holder to a CameraManager: startPreview
 * registers the manager as the holder callback, and stopPreview, also run on detach, stops
 * recording and drops the reference.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cl.renvetor.util.camera.CameraManager;

public class CameraPreview extends SurfaceView {

	private int mWidth = 0;
	private int mHeight = 0;

	private CameraManager mCameraManager;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPreview();
		super.onDetachedFromWindow();
	}

	private void init() {
	    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is computed only on the first pass and cached, so later passes reuse it even if
		// the parent's specs change.
		if (mWidth == 0 || mHeight == 0) {
			int specWdith = MeasureSpec.getSize(widthMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);

			// Example: an offered width of 800 gives 300 by 225.
			mWidth = 3 * specWdith / 8;
			mHeight = mWidth * 3 / 4;
			if (mHeight > specHeight) {
				mHeight = specHeight;
				mWidth = 4 * specWdith / 3;
			}
		}
		setMeasuredDimension(mWidth, mHeight);
	}

	public void startPreview(CameraManager cameraManager) {
		this.mCameraManager = cameraManager;
		if (this.mCameraManager != null && !this.mCameraManager.isRecording()) {
			getHolder().addCallback(this.mCameraManager);
		}
	}

	public void stopPreview() {
		if (this.mCameraManager != null) {
			this.mCameraManager.stopRecording();
			this.mCameraManager = null;
		}
	}

}
