/*
 * Handles push-message intents on the IntentService worker thread and turns them into a single
 * status-bar notification. The message type from GoogleCloudMessaging picks the path. Send errors
 * and server-side deletions post a text dump of the extras that opens SendMsgActivity. Normal
 * messages post their text and open KfzDetailActivity for the thread. Other types and empty extras
 * are ignored, but the wake lock is released in every case.
 */
package me.pelberen.messanger;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public final static String TAG = "GCM Demo";
	public static final int NOTIFICATION_ID = 1;

	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// An intent with no extras gets no notification, but the code still reaches the wake-lock
		// release below.
		if (!extras.isEmpty()) {
			// FILTERING MESSAGE TYPES GCM
			// Use this variation of filtering to definitely ignore any unknown
			// message types
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				errorNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				errorNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				sendNotification(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	// Put the message into a notification and post it.
	private void errorNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping an error notification only opens SendMsgActivity; no message details are passed
		// on.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SendMsgActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_pelberen_small)
				.setContentTitle("Pelberen.me")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		// Both notification kinds share NOTIFICATION_ID, so each new one replaces whatever this
		// service posted before.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * setting of newly received message onto notification
	 * 
	 * @param extras
	 *            - message content
	 */
	private void sendNotification(Bundle extras) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent detailIntent = new Intent(this, KfzDetailActivity.class);
		// The detail screen gets thread_id and thread_type joined with no separator; for example
		// "42" and "1" give item_id "421".
		detailIntent.putExtra("item_id",
				extras.getString("thread_id").concat(extras.getString("thread_type")));
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
		// always opens the latest thread rather than an older one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_pelberen_medium)
				.setContentTitle("Pelberen.me")
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(extras.getString("message")))
				.setAutoCancel(true).setContentText(extras.getString("message"));


		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
