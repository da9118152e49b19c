/*
 * The listener is registered with the proximity sensor only between setEnabled(true) and
 * setEnabled(false); each reading goes to setNear, which rewrites the window attributes.
 */
package cl.renvetor.dialer;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * While enabled, watches the proximity sensor: with something near (the phone at the ear) the
 * activity's window goes dark and ignores touches; when it moves away or the sensor is disabled,
 * the window is restored.
 */
public class ProximitySensor implements SensorEventListener {

	private final Activity mActivity;
	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	private boolean mEnabled;

	public ProximitySensor(Activity activity) {
		mActivity = activity;
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	/**
	 * Does nothing on a device without a proximity sensor.
	 */
	public void setEnabled(boolean enabled) {
		// Repeated calls with the same value are ignored, so the listener is never registered
		// twice.
		if (mSensor == null || enabled == mEnabled) {
			return;
		}
		mEnabled = enabled;
		if (enabled) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			mSensorManager.unregisterListener(this);
			// Restores the window in case the last reading was near.
			setNear(false);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Many sensors only report 0 (near) or their maximum range (far).
		setNear(event.values[0] < mSensor.getMaximumRange());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setNear(boolean near) {
		Window window = mActivity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
		lp.screenBrightness = near ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		if (near) {
			// Touches are blocked while near, so the cheek cannot press buttons.
			lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		// The changed attributes take effect only once they are set back on the window.
		window.setAttributes(lp);
	}
}
