/*
 * show stores the creator in a static field and starts this activity in a new task from the
 * application-wide context. onCreate then builds the dialog with the activity as its context, and
 * dismissing the dialog finishes the activity. Only the creator from the latest show call is used.
 */
package cl.renvetor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cl.renvetor.VippieApplication;

/**
 * Shows a dialog from code that has no activity at hand.
 */
public class GlobalDialog extends Activity {

	public interface IDialogCreator {
		Dialog create(Context context);

		DialogInterface.OnDismissListener getUsedDismissListener();
	}

	private static IDialogCreator sCreator;

	public static void show(IDialogCreator creator) {
		sCreator = creator;
		Context context = VippieApplication.getContext();
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
		// activity.
		context.startActivity(new Intent(context, GlobalDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IDialogCreator creator = sCreator;
		// With no creator stored, the empty activity closes at once.
		if (creator == null) {
			finish();
			return;
		}
		Dialog dialog = creator.create(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The creator's own dismiss listener runs before the activity closes. It is called
				// from here because this listener occupies the dialog's single dismiss slot.
				DialogInterface.OnDismissListener listener = creator.getUsedDismissListener();
				if (listener != null) {
					listener.onDismiss(d);
				}
				finish();
			}
		});
		dialog.show();
	}
}
