/*
 * Holds the entry that describes a call. resetCallLog must run first, because it clears the flags
 * and text that setCallDialed and setCallMissed then set.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.Context;

import java.util.Date;

/**
 * Wraps the SpaTextMsg that becomes a call entry in a contact's thread.
 */
public class SpaTextCallLog
{
	SpaTextMsg callMsg;

	public SpaTextCallLog(SpaTextMsg msg)
	{
		callMsg = msg;
	}

	public void resetCallLog(SpaTextContact contact, Context ctx)
	{
		callMsg.msgPhoneID = contact.phoneID;
		callMsg.msgTimestamp = new Date();
		// Clearing the flags means a reused message keeps none of its earlier bits.
		callMsg.msgFlgs = 0;
		callMsg.msgTxt = "";
	}

	public void setCallDialed(SpaTextContact contact, Context ctx)
	{
		callMsg.setCallDialed(true);
		callMsg.msgTxt = ctx.getString(R.string.callLogDialedTxt);
	}

	public void setCallMissed(Context ctx)
	{
		callMsg.setMissedCall(true);
		// The NEW bit makes the missed call count as unread until the thread is opened.
		callMsg.setNewMsg(true);
		callMsg.msgTxt = ctx.getString(R.string.callLogMissedTxt);
	}
}
