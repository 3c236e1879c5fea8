package de.ixvolio.wintech;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.ixvolio.pdf2app.activities.StartDownload;
import de.ixvolio.pdf2app.config.GlobalConfig;

public class GcmIntentService extends IntentService {
	/**
	 * Key of the int extra that holds the type in the notification intent
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * Used to retrieve the message as a text from the intent
	 */
	private static final String KEY_MESSAGE_TEXT = "message";

	/**
	 * The id to identify the notification.
	 */
	private static final int NOTIFICATION_ID = 0;

	/**
	 * int code for the notification which starts StartDownload.java
	 */
	private static final int TYPE = 1;

	/**
	 * Constructor which propagates the name for the thread
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("DEBUG", "PUSH!!!!!!!!!!!!!!!!!!!!!!! onHandleIntent");
		try {
			Bundle extras = intent.getExtras();

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			Log.i("DEBUG", "PUSH!!!!!!!!!!!!!!!!!!!!!!! try, messageType: "
					+ messageType);

			// Only regular messages produce a notification. Send errors and deleted-message
			// notices are only logged.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i("DEBUG", "ERROR");

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.i("DEBUG", "MESSAGE_TYPE_DELETED");

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i("DEBUG", "MESSAGE_TYPE_MESSAGE");
				// Messages without extras, or with the push switch off, are dropped. A missing
				// "message" key leaves the content text null.
				if (extras != null && !extras.isEmpty() && getSharedPreferences("coverflow",
						Context.MODE_PRIVATE).getBoolean("push" + GlobalConfig.getApplicationID(), true)) {
					String messageText = extras.getString(KEY_MESSAGE_TEXT);
					sendNotification(messageText);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Log.i("DEBUG", "PUSH!!!!!!!!!!!!!!!!!!!!!!! finally");
			// In finally so it runs on every path, including exceptions. This releases the wakeful
			// hold taken for this intent.
			GcmBroadcastWakefulReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Sends a notification to the android System which opens StartDownload
	 * 
	 * @param message
	 *            the message to display as the content text
	 */
	private void sendNotification(String message) {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, StartDownload.class);
		notificationIntent.putExtra(KEY_TYPE, TYPE);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setFlags replaces all flags, so the final set is only CLEAR_TOP | SINGLE_TOP, without
		// the NEW_TASK added above.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with no flags returns an existing matching PendingIntent, so all
		// notifications share one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Resources res = this.getResources();
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(res,
				R.drawable.ic_wintech);

		Notification.Builder builder = new Notification.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_wintech)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message).setContentIntent(pendingIntent);

        Notification notification;
        notification = builder.getNotification();
		// Removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The constant id means each new push replaces the previous notification instead of
		// stacking.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
