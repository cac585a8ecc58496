/*
 * Wraps the SQLite database with a reference count. The first open gets the database and later
 * ones share it; only the last close closes it. Every query method uses the shared handle, so it
 * needs an open connection held. Contacts, thread entries and notification icons live in three
 * tables tied only by phoneID text. Inserting an entry calls the one registered list listener.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's own store: private contacts, their threads (texts and calls) and their notification
 * icons. Callers open a connection, work, and close it; the database closes with the last one.
 */
public class SpaTextDB extends SQLiteOpenHelper
{
	String TAG = "SpaTextDB";
	static final String DB_NAME = "SpaTextDB";
	/**
	 * onUpgrade does nothing, so raising this version would leave the tables unchanged.
	 */
	static final int DB_VERSION = 1;

	/**
	 * Non-null only while openConns is above zero.
	 */
	SQLiteDatabase db;
	int openConns = 0;
	ContactListListener contactListListener;

	public interface ContactListListener
	{
		public void onNewMsgs();
	}

	public SpaTextDB(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase newDB)
	{
		// phoneID is UNIQUE, so inserting an existing id fails; db.insert then returns -1 and adds
		// no row.
		newDB.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, phoneID TEXT UNIQUE, name TEXT, flags INTEGER)");
		// Entries reference the contact only by phoneID, so deleting a contact leaves its entries.
		newDB.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, phoneID TEXT, msgTxt TEXT, msgTime INTEGER, flags INTEGER)");
		newDB.execSQL("CREATE TABLE notifications (phoneID TEXT PRIMARY KEY, notifyOptions INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase oldDB, int oldVersion, int newVersion)
	{
	}

	public synchronized SpaTextDBConn open(boolean write)
	{
		if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "open: connections " + openConns);
		// Every connection uses the writable database; the write flag is only kept on the returned
		// object.
		if (openConns == 0) db = getWritableDatabase();
		openConns++;
		return new SpaTextDBConn(write);
	}

	public synchronized void close(SpaTextDBConn conn)
	{
		// A null connection or a close with none open is ignored, so the count never goes
		// negative.
		if (conn == null || openConns == 0) return;
		openConns--;
		if (openConns == 0)
		{
			// This is the helper's no-argument close, which closes the shared database.
			close();
			db = null;
		}
	}

	/**
	 * Only one listener is held, and a new one replaces the previous one.
	 */
	public void setContactListListener(ContactListListener listener)
	{
		contactListListener = listener;
	}

	public void removeContactListListener()
	{
		contactListListener = null;
	}

	/**
	 * Reads columns in the phoneID, name, flags order the queries select.
	 */
	private SpaTextContact readContact(Cursor c)
	{
		SpaTextContact contact = new SpaTextContact(c.getString(0));
		contact.name = c.getString(1);
		contact.contactFlgs = c.getInt(2);
		return contact;
	}

	public List<SpaTextContact> allContacts()
	{
		List<SpaTextContact> contacts = new ArrayList<SpaTextContact>();
		Cursor c = db.rawQuery("SELECT phoneID, name, flags FROM contacts", null);
		while (c.moveToNext())
			contacts.add(readContact(c));
		c.close();
		return contacts;
	}

	/**
	 * Phone ids in the order the contacts were added.
	 */
	public String[] getContactOrder()
	{
		// _id grows with each insert, so this is insertion order.
		Cursor c = db.rawQuery("SELECT phoneID FROM contacts ORDER BY _id", null);
		String[] ids = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getString(0);
		c.close();
		return ids;
	}

	public String[] allSpaID()
	{
		return getContactOrder();
	}

	/**
	 * The stored phone id that matches the address, else "".
	 */
	public String comparePhoneID(String address)
	{
		for (String pID : allSpaID())
		{
			// PhoneNumberUtils.compare allows formatting differences; the earliest added contact
			// that matches wins.
			if (PhoneNumberUtils.compare(pID, address)) return pID;
		}
		return "";
	}

	public SpaTextContact getContact(String phoneID)
	{
		Cursor c = db.rawQuery("SELECT phoneID, name, flags FROM contacts WHERE phoneID = ?", new String[] {phoneID});
		// Returns null when the id is not stored.
		SpaTextContact contact = c.moveToFirst() ? readContact(c) : null;
		c.close();
		return contact;
	}

	public void insertPhoneID(SpaTextContact contact)
	{
		ContentValues values = new ContentValues();
		values.put("phoneID", contact.phoneID);
		values.put("name", contact.name);
		values.put("flags", contact.contactFlgs);
		db.insert("contacts", null, values);
	}

	public void updateContact(SpaTextContact contact)
	{
		ContentValues values = new ContentValues();
		values.put("name", contact.name);
		values.put("flags", contact.contactFlgs);
		// phoneID is the key, so this can change the name and flags but never the id.
		db.update("contacts", values, "phoneID = ?", new String[] {contact.phoneID});
	}

	public void deletePhoneID(String phoneID)
	{
		db.delete("contacts", "phoneID = ?", new String[] {phoneID});
	}

	public int getNotification(String phoneID)
	{
		Cursor c = db.rawQuery("SELECT notifyOptions FROM notifications WHERE phoneID = ?", new String[] {phoneID});
		// With no row the index is 0, the first icon.
		int notifyOptions = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return notifyOptions;
	}

	public void setNotification(String phoneID, int notifyOptions)
	{
		ContentValues values = new ContentValues();
		values.put("phoneID", phoneID);
		values.put("notifyOptions", notifyOptions);
		// CONFLICT_REPLACE overwrites the contact's existing row, so each phoneID keeps one icon.
		db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteNotification(String phoneID)
	{
		db.delete("notifications", "phoneID = ?", new String[] {phoneID});
	}

	/**
	 * Stores the entry and tells the registered list listener.
	 */
	public void insertTxtEntry(SpaTextMsg msg)
	{
		ContentValues values = new ContentValues();
		values.put("phoneID", msg.msgPhoneID);
		values.put("msgTxt", msg.msgTxt);
		values.put("msgTime", msg.msgTimestamp.getTime());
		values.put("flags", msg.msgFlgs);
		db.insert("messages", null, values);
		// The listener runs synchronously on the caller's thread after the row is written; if it
		// opens the database, that only raises the count.
		if (contactListListener != null) contactListListener.onNewMsgs();
	}

	/**
	 * The thread of a contact, oldest first.
	 */
	public List<SpaTextMsg> getTxtThread(String phoneID)
	{
		List<SpaTextMsg> thread = new ArrayList<SpaTextMsg>();
		// Entries with equal times keep their insertion order through _id.
		Cursor c = db.rawQuery("SELECT msgTxt, msgTime, flags FROM messages WHERE phoneID = ? ORDER BY msgTime, _id", new String[] {phoneID});
		while (c.moveToNext())
		{
			SpaTextMsg msg = new SpaTextMsg();
			msg.msgPhoneID = phoneID;
			msg.msgTxt = c.getString(0);
			msg.msgTimestamp = new Date(c.getLong(1));
			msg.msgFlgs = c.getInt(2);
			thread.add(msg);
		}
		c.close();
		return thread;
	}

	/**
	 * Marks every new entry of the thread read.
	 */
	public void readTxtThread(String phoneID)
	{
		// NEW is 2, so flags 3 (received and new) become 1.
		db.execSQL("UPDATE messages SET flags = flags & ~? WHERE phoneID = ?", new Object[] {SpaTextMsg.NEW, phoneID});
	}

	/**
	 * With all false, the new entries of the thread are kept.
	 */
	public void deleteTxtThread(String phoneID, boolean all)
	{
		if (all)
			db.delete("messages", "phoneID = ?", new String[] {phoneID});
		else
			db.execSQL("DELETE FROM messages WHERE phoneID = ? AND (flags & ?) = 0", new Object[] {phoneID, SpaTextMsg.NEW});
	}

	public int execMsgCount(String phoneID)
	{
		// Loads the whole thread only to count it.
		return getTxtThread(phoneID).size();
	}

	/**
	 * New received texts, new missed calls, send errors and delivery errors of a contact.
	 */
	public int[] execNewMsgCount(String phoneID)
	{
		int[] counts = new int[4];
		for (SpaTextMsg msg : getTxtThread(phoneID))
		{
			// Only new entries count, and one entry with several bits counts in each matching
			// slot.
			if (!msg.isNewMsg()) continue;
			if (msg.isReceivedMsg()) counts[0]++;
			if (msg.isMissedCall()) counts[1]++;
			if (msg.isSendError()) counts[2]++;
			if (msg.isDeliveryError()) counts[3]++;
		}
		return counts;
	}

	public int execAllUnreadMsgCount()
	{
		int count = 0;
		for (String pID : allSpaID())
		{
			int[] counts = execNewMsgCount(pID);
			// Sums all four counts over every stored contact.
			count += counts[0] + counts[1] + counts[2] + counts[3];
		}
		return count;
	}
}
