/*
 * Waits for a dialed call to end, then writes the entry already prepared in the SpaTextCallLog
 * into the contact's thread. Only an off-hook state followed later by idle counts as the end, so
 * an idle report before the call connects is ignored. After storing, the listener unregisters
 * itself from the TelephonyManager, so each instance stores one entry.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Stores a dialed call in the contact's thread once the call has gone off-hook and back to idle,
 * then stops listening.
 */
public class CallEndListener extends PhoneStateListener
{
	String TAG = "CallEndListener";
	Context spaContext;
	SpaTextCallLog callLog;
	/**
	 * Set on off-hook and cleared on the matching idle; an idle with this false stores nothing.
	 */
	boolean offHook = false;

	public CallEndListener(Context ctx, SpaTextContact contact, SpaTextCallLog tmpCallLog)
	{
		spaContext = ctx;
		callLog = tmpCallLog;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			offHook = true;
		else if (state == TelephonyManager.CALL_STATE_IDLE && offHook)
		{
			if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "onCallStateChanged: call ended");
			offHook = false;
			SpaTextDB spaDB = ((SpaTextApp) spaContext.getApplicationContext()).getSpaTextDB();
			// The open and close are paired so the shared connection count in SpaTextDB returns to
			// where it was; insertTxtEntry needs the database open.
			SpaTextDBConn tmpConn = spaDB.open(true);
			spaDB.insertTxtEntry(callLog.callMsg);
			spaDB.close(tmpConn);
			((TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
		}
	}
}
