/*
 * Activity with no content or behaviour of its own.
 */
package cl.renvetor;

import android.app.Activity;

public class EmptyActivity extends Activity {

}
