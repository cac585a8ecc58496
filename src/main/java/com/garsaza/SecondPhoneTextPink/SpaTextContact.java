/*
 * A contact as stored in SpaTextDB: phone id, name and a flag word, plus counters and an icon
 * index that callers fill in.
 */
package com.garsaza.SecondPhoneTextPink;

/**
 * One private contact with its flags, notification icon index and message counts.
 */
public class SpaTextContact
{
	/**
	 * Powers of two, so they combine in contactFlgs. For example, blocked and call hidden give 1 |
	 * 8 = 9.
	 */
	public static int BLOCKED = 1;
	public static int SAVE_BLOCKED = 2;
	public static int CALL_BLOCKED = 4;
	public static int CALL_HIDDEN = 8;
	public static int FAKE = 16;

	public String phoneID = "";
	public String name = "";
	public int contactFlgs = 0;
	public int notifyOptions = 0; // index (0-4) of the notification icon

	/**
	 * Not filled by this class; they stay 0 until a caller sets them.
	 */
	public int newMsgCount = 0;
	public int missedCallsCount = 0;
	public int sendErrCount = 0;
	public int deliveryErrCount = 0;
	public int msgCount = 0;

	public SpaTextContact(String pID)
	{
		phoneID = pID;
	}

	public boolean newMsgs()
	{
		// True when any counter is above zero.
		return (newMsgCount > 0) | (missedCallsCount > 0) | (sendErrCount > 0) | (deliveryErrCount > 0);
	}

	public void setBlocked(boolean blocked)
	{
		if (blocked)
			contactFlgs = contactFlgs | BLOCKED;
		else
			contactFlgs = (contactFlgs & ~(BLOCKED));
	}
	public boolean isBlocked()
	{
		return ((contactFlgs & BLOCKED) == BLOCKED);
	}

	public void setSaveBlockedMsgs(boolean save)
	{
		if (save)
			contactFlgs = contactFlgs | SAVE_BLOCKED;
		else
			contactFlgs = (contactFlgs & ~(SAVE_BLOCKED));
	}
	public boolean saveBlockedMsgs()
	{
		return ((contactFlgs & SAVE_BLOCKED) == SAVE_BLOCKED);
	}

	public void setCallBlocked(boolean blocked)
	{
		if (blocked)
			contactFlgs = contactFlgs | CALL_BLOCKED;
		else
			contactFlgs = (contactFlgs & ~(CALL_BLOCKED));
	}
	public boolean isCallBlocked()
	{
		return ((contactFlgs & CALL_BLOCKED) == CALL_BLOCKED);
	}

	public void setCallHide(boolean hide)
	{
		if (hide)
			contactFlgs = contactFlgs | CALL_HIDDEN;
		else
			contactFlgs = (contactFlgs & ~(CALL_HIDDEN));
	}
	public boolean isCallHidden()
	{
		return ((contactFlgs & CALL_HIDDEN) == CALL_HIDDEN);
	}

	public void setFake(boolean fake)
	{
		if (fake)
			contactFlgs = contactFlgs | FAKE;
		else
			contactFlgs = (contactFlgs & ~(FAKE));
	}
	public boolean isFake()
	{
		return ((contactFlgs & FAKE) == FAKE);
	}
}
