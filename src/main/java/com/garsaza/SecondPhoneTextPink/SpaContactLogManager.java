/*
 * Reuses the contact picker with the call log as its source.
 */
package com.garsaza.SecondPhoneTextPink;

import android.database.Cursor;
import android.provider.CallLog.Calls;

/**
 * Lists the phone's call log, newest first, each number once; tapping one stores it as a private
 * contact.
 */
public class SpaContactLogManager extends SpaContactManager
{
	@Override
	Cursor readEntries()
	{
		// Columns stay in name, number order as the base class reads them; newest first means its
		// duplicate check keeps each number's latest entry.
		return getContentResolver().query(Calls.CONTENT_URI, new String[] {Calls.CACHED_NAME, Calls.NUMBER}, null, null, Calls.DATE + " DESC");
	}
}
