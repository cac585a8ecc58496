/*
 * Re-posts notifications on a timer from one Runnable on the main-thread Handler. onStartCommand
 * takes the contact ids and interval, then restarts the loop. Each pass notifies every listed
 * contact that still has new entries, then either reschedules itself or stops the service when
 * none do.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Started at boot: every WaitTime it posts again the notification of each FromId contact that
 * still has new entries, and stops once none has any.
 */
public class SpaService extends Service
{
	String TAG = "SpaService";
	/**
	 * 15 * 60 * 1000 = 900000 ms, fifteen minutes.
	 */
	public static int inactiveWaitTime = 15 * 60 * 1000;

	final Handler serviceHandler = new Handler();
	/**
	 * Empty until a start intent carries FromId; with no ids, the first pass finds nothing and
	 * stops the service.
	 */
	String[] fromIds = new String[0];
	int waitTime = inactiveWaitTime;

	private Runnable notifyNew = new Runnable() {
		public void run()
		{
			SpaTextDB spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
			boolean anyNew = false;
			SpaTextDBConn tmpConn = spaDB.open(false);
			for (String pID : fromIds)
			{
				SpaTextContact contact = spaDB.getContact(pID);
				int[] counts = spaDB.execNewMsgCount(pID);
				// A contact no longer stored is skipped. New here means the four counts of
				// execNewMsgCount summed; for example, one unread text and one missed call give 2.
				if (contact != null && counts[0] + counts[1] + counts[2] + counts[3] > 0)
				{
					anyNew = true;
					// The icon index is read on each pass, so a changed icon applies to the next
					// repeat.
					contact.notifyOptions = spaDB.getNotification(pID);
					SpaTextApp.smsHandler.sendNotification(contact);
				}
			}
			spaDB.close(tmpConn);
			if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "notifyNew: new entries " + anyNew);
			if (anyNew)
				serviceHandler.postDelayed(notifyNew, waitTime);
			else
				stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.hasExtra("FromId"))
		{
			fromIds = intent.getStringArrayExtra("FromId");
			waitTime = intent.getIntExtra("WaitTime", inactiveWaitTime);
		}
		// Removing any pending run first means a second start does not create two loops.
		serviceHandler.removeCallbacks(notifyNew);
		serviceHandler.post(notifyNew);
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		serviceHandler.removeCallbacks(notifyNew);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
