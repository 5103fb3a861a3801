/*
 * Handles push messages that the wakeful broadcast receiver passes on. onHandleIntent reads the
 * event name, game, opponent and chat text from the JSON in the "params" extra, then
 * sendNotification decides how to show the event. If one of the app's activities is in front, the
 * event name and the top activity together pick the outcome: a local broadcast that tells the open
 * screen to reload, a plain notification, or nothing. If the app is in the background, every
 * delivered message posts a notification that opens the home screen. The wake lock taken by the
 * receiver is released at the end of each intent.
 */
package welbenix.game.numbs.notifications;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import welbenix.game.numbs.ui.NumbsChatActivity;
import welbenix.game.numbs.ui.NumbsHomeActivity;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsGCMNotificationService extends IntentService {
	/**
	 * sendNotification and notifyAndDoNothing both post under this one fixed ID, so each new
	 * notification replaces the last one this service showed.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * This field is assigned at the start of sendNotification. notifyAndDoNothing reads it, so it
	 * must only be called after that assignment.
	 */
	private NotificationManager mNotificationManager;

	public NumbsGCMNotificationService() {
		super("NumbsGCMNotificationService");
	}

	public NumbsGCMNotificationService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// These defaults stay empty when parsing fails or the event has no such field. For
				// example, a "games/create" event leaves game_id empty, and sendNotification still
				// runs with these values.
				String method = "";
				String game_id = "";
				String opponent_id = "";
				String opponent_name = "";
				String message = "";

				try {
					JSONObject jo_params = new JSONObject(extras
							.getString("params"));
					// The event name decides which fields are read. "messages/message" reads the
					// game, the opponent's id and name, and the text; "games/report" reads only
					// the game. Other events read nothing more. The opponent keys are looked up as
					// "oponent_id" and "oponent_name", so the payload must use those exact names.
					method = jo_params.getString("event");
					if (method.equals("messages/message")) {
						game_id = jo_params.getString("game_id");
						opponent_id = jo_params.getString("oponent_id");
						opponent_name = jo_params.getString("oponent_name");
						message = jo_params.getString("message");
					} else if (method.equals("games/report")) {
						game_id = jo_params.getString("game_id");
					}
				} catch (JSONException e) {
					// A parse failure is only logged, and fields read before it are kept. For
					// example, if game_id is missing, the event name already read still selects
					// its branch later.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Post notification of received message.
				sendNotification(extras.getString("message"), message, method,
						game_id, opponent_id, opponent_name);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		NumbsGCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String str_notification_msg, String message,
			String method, String game_id, String opponent_id,
			String opponent_name) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// This runs before any branch, so it happens for every message, including those that later
		// return without showing anything.
		NumbsUtil.storeReloadProperty(getApplicationContext());

		Intent notificationIntent = null;

		// The foreground branch decides by screen. The else branch is taken when another app is in
		// front, and it always targets the home screen.
		if (isMyAppRunning()) {
			ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			// Only the topmost task is requested. Its top activity's class name is compared below
			// against fixed screen class names.
			List<RunningTaskInfo> taskInfo = mngr.getRunningTasks(1);

			// Check if the topActivty is one of the exclusions, if so do
			// nothing
			if (taskInfo.get(0).topActivity.getClassName().equals(
					"welbenix.game.numbs.ui.NumbsHomeActivity")
					|| taskInfo.get(0).topActivity.getClassName().equals(
							"welbenix.game.numbs.ui.NumbsSplashActivity")) {
				// On the home or splash screen the event is dropped entirely: no broadcast and no
				// notification.
				return;

				// Check if the event is a game created or accepted
			} else if (method.equalsIgnoreCase("games/create")
					|| method.equalsIgnoreCase("games/accept_reject_invitation")
					|| method.equalsIgnoreCase("games/cancel")) {
				if (taskInfo
						.get(0)
						.topActivity
						.getClassName()
						.equals("welbenix.game.numbs.ui.NumbsStartGameActivity")) {
					// Instead of a notification, the start-game screen is asked to reload through
					// an in-process broadcast on the "notification-event" action.
					Intent intent = new Intent("notification-event");
					intent.putExtra("action", "reloadData");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo
						.get(0)
						.topActivity
						.getClassName()
						.equals("welbenix.game.numbs.board.NumbsGameActivity")) {
					return;
				} else {
					// On any other app screen, a notification with sound but no target screen is
					// shown, so tapping it opens nothing.
					this.notifyAndDoNothing(str_notification_msg);
					return;
				}

				// Check if the event is a new message
			} else if (method.equalsIgnoreCase("messages/message")) {
				// Check if the user is in the Start game screen,
				// if so do a broadcast event to reload the game list
				if (taskInfo
						.get(0)
						.topActivity
						.getClassName()
						.equals("welbenix.game.numbs.ui.NumbsStartGameActivity")) {
					Intent intent = new Intent("notification-event");
					intent.putExtra("action", "reloadData");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo.get(0).topActivity.getClassName().equals(
						"welbenix.game.numbs.ui.NumbsChatActivity")) {
					// An open chat receives the text, game id and opponent id directly on
					// "chat-event". Nothing here checks that game_id matches the chat being shown.
					Intent intent = new Intent("chat-event");
					intent.putExtra("action", "newMessage");
					intent.putExtra("message", message);
					intent.putExtra("gameId", game_id);
					intent.putExtra("opponentId", opponent_id);
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo.get(0).topActivity.getClassName().equals(
						"welbenix.game.numbs.board.NumbsGameActivity")) {
					return;
				} else {
					// This is the only foreground case that reaches the posting step below: a
					// notification that opens the chat for this game. CLEAR_TOP removes activities
					// that sit above an existing chat in the stack.
					notificationIntent = new Intent(this, NumbsChatActivity.class);
					notificationIntent.putExtra("gameId", game_id);
					notificationIntent.putExtra("opponentUsername", opponent_name);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				// Check if the event is a roundEnd
			} else if (method.equalsIgnoreCase("games/report")) {
				if (taskInfo
						.get(0)
						.topActivity
						.getClassName()
						.equals("welbenix.game.numbs.ui.NumbsStartGameActivity")) {
					Intent intent = new Intent("notification-event");
					intent.putExtra("action", "reloadData");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo.get(0).topActivity.getClassName().equals(
						"welbenix.game.numbs.ui.NumbsRoundActivity")) {
					// The round and round-results screens get their own actions, "round-event" and
					// "round-results-event". The game id is included so they can reload that game.
					Intent intent = new Intent("round-event");
					intent.putExtra("action", "reloadData");
					intent.putExtra("gameId", game_id);
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo
						.get(0)
						.topActivity
						.getClassName()
						.equals("welbenix.game.numbs.ui.NumbsRoundResultsActivity")) {
					Intent intent = new Intent("round-results-event");
					intent.putExtra("action", "reloadData");
					intent.putExtra("gameId", game_id);
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);
					return;
				} else if (taskInfo.get(0).topActivity.getClassName().equals(
						"welbenix.game.numbs.board.NumbsGameActivity")) {
					return;
				} else {
					this.notifyAndDoNothing(str_notification_msg);
					return;
				}

			} else {
				// Any other event name, including an empty one left by a failed parse, shows
				// nothing while the app is in front.
				return;
			}
		} else {
			// In the background the event name is not checked: any message gets a notification
			// that brings the home screen forward. SINGLE_TOP reuses the home screen if it is
			// already on top, and CLEAR_TOP removes activities above it.
			notificationIntent = new Intent(this, NumbsHomeActivity.class);

			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		// notificationIntent is set only in the background case and the chat case above; every
		// other path has already returned.
		if (notificationIntent != null) {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for intents that
			// target the same activity and overwrites its extras, so a tap opens the latest chat's
			// game.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(str_notification_msg))
					.setContentText(str_notification_msg)
					.setContentIntent(contentIntent).setAutoCancel(true);
			Notification notification = mNotifyBuilder.build();
			// DEFAULT_ALL turns on the default sound, vibration and lights. setAutoCancel above
			// removes the notification once it is tapped.
			notification.defaults = Notification.DEFAULT_ALL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}

	}

	private void notifyAndDoNothing(String str_notification_msg) {
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(str_notification_msg))
				.setContentText(str_notification_msg);

		// Before Ice Cream Sandwich, the content intent is a broadcast that wraps an empty Intent,
		// so tapping does nothing visible. On later versions no content intent is set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			PendingIntent pi = PendingIntent.getBroadcast(this, 0,
					new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			mNotifyBuilder.setContentIntent(pi);
		}

		Notification notification = mNotifyBuilder.build();
		// Only the default sound is added here, unlike the full defaults in sendNotification, and
		// this notification is not auto-cancelled.
		notification.defaults |= Notification.DEFAULT_SOUND;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	private boolean isMyAppRunning() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// The app counts as running only when the top activity of the first running task belongs
		// to this app's package. The package name is compared without regard to case.
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().equalsIgnoreCase(
				"welbenix.game.numbsandroid")) {
			return true;
		} else {
			return false;
		}
	}
}
