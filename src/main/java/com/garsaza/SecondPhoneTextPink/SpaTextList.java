/*
 * Shows one contact's thread. Each display marks the thread read, reloads it and cancels the
 * contact's notification. While the screen is in the foreground it registers itself with
 * SpaTextDB, so a newly inserted entry redraws the list; onPause removes that registration.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The thread of the contact named by the "pID" extra, oldest first; opening it marks the new
 * entries read.
 */
public class SpaTextList extends ListActivity
{
	String TAG = "SpaTextList";
	SpaTextDB spaDB;
	String phoneID;
	int notifyOptions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrylist);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.txtListEmpty);
		spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
		phoneID = getIntent().getStringExtra("pID");

		SpaTextDBConn tmpConn = spaDB.open(false);
		SpaTextContact contact = spaDB.getContact(phoneID);
		// Read once; its icon resource id doubles as the notification id cancelled in showThread.
		notifyOptions = spaDB.getNotification(phoneID);
		spaDB.close(tmpConn);
		if (contact.name == null || contact.name.length() < 1)
			setTitle(PhoneNumberUtils.formatNumber(phoneID));
		else
			setTitle(contact.name);
		// Set up front, so leaving the screen in any way reports RESULT_OK.
		setResult(RESULT_OK);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Shows the current thread before listening, so entries added while the screen was paused
		// appear.
		showThread();
		spaDB.setContactListListener(new SpaTextDB.ContactListListener() {
			@Override
			public void onNewMsgs() {
				showThread();
			}
		});
	}

	@Override
	public void onPause()
	{
		spaDB.removeContactListListener();
		super.onPause();
	}

	void showThread()
	{
		// A write connection, since marking the thread read changes rows.
		SpaTextDBConn tmpConn = spaDB.open(true);
		// Marking read before loading means the shown entries already lack NEW, and new-entry
		// counts drop to zero for this contact.
		spaDB.readTxtThread(phoneID);
		List<SpaTextMsg> thread = spaDB.getTxtThread(phoneID);
		spaDB.close(tmpConn);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(notifyOptions));

		setListAdapter(new ArrayAdapter<SpaTextMsg>(this, R.layout.smscontact, thread) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled row view when the list supplies one.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.smscontact, parent, false);
				SpaTextMsg msg = getItem(position);
				int kind = R.string.txtListSent;
				// Missed wins over dialed, and dialed over received; an entry with none of these
				// bits reads as sent.
				if (msg.isMissedCall()) kind = R.string.txtListMissedCall;
				else if (msg.isCallDialed()) kind = R.string.txtListDialedCall;
				else if (msg.isReceivedMsg()) kind = R.string.txtListReceived;
				((TextView) row.findViewById(R.id.contactItem)).setText(
						DateFormat.format("yyyy-MM-dd kk:mm", msg.msgTimestamp) + " " + getString(kind));
				((TextView) row.findViewById(R.id.contactItemDescr)).setText(msg.msgTxt);
				return row;
			}
		});
	}
}
