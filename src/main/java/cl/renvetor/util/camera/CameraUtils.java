/*
 * Creates instances through createInstance and reads the display rotation of an activity's window.
 */
package cl.renvetor.util.camera;

import android.app.Activity;

/**
 * Camera-related screen helpers.
 */
public class CameraUtils {

	public static CameraUtils createInstance() {
		return new CameraUtils();
	}

	/**
	 * Returns one of the Surface.ROTATION_* values for the activity's display.
	 */
	public int getScreenRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}
}
