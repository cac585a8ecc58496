/*
 * The configuration screen, whose values SpaTextNotification reads.
 */
package com.garsaza.SecondPhoneTextPink;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The configuration screen: sound and vibration of Normal-mode notifications, kept in
 * "AuthPrefFile".
 */
public class SpaTextConfig extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the values land in the file that
		// SpaTextNotification reads.
		getPreferenceManager().setSharedPreferencesName("AuthPrefFile");
		addPreferencesFromResource(R.xml.config);
	}
}
