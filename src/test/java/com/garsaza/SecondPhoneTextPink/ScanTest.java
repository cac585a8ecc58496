/*
 * Robolectric tests of the scan the contact list runs at start for other apps that receive SMS.
 * install fakes packages and receivers in the shadow PackageManager. warnings starts the list,
 * waits for its wait dialog to close, and collects the shown dialogs that carry a warning title.
 * Clearing the ScanFile preferences brings back a full scan, and after a start only installs
 * flagged by ScanPkgReceiver are scanned. The last test checks ScanPkgItem's two bit sets.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
	/** Installs an app, named after its package's last part, with an SMS receiver at a priority; none if negative. */
	void install(String pkg, int priority)
	{
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The label is the part after the last dot, so "com.other.Same" shows as "Same".
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		pm.installPackage(info);
		// A negative priority leaves the app with no SMS receiver at all.
		if (priority < 0) return;
		ComponentName receiver = new ComponentName(pkg, pkg + ".Receiver");
		pm.addReceiverIfNotPresent(receiver);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(priority);
		pm.addIntentFilterForReceiver(receiver, filter);
	}

	/** Starts the list, waits for its scan to end and gives the titles and texts of the warnings. */
	List<String> warnings() throws Exception
	{
		// Clears the dialog record so only this start's dialogs are counted.
		ShadowDialog.reset();
		SpaTextContactList list = list().get();
		// The scan finishes asynchronously. Polling up to 500 times at 10 ms, about 5 s, and
		// draining the looper each time lets its result close the dialog.
		for (int i = 0; i < 500 && list.waitDialog != null && list.waitDialog.isShowing(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertFalse(list.waitDialog != null && list.waitDialog.isShowing());
		List<String> warnings = new ArrayList<String>();
		// Only dialogs with a warningTitle view count, so the updates dialog is skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.warningTitle) != null)
				warnings.add(shadowOf((android.app.AlertDialog) d).getTitle() + " | "
						+ ((TextView) d.findViewById(R.id.warningTitle)).getText() + " | "
						+ ((TextView) d.findViewById(R.id.warningDescr)).getText());
		return warnings;
	}

	@Test
	public void firstStartWarnsAboutAppsAtOrAbove999() throws Exception
	{
		install("com.other.Same", 999);
		install("com.other.Higher", 1000);
		// Priority 999 gives a warning, 1000 gives an error, and 10 gives nothing.
		install("com.other.Lower", 10);
		List<String> warnings = warnings();
		assertEquals(2, warnings.size());
		assertTrue(warnings.contains("Warning | Same receives SMS at the same priority | Same may get your private texts before this app does."));
		assertTrue(warnings.contains("Error: Higher | Higher receives SMS before this app | Higher gets every SMS first: Higher runs at priority 1000, above this app. Uninstall Higher to keep texts private."));
	}

	@Test
	public void otherMakerAppsAreShownButNeverThisOne() throws Exception
	{
		assertEquals(0, warnings().size());
		// Clearing ScanFile makes the next start scan every app again.
		app().getSharedPreferences("ScanFile", Context.MODE_PRIVATE).edit().clear().commit();
		// A package sharing this app's package prefix is reported as another app of the same kind,
		// and the running app itself is never reported.
		install("com.garsaza.SecondPhoneTextInvLic", 500);
		assertEquals("[Another Second Phone app | Invisible \"SecondPhoneTextInvLic\" (licensed) is installed | SecondPhoneTextInvLic also receives your private texts: keep only one of the apps.]",
				warnings().toString());
	}

	@Test
	public void installedAppIsScannedAloneAtTheNextStart() throws Exception
	{
		// The first start does the full scan, and later starts look only at flagged installs.
		warnings();
		install("com.other.Old", 999);
		install("com.other.New", 999);
		// Robolectric registers manifest receivers without their data scheme: the host's delivery is done here
		new ScanPkgReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.New")));
		assertTrue(app().getSharedPreferences("ScanFile", Context.MODE_PRIVATE).getBoolean("warn_install", false));
		List<String> warnings = warnings();
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).startsWith("Warning | New "));
		// The flag is cleared once a start has scanned.
		assertFalse(app().getSharedPreferences("ScanFile", Context.MODE_PRIVATE).getBoolean("warn_install", true));
		install("com.plain.Game", -1);
		new ScanPkgReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.plain.Game")));
		// A new app with no SMS receiver raises no warning.
		assertEquals(0, warnings().size());
		// an install that is gone again before the next start still lets the scan's dialog close
		install("com.other.Gone", 999);
		new ScanPkgReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.Gone")));
		shadowOf(app().getPackageManager()).removeReceiver(new ComponentName("com.other.Gone", "com.other.Gone.Receiver"));
		shadowOf(app().getPackageManager()).removePackage("com.other.Gone");
		assertEquals(0, warnings().size());
	}

	@Test
	public void itemBitsChangeAloneInTheirOwnSet()
	{
		// pkgFlgs and pkgCats are separate bit sets. Setting or clearing one bit leaves every
		// other bit as it was.
		ScanPkgItem item = new ScanPkgItem();
		item.setSafe(true);
		item.setNewInstall(true);
		item.setUnsafe(true);
		item.setSafe(false);
		assertTrue(item.isNewInstall() && item.isUnsafe() && !item.isSafe());
		item.setCategoryLocation(true);
		item.setCategoryFiles(true);
		item.setCategoryFiles(false);
		assertTrue(item.isCategoryLocation() && !item.isCategoryFiles() && !item.isCategorySMS());
		assertEquals(ScanPkgItem.NEW_INSTALL | ScanPkgItem.UNSAFE, item.pkgFlgs);
		assertEquals(ScanPkgItem.CATEGORY_LOC, item.pkgCats);
	}
}
