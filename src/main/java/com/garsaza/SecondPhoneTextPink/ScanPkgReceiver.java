package com.garsaza.SecondPhoneTextPink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a newly installed package's name, so that the contact list scans it at its next start.
 */
public class ScanPkgReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
		context.getSharedPreferences("ScanFile", 0).edit()
			.putBoolean("warn_install", true)
			.putString("warn_package", intent.getData().getSchemeSpecificPart())
			.commit();
	}
}
