/*
 * Reads the notification mode from "AuthPrefFile" when constructed or when setNotificationMode is
 * called, then builds a notification for a contact whose icon comes from the contact's index. The
 * icon's resource id is also the notification id, so contacts sharing an icon share one
 * notification, and SpaTextList cancels by that same id.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Posts the new-message notification of a contact, with that contact's icon, in the stored
 * notification mode: Normal (sound and vibration as configured), Quiet (silent) or Stealth (none).
 */
public class SpaTextNotification
{
	String TAG = "SpaTextNotification";
	/**
	 * notifyOptions indexes this array, from 0 to 4.
	 */
	static final int[] icons = {R.drawable.notification_icon, R.drawable.notification_icon2,
		R.drawable.notification_icon3, R.drawable.notification_icon4, R.drawable.notification_icon5};
	Context spaContext;
	String notifyMode;

	public SpaTextNotification(Context ctx)
	{
		spaContext = ctx;
		setNotificationMode();
	}

	public static int getIconId(int i)
	{
		return icons[i];
	}

	public void setNotificationMode()
	{
		// The mode is cached; a change in preferences takes effect only after this is called
		// again. With no value set it is "Normal".
		notifyMode = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE).getString("NotifyMode", "Normal");
	}

	public void sendNotification(SpaTextContact contact)
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "sendNotification: mode " + notifyMode);
		// Stealth posts nothing.
		if (notifyMode.equals("Stealth")) return;

		int iconId = getIconId(contact.notifyOptions);
		Intent startIntent = new Intent(spaContext, SpaTextStart.class);
		// Every notification opens SpaTextStart through the same request code and intent.
		PendingIntent contentIntent = PendingIntent.getActivity(spaContext, 0, startIntent, 0);
		Notification.Builder builder = new Notification.Builder(spaContext)
			.setSmallIcon(iconId)
			.setContentTitle(spaContext.getString(R.string.notifyTitle))
			.setContentText(spaContext.getString(R.string.notifyNewMsg))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);
		// Quiet skips this block, so no sound or vibration defaults are set.
		if (notifyMode.equals("Normal"))
		{
			SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
			int defaults = 0;
			// Sound and vibration default to on when the settings were never saved.
			if (settings.getBoolean("NotifySound", true)) defaults |= Notification.DEFAULT_SOUND;
			if (settings.getBoolean("NotifyVibrate", true)) defaults |= Notification.DEFAULT_VIBRATE;
			builder.setDefaults(defaults);
		}
		((NotificationManager) spaContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(iconId, builder.getNotification());
	}
}
