/*
 * A thread entry as stored in SpaTextDB: phone id, text, time and a flag word that tells texts
 * from calls and marks them new.
 */
package com.garsaza.SecondPhoneTextPink;

import java.util.Date;

/**
 * One entry of a contact's thread: a text or a call, with its flags.
 */
public class SpaTextMsg
{
	/**
	 * Powers of two that combine in msgFlgs. For example, a received unread text is 1 | 2 = 3, and
	 * a logged missed call is 8 | 2 = 10.
	 */
	public static int RECEIVED = 1;
	public static int NEW = 2;
	public static int BLOCKED = 4;
	public static int MISSED_CALL = 8;
	public static int CALL_DIALED = 16;
	/**
	 * These two have readers here but no setters; their bits arrive only through msgFlgs directly.
	 */
	public static int SEND_ERROR = 32;
	public static int DELIVERY_ERROR = 64;

	public String msgPhoneID = "";
	public String msgTxt = "";
	/**
	 * Defaults to the time of construction; SpaTextDB stores it as milliseconds.
	 */
	public Date msgTimestamp = new Date();
	public int msgFlgs = 0;

	public void setReceivedMsg(boolean received)
	{
		if (received)
			msgFlgs = msgFlgs | RECEIVED;
		else
			msgFlgs = (msgFlgs & ~(RECEIVED));
	}
	public boolean isReceivedMsg()
	{
		return ((msgFlgs & RECEIVED) == RECEIVED);
	}

	public void setNewMsg(boolean newMsg)
	{
		if (newMsg)
			msgFlgs = msgFlgs | NEW;
		else
			msgFlgs = (msgFlgs & ~(NEW));
	}
	public boolean isNewMsg()
	{
		return ((msgFlgs & NEW) == NEW);
	}

	public void setBlockedMsg(boolean blocked)
	{
		if (blocked)
			msgFlgs = msgFlgs | BLOCKED;
		else
			msgFlgs = (msgFlgs & ~(BLOCKED));
	}
	public boolean isBlockedMsg()
	{
		return ((msgFlgs & BLOCKED) == BLOCKED);
	}

	public void setMissedCall(boolean missed)
	{
		if (missed)
			msgFlgs = msgFlgs | MISSED_CALL;
		else
			msgFlgs = (msgFlgs & ~(MISSED_CALL));
	}
	public boolean isMissedCall()
	{
		return ((msgFlgs & MISSED_CALL) == MISSED_CALL);
	}

	public void setCallDialed(boolean dialed)
	{
		if (dialed)
			msgFlgs = msgFlgs | CALL_DIALED;
		else
			msgFlgs = (msgFlgs & ~(CALL_DIALED));
	}
	public boolean isCallDialed()
	{
		return ((msgFlgs & CALL_DIALED) == CALL_DIALED);
	}

	public boolean isSendError()
	{
		return ((msgFlgs & SEND_ERROR) == SEND_ERROR);
	}
	public boolean isDeliveryError()
	{
		return ((msgFlgs & DELIVERY_ERROR) == DELIVERY_ERROR);
	}
}
