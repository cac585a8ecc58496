/*
 * Handles package-install broadcasts. It checks whether the new package receives SMS at priority
 * 999 or above and, if so, records a warning flag and the package name in the "ScanFile"
 * preferences.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a newly installed package's name when it receives SMS at or above this app's priority,
 * so that the contact list scans it at its next start.
 */
public class ScanPkgReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Updates of an already installed package are skipped.
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
		// The data URI has the form package:name, so its scheme-specific part is the package name.
		String pkgName = intent.getData().getSchemeSpecificPart();
		// only an SMS receiver at or above this app's priority is worth the scan at the next start
		ScanPkgList scanList = new ScanPkgList();
		scanList.addInstalledApp(context.getPackageManager(), pkgName);
		scanList.scanForSMS(context.getPackageManager(), false, false);
		// Both checks together mean any priority of 999 or more; below that nothing is written.
		if (!(scanList.has999App() | scanList.hasOver999App())) return;
		// commit writes synchronously before onReceive returns.
		context.getSharedPreferences("ScanFile", Context.MODE_PRIVATE).edit()
			.putBoolean("warn_install", true)
			.putString("warn_package", pkgName)
			.commit();
	}
}
