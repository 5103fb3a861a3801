package welbenix.game.numbs.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NumbsGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("USER_NUMBS",Context.MODE_PRIVATE);
		String strUserId = prefs.getString("id_user", "");
		// Messages are forwarded only when a user id has been stored. Otherwise the intent is
		// dropped, no wake lock is taken and the result code is left untouched.
		if(!strUserId.equalsIgnoreCase("")) {
			// Explicitly specify that NumbsGCMNotificationService will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(),
					NumbsGCMNotificationService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			// The result is set only when the service was started.
			setResultCode(Activity.RESULT_OK);
		}
	}

}
