/*
 * Ties the camera's lifetime to the preview surface. surfaceCreated keeps the holder and opens
 * camera mCameraId onto it, and surfaceDestroyed releases the camera and forgets the holder.
 * switchCamera advances the id and, if a surface exists, reopens the preview on the new camera. A
 * non-null mCamera means a preview is running.
 */
package cl.renvetor.util.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.jalvatra.util.Log;

import java.io.IOException;

/**
 * Runs the local camera preview on the surface it is registered with (CameraPreview adds it as the
 * holder callback). The preview starts when the surface exists and stops when it goes away; the
 * camera can be switched between the device's cameras.
 */
public class CameraManager implements SurfaceHolder.Callback {

	public interface CameraPreviewListener {
		void onCameraSelected();
	}

	private final CameraPreviewListener mListener;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Index passed to Camera.open; it starts at 0.
	 */
	private int mCameraId;

	public CameraManager(CameraPreviewListener listener) {
		mListener = listener;
	}

	public boolean isRecording() {
		return mCamera != null;
	}

	public void stopRecording() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public boolean isCameraSwitchAvailable() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Moves to the next camera and restarts the preview on it.
	 */
	public void switchCamera() {
		// Cycles through all cameras; with two cameras the id goes 0, 1, 0.
		mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
		// Without a surface only the id changes, and the next surfaceCreated opens that camera.
		if (mHolder != null) {
			// The current camera is released before another one is opened.
			stopRecording();
			startRecording();
		}
	}

	private void startRecording() {
		try {
			mCamera = Camera.open(mCameraId);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			if (mListener != null) {
				mListener.onCameraSelected();
			}
		} catch (IOException e) {
			Log.w("CameraManager cannot start preview: " + e);
			// Releases the camera opened before the failure, so isRecording reports false.
			stopRecording();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startRecording();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRecording();
		mHolder = null;
	}
}
