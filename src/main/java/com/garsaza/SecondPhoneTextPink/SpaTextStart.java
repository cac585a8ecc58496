/*
 * Sets the auth status to true in the private "AuthPrefFile" preferences, passes it on as an
 * intent extra, and opens the contact list. It then finishes itself, so Back does not return to
 * it.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: stores the auth status and opens the contact list.
 */
public class SpaTextStart extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSharedPreferences("AuthPrefFile", MODE_PRIVATE).edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		Intent listIntent = new Intent(this, SpaTextContactList.class);
		listIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
		startActivity(listIntent);
		finish();
	}
}
