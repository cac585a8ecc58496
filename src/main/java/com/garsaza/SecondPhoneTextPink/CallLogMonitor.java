/*
 * Runs as a sticky service that keeps one call-state listener registered. Ringing looks the number
 * up among the stored contacts, off-hook marks the call answered, and idle logs a missed call only
 * for a stored number that was never answered. The two fields carry that state between callbacks
 * and are cleared on every idle. A start intent with "reset_all" re-registers the listener with
 * cleared state.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Watches the phone's call state and logs an unanswered call from a stored contact in that
 * contact's thread as a new missed call. "reset_all" drops the call it follows and watches afresh.
 */
public class CallLogMonitor extends Service
{
	String TAG = "CallLogMonitor";
	TelephonyManager telMgr;
	/**
	 * Phone id of the stored contact now ringing, or "" when the caller matches no stored contact
	 * or nothing rings.
	 */
	String ringingPID = "";
	boolean answered = false;

	PhoneStateListener callListener;

	@Override
	public void onCreate()
	{
		super.onCreate();
		telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		callListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				if (state == TelephonyManager.CALL_STATE_RINGING)
				{
					SpaTextDB spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
					SpaTextDBConn tmpConn = spaDB.open(false);
					// comparePhoneID returns "" when no stored number matches, which keeps unknown
					// callers out of the log.
					ringingPID = spaDB.comparePhoneID(incomingNumber);
					spaDB.close(tmpConn);
					answered = false;
				}
				else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
					answered = true;
				else if (state == TelephonyManager.CALL_STATE_IDLE)
				{
					// Example: ringing from a stored number, then idle, logs a missed call;
					// ringing, then off-hook, then idle logs nothing because answered is true by
					// then.
					if (ringingPID.length() > 0 && !answered) logMissedCall();
					ringingPID = "";
					answered = false;
				}
			}
		};
	}

	void logMissedCall()
	{
		if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "logMissedCall: " + ringingPID);
		SpaTextDB spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
		// resetCallLog stamps the phone id and the current time and clears flags and text;
		// setCallMissed then adds the MISSED_CALL and NEW bits, so the entry counts in slot 1 of
		// execNewMsgCount.
		SpaTextCallLog callLog = new SpaTextCallLog(new SpaTextMsg());
		callLog.resetCallLog(new SpaTextContact(ringingPID), this);
		callLog.setCallMissed(this);
		SpaTextDBConn tmpConn = spaDB.open(true);
		spaDB.insertTxtEntry(callLog.callMsg);
		spaDB.close(tmpConn);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.hasExtra("reset_all"))
		{
			// Unregistering before the re-registration below makes the service listen again from a
			// clean state.
			telMgr.listen(callListener, PhoneStateListener.LISTEN_NONE);
			ringingPID = "";
			answered = false;
		}
		// Runs on every start, so a plain start re-registers the same listener object.
		telMgr.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		// The system may restart the service with a null intent, which the null check above allows
		// for.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		telMgr.listen(callListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
