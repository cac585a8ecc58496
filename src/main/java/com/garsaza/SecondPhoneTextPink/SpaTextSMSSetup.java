/*
 * Lets the user enter a new private contact or change an existing one, and writes it to the
 * application's shared SpaTextDB. onCreate fills the form from the database when a "pID" extra is
 * given and locks the number field. saveContact reads the form back and updates the stored row for
 * an edit, or hands the contact to storeNewContact for a new entry. storeNewContact is static and
 * needs only a Context, and it checks the contact limit before it inserts. Every database access
 * sits between open and close on the same connection object.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Adds a typed-in contact, or edits the one named by the "pID" extra: number, name, blocking flags
 * and notification icon.
 */
public class SpaTextSMSSetup extends Activity
{
	String TAG = "SpaTextSMSSetup";
	SpaTextDB spaDB;
	/**
	 * Set only in edit mode; saveContact uses it to choose between update and insert.
	 */
	SpaTextContact editContact;
	EditText phoneText;
	EditText nameText;
	CheckBox blockedChk;
	CheckBox saveBlockedChk;
	RadioGroup iconGroup;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smssetup);
		spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
		phoneText = (EditText) findViewById(R.id.setupPhoneID);
		nameText = (EditText) findViewById(R.id.setupName);
		blockedChk = (CheckBox) findViewById(R.id.setupBlocked);
		saveBlockedChk = (CheckBox) findViewById(R.id.setupSaveBlocked);
		iconGroup = (RadioGroup) findViewById(R.id.setupIcons);

		String editPID = getIntent().getStringExtra("pID");
		if (editPID != null)
		{
			// A read-only open is enough for loading, and the returned connection is what close
			// takes back.
			SpaTextDBConn tmpConn = spaDB.open(false);
			editContact = spaDB.getContact(editPID);
			// The icon choice is kept apart from the contact row, so it is fetched and attached
			// here.
			editContact.notifyOptions = spaDB.getNotification(editPID);
			spaDB.close(tmpConn);
			phoneText.setText(editPID);
			// The number is the key that updateContact and setNotification use, so it cannot
			// change while editing.
			phoneText.setEnabled(false);
			nameText.setText(editContact.name);
			blockedChk.setChecked(editContact.isBlocked());
			saveBlockedChk.setChecked(editContact.saveBlockedMsgs());
			// notifyOptions is used as a child index into iconGroup: a stored 2 checks the third
			// radio button. It must lie within the group's child count.
			iconGroup.check(iconGroup.getChildAt(editContact.notifyOptions).getId());
		}

		((Button) findViewById(R.id.setupSaveBtn)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				saveContact();
			}
		});
		((Button) findViewById(R.id.setupCancelBtn)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveContact()
	{
		// Blank or whitespace-only input shows a toast, and the screen stays open with nothing
		// saved.
		String phoneID = phoneText.getText().toString().trim();
		if (phoneID.length() == 0)
		{
			Toast.makeText(this, getString(R.string.smsSetupNoNumberMsg), Toast.LENGTH_LONG).show();
			return;
		}
		// An edit reuses the loaded object, so fields the form does not show keep their stored
		// values.
		SpaTextContact contact = (editContact != null) ? editContact : new SpaTextContact(phoneID);
		contact.name = nameText.getText().toString().trim();
		contact.setBlocked(blockedChk.isChecked());
		contact.setSaveBlockedMsgs(saveBlockedChk.isChecked());
		// The stored icon is the checked button's position, the reverse of the mapping in
		// onCreate.
		contact.notifyOptions = iconGroup.indexOfChild(findViewById(iconGroup.getCheckedRadioButtonId()));
		if (editContact != null)
		{
			SpaTextDBConn tmpConn = spaDB.open(true);
			spaDB.updateContact(contact);
			// phoneID equals the loaded key here because the field was disabled in edit mode.
			spaDB.setNotification(phoneID, contact.notifyOptions);
			spaDB.close(tmpConn);
		}
		else if (!storeNewContact(this, contact))
			return;
		if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "saveContact: saved " + phoneID);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Stores a new contact with its notification icon, unless the free build already holds its
	 * limit, which a toast then tells.
	 */
	public static boolean storeNewContact(Context ctx, SpaTextContact contact)
	{
		// The licensed limit applies only when the build is not free and the license was verified;
		// in every other case the free limit holds.
		int maxContacts = SpaTextConsts.freeVersionContacts;
		if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified)
			maxContacts = SpaTextConsts.licensedVerContacts;
		SpaTextDB spaDB = ((SpaTextApp) ctx.getApplicationContext()).getSpaTextDB();
		SpaTextDBConn tmpConn = spaDB.open(true);
		// The count and the insert share one writable connection. With a limit of 2 and two stored
		// IDs, 2 < 2 is false and nothing is written.
		boolean stored = spaDB.allSpaID().length < maxContacts;
		if (stored)
		{
			spaDB.insertPhoneID(contact);
			spaDB.setNotification(contact.phoneID, contact.notifyOptions);
		}
		// The connection is closed on both paths before any toast is shown.
		spaDB.close(tmpConn);
		if (!stored)
			Toast.makeText(ctx, ctx.getString(R.string.smsSetupMaxContactsMsg), Toast.LENGTH_LONG).show();
		return stored;
	}
}
