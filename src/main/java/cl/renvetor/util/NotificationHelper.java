/*
 * Builds and removes the app's status-bar notifications and reports SIP registration state to a
 * single static listener. Each notification kind (status, plain message, XMPP message) has a fixed
 * id, so posting again replaces the earlier one of that kind and clearing cancels by the same id.
 * Plain message notifications open a messages screen for the given address. XMPP notifications are
 * built by the nested factory from the notification row stored in the database, using either a
 * single-contact or a grouped layout. showRegisterNotification posts nothing itself; it formats a
 * title and description and passes them to the listener set through setListener.
 */
package cl.renvetor.util;

import android.database.sqlite.SQLiteDatabase;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.activation.IActivationHandler;
import cl.renvetor.messages.MessagesActivity;
import cl.renvetor.service.social.HubContact;
import cl.renvetor.service.social.NotificationDTO;
import cl.renvetor.service.social.database.HubContactDAO;
import cl.renvetor.service.social.database.NotificationDAO;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.settings.social.SocialHubActivity;
import cl.renvetor.settings.social.SocialHubMessagesActivity;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Benachrichtigungs-Hilfsklasse fuer Notification-Area-Notifications.
 */
public class NotificationHelper {
	/**
	 * Each notification kind has its own fixed id: notify with the same id replaces that kind's
	 * notification, and cancel with it removes it.
	 */
	private static final int STATUS_NOTIFICATION_ID = 0x0001;
	private static final int MESSAGE_NOTIFICATION_ID = 0x0002;
	private static final int XMPP_MESSAGE_NOTIFICATION_ID = 0x0003;
	/**
	 * This is the longest message preview. Longer text is cut to 29 characters and "..." is added,
	 * which gives exactly 32 characters.
	 */
	private static final int NOTIFICATION_THUMBNAIL_LENGTH = 32;
	
	/**
	 * Holds a single listener: setListener replaces any earlier one, and null turns the callback
	 * off.
	 */
	private static INotificationHelperListener slistener = null;

	/**
	 * Meldet den aktuellen Registrierungsstatus an den Listener.
	 * 
	 * @param context
	 */
	public static void showRegisterNotification(Context context) {
		ISipManager voip = VippieApplication.getSipManager();

		int code = voip.getLastRegistrationStatus();
		boolean registered = voip.isRegistered();
		boolean registering = voip.isRegistering();
		voip.getSipProfile();
		

		String tile = null;
		String desc = null;
		
		// The title is chosen in this order: registered, then registering, then a positive last
		// SIP status code with its reason phrase, and otherwise not registered. Only the first two
		// carry a description. For example, code 403 while neither registered nor registering
		// gives "403 " followed by the reason phrase.
		if (registered) {
			tile = context.getString(R.string.account_registered);
			desc = getUserDescription();
		} else if (registering) {
			tile = context.getString(R.string.account_trying_register);
			desc = getUserDescription();
		} else if (code > 0) {
			tile = code + " " + SipStatusCodes.getReasonMessage(code);
		} else {
			tile = context.getString(R.string.account_not_registered);
		}

		Log.d(String.format("NotificationHelper: showRegisterNotification code: %d, tile: %s status: %s", code,tile,desc));
		
		IActivationHandler ah = VippieApplication.getFeaturesManager().getActivationHandler(); 
		// When the account is not activated, a bracketed notice is added to whichever title was
		// chosen above.
		if(!ah.isActivated()){
			tile += String.format(" [%s]", context.getString(R.string.account_activation_required));
		}
		 				
		if (slistener != null) {
			slistener.onRegisterStateChanged(tile, desc);
		}
	}
	
	private static String getUserDescription() {
		String desc;
		// WSDL username
		desc = VippieApplication.getSettings().getEditor().get("settings_key_wsdl_username").getValue();
		
		return desc;
	}

	/**
	 * Entfernt alle Notifications aus der Statusleiste.
	 * 
	 * @param context
	 */
	public static void hideAllNotifications(Context context) {
		// Only the status and plain message notifications are cancelled here; the XMPP
		// notification is cleared by clearXmppMessageNotification.
		hideNotification(context, STATUS_NOTIFICATION_ID);
		hideNotification(context, MESSAGE_NOTIFICATION_ID);
	}

	/**
	 * Deaktiviere Status-notification.
	 * 
	 * @param context
	 */
	public static void hideStatusNotification(Context context) {
		hideNotification(context, STATUS_NOTIFICATION_ID);
	}

	/**
	 * Zeigt das "klassische" Registrieren-Zeichen in der Notification-Area.
	 * 
	 * @param context
	 * @param activityCls
	 * @param iconId
	 * @param tickerText
	 * @param title
	 * @param text
	 */
	private static void showStatusNotification(Context context, Class<?> activityCls,
			int iconId, String tickerText, String title, String text) {

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, activityCls);
		// CLEAR_TOP removes any activities above an existing instance of the target, which brings
		// that instance to the front.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_CANCEL_CURRENT discards an earlier matching pending intent, so only this new one
		// can be fired.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification(iconId, tickerText, 0);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		// FLAG_ONGOING_EVENT marks the notification as ongoing, so clearing all notifications does
		// not remove it; only hideNotification with the status id does.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		try {
			nm.notify(STATUS_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	/**
	 * Entfernt eine Notification aus der Statusleiste.
	 * 
	 * @param context
	 * @param id
	 *            Notification-ID
	 */
	private static void hideNotification(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			nm.cancel(id);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	/**
	 * This variant also passes the message type to MessagesActivity. It uses the same 32/29
	 * preview rule, written as literals: a 40-character text shows its first 29 characters
	 * followed by "...".
	 */
	public static void showMessageNotification(int MsgType, Context context, String address, String text) {
		Log.d("NotificationHelper: showMessageNotification");

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MessagesActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("MESSAGES_TYPE", MsgType);
		notificationIntent.putExtra("EXTRA_ADDRESS", address);
		
		// Every message intent here uses request code 0 with FLAG_UPDATE_CURRENT, so an existing
		// pending intent keeps its identity but gets the new extras, and tapping opens the latest
		// address.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		String tickerText = context.getText(R.string.message_notification_title) + ": " + address;
		String message = text;
		if(text != null && text.length() > 32) {
			message = text.substring(0, 29) + "...";
		}		
		
		Notification notification = new Notification(R.drawable.ic_stat_chat, context.getText(R.string.message_notification_ticked), System.currentTimeMillis());
		notification.setLatestEventInfo(context, tickerText, message, contentIntent);
		
		try {
			nm.notify(MESSAGE_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void showCallNotification(Context context) {
		String tickerText = context.getText(R.string.calling_notification_ticker).toString();
		String title = context.getText(R.string.calling_notification_title).toString();
		String text = context.getText(R.string.calling_notification_text).toString();
	}
	
	/**
	 * Delegates with accountId -1, which takes the plain MessagesActivity path.
	 */
	public static void showMessageNotification(Context context, String address, String text) {
		showMessageNotification(context, address, text, -1);
	}
	
	public static void showMessageNotification(Context context, String address, String text, long accountId) {
		Log.d("NotificationHelper: showMessageNotification");

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MessagesActivity.class);
		// A positive account id switches the target to the social hub conversation. The contact is
		// loaded from the database by JID and passed along, and if it has a name, that name
		// replaces the address in both the title and the extra.
		if(accountId > 0) {
			notificationIntent = new Intent(context, SocialHubMessagesActivity.class);
			
			//This is a contact from inbox: get it from database
			SQLiteDatabase db = VippieDatabase.getDatabase();
			HubContact contact = HubContactDAO.getContactByJid(db,address);
			notificationIntent.putExtra("EXTRA_CONTACT", contact);
			if(contact.getName() != null) {
				address = contact.getName();
			}
		}
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		notificationIntent.putExtra("EXTRA_ADDRESS", address);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		String tickerText = context.getText(R.string.message_notification_title) + ": " + address;
		String message = text;
		// For example, a 50-character text becomes its first 29 characters followed by "...", 32
		// characters in total.
		if(text != null && text.length() > NOTIFICATION_THUMBNAIL_LENGTH) {
			message = text.substring(0, NOTIFICATION_THUMBNAIL_LENGTH -3 ) + "...";
		}		
		
		Notification notification = new Notification(R.drawable.ic_stat_chat, context.getText(R.string.message_notification_ticked), System.currentTimeMillis());
		notification.setLatestEventInfo(context, tickerText, message, contentIntent);
		
		try {
			nm.notify(MESSAGE_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void showXmppMessageNotification(Context context, HubContact contact, XmppMessage message, Date date) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		
		// The content comes from the notification row that NotificationDAO returns; if that row is
		// null, nothing is posted and any existing XMPP notification stays as it is.
		NotificationDTO nDTO = NotificationDAO.getNotification(db);
		
		if (nDTO != null) {
			Notification n = XmppNotificationFactory.create(context, nDTO);
	
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			try {
				nm.notify(XMPP_MESSAGE_NOTIFICATION_ID, n);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void clearMessageNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			nm.cancel(MESSAGE_NOTIFICATION_ID);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void clearXmppMessageNotification(Context context) {
		Log.d("clearMessageNotification...");
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			nm.cancel(XMPP_MESSAGE_NOTIFICATION_ID);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	private static class XmppNotificationFactory {
		
		private static final DateFormat mDateFormatDay = new SimpleDateFormat("MM-dd");
		private static final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");
		
		/**
		 * AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_ALL adds the default
		 * sound, vibration and lights.
		 */
		public static Notification create(Context context, NotificationDTO nDTO) {
			Notification n = new Notification();
			n.icon = R.drawable.ic_stat_chat;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_ALL;
			
            // Exactly one contact gets that contact's conversation, avatar and name; zero or
            // several contacts get the grouped view that opens the hub.
            if (nDTO.getContactCount() == 1) {
                initSingleNotification(context, nDTO, n); 
            } else {
                initGroupNotification(context, nDTO, n);
            }
			
			return n;
			 
		}
					
		private static RemoteViews getView(Context context, NotificationDTO nDTO) {
			RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.xmpp_message_notification);
			String thumbnail = "";
			
			// Previews longer than 32 characters are cut to 29 characters plus "..."; a null last
			// message is passed through and set as null text.
			if (nDTO.getLastMessage() != null && nDTO.getLastMessage().length() > NOTIFICATION_THUMBNAIL_LENGTH) {
				thumbnail = nDTO.getLastMessage().substring(0, NOTIFICATION_THUMBNAIL_LENGTH - 3);
				thumbnail += "...";
			} else {
				thumbnail = nDTO.getLastMessage();
			}
			
			Date date = nDTO.getDate();
			
			// The timestamp shows month-day and then 24-hour time, separated by a space.
			rViews.setTextViewText(R.id.xmpp_timestamp, mDateFormatDay.format(date) + " " + mDateFormatTime.format(date));
			rViews.setTextViewText(R.id.xmpp_message, thumbnail);
			
			return rViews;
		}
		
		private static void initSingleNotification(Context context, NotificationDTO nDTO, Notification n) {
			RemoteViews rViews = getView(context, nDTO);
			
			SQLiteDatabase db = VippieDatabase.getDatabase();
			HubContact contact = HubContactDAO.getContactByJid(db, nDTO.getJid());
			
			Intent launchMessageActivity = new Intent(context, SocialHubMessagesActivity.class);	
			launchMessageActivity.putExtra("EXTRA_CONTACT", contact);
			launchMessageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Request code 0 with FLAG_UPDATE_CURRENT means an existing pending intent for this
			// activity gets this contact as its extra.
			n.contentIntent = PendingIntent.getActivity(context, 0, launchMessageActivity, PendingIntent.FLAG_UPDATE_CURRENT);	    	   
			n.contentView = rViews;
			
			// The stored avatar bytes are decoded into a bitmap; if there are no bytes, the
			// default unknown-caller picture is used.
			if(nDTO.getAvatar() != null) {
				rViews.setImageViewBitmap(R.id.xmpp_avatar, BitmapFactory.decodeByteArray(nDTO.getAvatar(), 0, nDTO.getAvatar().length));
			}
			else {
				rViews.setImageViewResource(R.id.xmpp_avatar, R.drawable.calling_unknown_image);
			}
			
			// When the row has no name, the JID is shown instead.
			if (nDTO.getName() != null) {
				rViews.setTextViewText(R.id.xmpp_name, nDTO.getName());
			} else {
				rViews.setTextViewText(R.id.xmpp_name, nDTO.getJid());
			}
		}
		
		private static void initGroupNotification(Context context, NotificationDTO nDTO, Notification n) {
			RemoteViews rViews = getView(context, nDTO);
			
			Intent launchInboxActivity = new Intent(context, SocialHubActivity.class);
			launchInboxActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			n.contentIntent = PendingIntent.getActivity(context, 0, launchInboxActivity, PendingIntent.FLAG_UPDATE_CURRENT);	    	   
			n.contentView = rViews;
			
			rViews.setImageViewResource(R.id.xmpp_avatar, R.drawable.calling_unknown_image);
			
			// The unread count comes first, then the string resource. The whole title is then used
			// as a format string, so a placeholder in the resource receives the contact count: for
			// example, 5 unread messages from 3 contacts gives "5 " plus the resource text with 3
			// filled in.
			String title = nDTO.getUnreadCount() + " " + context.getResources().getString(R.string.xmpp_group_notification);
			rViews.setTextViewText(R.id.xmpp_name, String.format(title, nDTO.getContactCount()));
		}
	}
	
	public static void setListener(
			INotificationHelperListener listener) {
		slistener = listener;
	}

	/**
	 * Receives the title and description from showRegisterNotification; the description is null
	 * unless the account is registered or registering.
	 */
	public interface INotificationHelperListener {
		public void onRegisterStateChanged(String subject, String desc);
	}
}
