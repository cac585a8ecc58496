/*
 * Collects the installed packages that register receivers for the SMS_RECEIVED broadcast, with the
 * highest priority among each package's receivers. scanForSMS either builds the list from scratch
 * or filters items added beforehand (as addInstalledApp does for one package). The 999 checks and
 * the "com.garsaza." split then classify the result.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * The installed packages that receive SMS, with their receivers' priority.
 */
public class ScanPkgList extends ArrayList<ScanPkgItem>
{
	String TAG = "ScanPkgList";

	/**
	 * With allApps every package that has an SMS receiver; else only the items already added,
	 * dropping those with none. withSystem false leaves system packages out.
	 */
	public void scanForSMS(PackageManager pm, boolean allApps, boolean withSystem)
	{
		// One item per package, since a package can declare several SMS receivers that each appear
		// in the query.
		ArrayList<ScanPkgItem> found = new ArrayList<ScanPkgItem>();
		for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_RECEIVED"), PackageManager.GET_RESOLVED_FILTER))
		{
			ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
			if (!withSystem && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
			ScanPkgItem item = getItem(found, appInfo.packageName);
			if (item == null)
			{
				// With allApps false, only a package already in this list is kept. Example: after
				// addInstalledApp("x"), receivers of any other package are skipped.
				item = allApps ? new ScanPkgItem() : getItem(this, appInfo.packageName);
				if (item == null) continue;
				item.pkgName = appInfo.packageName;
				item.appName = appInfo.loadLabel(pm).toString();
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(item.pkgName, 0);
					item.pkgPerms = pkgInfo;
					item.versionName = pkgInfo.versionName;
					item.versionCode = pkgInfo.versionCode;
					item.installDt = pkgInfo.firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {}
				item.setCategorySMS(true);
				found.add(item);
			}
			// Keeps the highest priority over all of a package's receivers; a receiver without a
			// resolved filter leaves it unchanged.
			if (ri.filter != null && ri.filter.getPriority() > item.recPriority)
				item.recPriority = ri.filter.getPriority();
			if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "scanForSMS: " + item.pkgName + " " + item.recPriority);
		}
		// Replacing the contents drops any earlier item whose package has no SMS receiver.
		clear();
		addAll(found);
	}

	private static ScanPkgItem getItem(ArrayList<ScanPkgItem> items, String pkgName)
	{
		for (ScanPkgItem item : items)
			if (item.pkgName.equals(pkgName)) return item;
		return null;
	}

	public void addInstalledApp(PackageManager pm, String pkgName)
	{
		ScanPkgItem item = new ScanPkgItem();
		item.pkgName = pkgName;
		item.setNewInstall(true);
		add(item);
	}

	/**
	 * Exactly 999, as distinct from hasOver999App, which needs a priority above it.
	 */
	public boolean has999App()
	{
		for (ScanPkgItem item : this)
			if (item.recPriority == 999) return true;
		return false;
	}

	public boolean hasOver999App()
	{
		for (ScanPkgItem item : this)
			if (item.recPriority > 999) return true;
		return false;
	}

	public ArrayList<ScanPkgItem> getSpaApps()
	{
		ArrayList<ScanPkgItem> spaApps = new ArrayList<ScanPkgItem>();
		for (ScanPkgItem item : this)
			if (item.pkgName.startsWith("com.garsaza.")) spaApps.add(item);
		return spaApps;
	}

	public ArrayList<ScanPkgItem> getNonSpaApps()
	{
		// removeAll takes out the very items that getSpaApps picked from this list, leaving the
		// others in their order.
		ArrayList<ScanPkgItem> nonSpaApps = new ArrayList<ScanPkgItem>(this);
		nonSpaApps.removeAll(getSpaApps());
		return nonSpaApps;
	}
}
