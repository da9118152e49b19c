/*
 * Holds Robolectric shadow classes that replace default ones wherever the test configuration lists
 * them. The empty RealTabHost and RealTabSpec declare no methods, so the framework's own TabHost
 * and TabSpec code runs instead of the default shadow's. The activity shadows form a chain,
 * RealActivity to RealActivityGroup to RealTabActivity. That chain gives every activity type, tab
 * containers included, the same parent handling.
 */
package cl.renvetor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Where Robolectric's default shadows behave otherwise than Android does for this app, these let
 * the framework's own code run or follow Android's rule.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Android refuses implicit service intents only from target SDK 21 on (earlier it warns);
	 * Robolectric refuses them whatever the target.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class TargetAwareContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Takes the target from the manifest; below 21 no check is made.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	/** An activity embedded in a tab has the tab activity as its parent. */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// The real mParent field, set when a tab activity embeds this one, is used when
			// Robolectric's own answer is null.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** An embedded activity that finishes asks its parent to finish, as Android's finish() does. */
		@Implementation
		@Override
		protected void finish() {
			Activity parent = (Activity) ReflectionHelpers.getField(realActivity, "mParent");
			if (parent != null) {
				// Activity.finishFromChild's default finishes the parent, so closing an embedded
				// screen closes its tab activity.
				parent.finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}
}
