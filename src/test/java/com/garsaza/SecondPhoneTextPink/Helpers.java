/*
 * Static helpers that the Robolectric tests import. The database helpers open a connection, make
 * one call and close it, the same bracketing the app uses. sms builds a real PDU and sends it as
 * an ordered broadcast, then reports whether the app consumed it. list goes through the launcher,
 * so the auth preference is set. The dialog helpers act on the latest dialog and then drain the
 * main looper.
 */
package com.garsaza.SecondPhoneTextPink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests: stored contacts, SMS broadcasts, the list screen and its dialogs. */
class Helpers
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static NotificationManager notificationManager()
	{
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static ShadowNotificationManager notifications()
	{
		return shadowOf(notificationManager());
	}

	static SharedPreferences prefs()
	{
		// The same file and mode that SpaTextStart writes, so tests read the app's auth and
		// version flags.
		return app().getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
	}

	static SpaTextDB db()
	{
		return ((SpaTextApp) app()).getSpaTextDB();
	}

	/**
	 * Writes the contact and its icon the way storeNewContact does, but with raw flag bits and no
	 * contact limit.
	 */
	static SpaTextContact store(String phoneID, String name, int flags, int icon)
	{
		SpaTextContact contact = new SpaTextContact(phoneID);
		contact.name = name;
		contact.contactFlgs = flags;
		contact.notifyOptions = icon;
		SpaTextDBConn conn = db().open(true);
		db().insertPhoneID(contact);
		db().setNotification(phoneID, icon);
		db().close(conn);
		return contact;
	}

	static List<SpaTextMsg> thread(String phoneID)
	{
		SpaTextDBConn conn = db().open(false);
		List<SpaTextMsg> msgs = db().getTxtThread(phoneID);
		db().close(conn);
		return msgs;
	}

	static int[] counts(String phoneID)
	{
		SpaTextDBConn conn = db().open(false);
		int[] counts = db().execNewMsgCount(phoneID);
		db().close(conn);
		return counts;
	}

	/** A GSM SMS-DELIVER PDU from an 11-digit international number, in the 7-bit alphabet. */
	static byte[] pdu(String digits, String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The address length counts digits, not bytes.
		out.write(0); out.write(4); out.write(digits.length()); out.write(0x91);
		// Digits are packed two per byte, low nibble first, and an odd count is padded with F.
		// "15550001111" gives the pairs 15, 55, 00, 01, 11 and 1F, written as 0x51, 0x55, 0x00,
		// 0x10, 0x11 and 0xF1.
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < padded.length(); i += 2)
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		out.write(0); out.write(0);
		for (int i = 0; i < 7; i++) out.write(i == 0 ? 0x21 : 0x10);
		// In 7-bit text the length is the number of characters, not bytes.
		out.write(text.length());
		// Septets are added to acc least significant bit first, and a byte is written whenever 8
		// bits are available. For "hi", 0x68 and then 0x69 << 7 give acc 0x34E8. 0xE8 is written,
		// and the leftover 0x34 is written after the loop.
		int bits = 0, acc = 0;
		for (char c : text.toCharArray())
		{
			acc |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) { out.write(acc & 0xFF); acc >>= 8; bits -= 8; }
		}
		if (bits > 0) out.write(acc);
		return out.toByteArray();
	}

	/** Sends an ordered SMS_RECEIVED broadcast; true when a receiver below the app still got it. */
	static boolean sms(String digits, String text)
	{
		// Held in an array so the anonymous receiver can set it.
		final boolean[] passed = {false};
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority -1 runs this probe after the app's receiver, so it fires only if the app did
		// not abort the broadcast.
		filter.setPriority(-1);
		BroadcastReceiver later = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { passed[0] = true; }
		};
		app().registerReceiver(later, filter);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu(digits, text)});
		app().sendOrderedBroadcast(intent, null);
		// Delivers the broadcast before the probe is unregistered.
		idle();
		app().unregisterReceiver(later);
		return passed[0];
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<SpaTextContactList> list()
	{
		// Runs SpaTextStart first so the auth preference and extra are set, then builds the list
		// from the intent it started.
		Intent intent = shadowOf(Robolectric.buildActivity(SpaTextStart.class).setup().get()).getNextStartedActivity();
		ActivityController<SpaTextContactList> controller = Robolectric.buildActivity(SpaTextContactList.class, intent).setup();
		// Drains work posted during setup, such as dialogs.
		idle();
		return controller;
	}

	/** Name and description of each row, as the list's adapter words them. */
	static List<String> rows(SpaTextContactList list)
	{
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Inflates a fresh row for each position, with no view to reuse.
			View row = adapter.getView(i, null, list.getListView());
			rows.add(((TextView) row.findViewById(R.id.contactItem)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.contactItemDescr)).getText());
		}
		return rows;
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void clickItem(int item)
	{
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void longHold(SpaTextContactList list, int position, int item)
	{
		// Calls the listener directly with a null view, then picks the item from the menu dialog
		// it opens.
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, position, position);
		clickItem(item);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
