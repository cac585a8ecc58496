/*
 * Builds a picker list from readEntries, which subclasses override to change the source. Each
 * number is listed once, and entries holds the contacts at the same positions as the displayed
 * rows. A tap hands the contact at that position to SpaTextSMSSetup.storeNewContact.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the phone's contacts that have a number; tapping one stores it as a private contact.
 */
public class SpaContactManager extends ListActivity
{
	String TAG = "SpaContactManager";
	/**
	 * Index-aligned with the adapter rows, which onListItemClick relies on.
	 */
	ArrayList<SpaTextContact> entries = new ArrayList<SpaTextContact>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrylist);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.contactPickerEmpty);

		Cursor c = readEntries();
		ArrayList<String> rows = new ArrayList<String>();
		while (c != null && c.moveToNext())
		{
			SpaTextContact contact = new SpaTextContact(c.getString(1));
			// A null name becomes "", so the row starts with an empty line.
			contact.name = c.getString(0) == null ? "" : c.getString(0);
			boolean found = false;
			for (SpaTextContact entry : entries)
				found = found | entry.phoneID.equals(contact.phoneID);
			if (found) continue;
			entries.add(contact);
			rows.add(contact.name + "\n" + PhoneNumberUtils.formatNumber(contact.phoneID));
		}
		if (c != null) c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * A cursor of name and number, in the order to list them.
	 */
	Cursor readEntries()
	{
		// Sorted by display name; a contact with several numbers gives one row per number.
		return getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Only a successful store closes the picker with RESULT_OK; otherwise the list stays open.
		if (SpaTextSMSSetup.storeNewContact(this, entries.get(position)))
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
