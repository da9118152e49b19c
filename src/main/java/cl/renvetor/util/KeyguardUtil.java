/*
 * Lets an activity appear over the lock screen. Static helpers add window flags that show it when
 * locked, turn the screen on and keep it on, or dismiss a non-secure keyguard. Instance methods
 * use the wrapped activity to query lock state and to disable and re-enable the keyguard through
 * the older KeyguardLock API. disableKeyguard stores the lock it creates so that enableKeyguard
 * can later re-enable that same lock; calling enable first does nothing.
 */
package cl.renvetor.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.view.WindowManager.LayoutParams;

import com.jalvatra.util.Log;

public class KeyguardUtil {
	
	private Activity mActivity = null;

	private KeyguardLock mKeyguardLock = null;


	public KeyguardUtil(Activity activity) {

		mActivity = activity;
	}

	public static void addUnlockParams(Activity activity) {
		
		activity.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		activity.getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
		activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	
	public void addUnlockParams(){

		addUnlockParams(mActivity);
		
	}

	public static void addPermanentUnlockParams(Activity activity){
	    activity.getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
		
	}

	public boolean isScreenLockEnabled() {
		
		try {
			
			KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
	
			// Any failure here, for example a missing service, is swallowed and reported as not
			// locked.
			return km.inKeyguardRestrictedInputMode();
		
		} catch (Exception e) {}
		
		return false;
	}

	@Deprecated
	protected void enableKeyguard() {

		try {
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
				mKeyguardLock = null;
			}

		} catch (Exception e) {
			
			Log.e("Problem enabling keyguard", e);
		}

	}

	@Deprecated
	protected void disableKeyguard() {

		try {

			KeyguardManager keyguardManager = (KeyguardManager) mActivity
					.getSystemService(Context.KEYGUARD_SERVICE);

			mKeyguardLock = keyguardManager.newKeyguardLock("Vippie");
			mKeyguardLock.disableKeyguard();

		} catch (Exception e) {
			Log.e("Problem disabling keyguard",e);
		}

	}

	
}
