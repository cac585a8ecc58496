/*
 * Robolectric tests of the background parts: the boot receiver starting SpaService, the sound
 * preference, the upgrade screen, the ad thread tied to the list's lifecycle, MMAdListener's
 * timing and CacheManager.trimCache.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/**
	 * Sends ACTION_BOOT_COMPLETED and returns the next started service, or null when none started.
	 */
	Intent boot()
	{
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnlyWhenTheSubscriptionWasChecked()
	{
		store("5550001111", "Ann", 0, 1);
		store("5550002222", "Bob", 0, 2);
		sms("15550001111", "unread");
		// Clears services started during setup, so the result of boot comes from the boot receiver
		// alone.
		shadowOf(app()).clearStartedServices();
		// Without SubscriptionChecked, boot starts nothing.
		assertNull(boot());

		prefs().edit().putBoolean("SubscriptionChecked", true).putString("SubID", "sub7").commit();
		Intent start = boot();
		assertEquals(SpaService.class.getName(), start.getComponent().getClassName());
		// The service gets every stored contact ID, the stored SubID and the inactive wait.
		assertEquals(Arrays.asList("5550001111", "5550002222"), Arrays.asList(start.getStringArrayExtra("FromId")));
		assertEquals("sub7", start.getStringExtra("ToId"));
		assertEquals(SpaService.inactiveWaitTime, start.getIntExtra("WaitTime", 0));

		notificationManager().cancelAll();
		SpaService service = Robolectric.buildService(SpaService.class, start).create().startCommand(0, 1).get();
		idle();
		// Only Ann, who has an unread text and icon 1, gets a notification.
		assertNotNull(notifications().getNotification(SpaTextNotification.getIconId(1)));
		assertNull(notifications().getNotification(SpaTextNotification.getIconId(2)));
		assertFalse(shadowOf(service).isStoppedBySelf());
		SpaTextDBConn conn = db().open(true);
		// Reading Ann's thread leaves nothing unread, so the service stops itself after the
		// inactive wait.
		db().readTxtThread("5550001111");
		db().close(conn);
		ShadowLooper.idleMainLooper(SpaService.inactiveWaitTime, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void untickedSoundLeavesNormalNotificationsSilent()
	{
		SpaTextConfig config = Robolectric.buildActivity(SpaTextConfig.class).setup().get();
		((CheckBoxPreference) config.findPreference("NotifySound")).setChecked(false);
		store("5550001111", "Ann", 0, 0);
		sms("15550001111", "hi");
		Notification n = notifications().getNotification(SpaTextNotification.getIconId(0));
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
	}

	@Test
	public void upgradeOpensTheSubscriptionPage()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		list.findViewById(R.id.contactListUpgradeBtn).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		SpaTextUpgrade upgrade = Robolectric.buildActivity(SpaTextUpgrade.class, open).setup().get();
		upgrade.findViewById(R.id.upgradeBuyBtn).performClick();
		Intent buy = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(SpaTextConsts.subscriptionURL, buy.getDataString());
		// Opening the subscription page leaves the license flag unchanged.
		assertFalse(SpaTextConsts.licenseVerified);
	}

	@Test
	public void adLoopRunsWithTheListAndEndsWithIt() throws Exception
	{
		// A short wait speeds up the ad loop, and finally puts 20 s back for the other tests.
		MMAdHandler.waitTime = 100;
		try {
			ActivityController<SpaTextContactList> list = list();
			// Polls for up to about 5 s until the handler thread has set the gender.
			for (int i = 0; i < 500 && list.get().mmAdView.gender == null; i++) Thread.sleep(10);
			assertTrue(list.get().adHandlerThread.isAlive());
			assertEquals(app().getString(R.string.mmAdID), list.get().mmAdView.apid);
			assertEquals("female", list.get().mmAdView.gender);
			final boolean[] asked = {false};
			list.get().adHandler.setReturnAdListener(() -> asked[0] = true);
			for (int i = 0; i < 500 && !asked[0]; i++) Thread.sleep(10);
			assertTrue(asked[0]);
			// Pausing the list pauses the ad listener exactly once.
			list.pause();
			assertEquals(1, list.get().adListener.pauseCount);
			list.stop().destroy();
			// Destroy ends the handler thread, and join waits up to 2 s for it.
			list.get().adHandlerThread.join(2000);
			assertFalse(list.get().adHandlerThread.isAlive());
		} finally {
			MMAdHandler.waitTime = 20 * 1000;
		}
	}

	@Test
	public void adListenerAsksAgainOnFailureAndAfterWaitTime()
	{
		MMAdListener listener = new MMAdListener("test");
		// A returned ad sets lastAdTime, so no new ad is needed until waitTime has passed.
		listener.MMAdReturned(null);
		assertFalse(listener.needAd());
		listener.lastAdTime = Calendar.getInstance().getTimeInMillis() - MMAdHandler.waitTime - 1;
		assertTrue(listener.needAd());
		listener.MMAdReturned(null);
		// A failure makes it ask again at once, even right after a success.
		listener.MMAdFailed(null);
		assertTrue(listener.needAd());
	}

	@Test
	public void trimCacheEmptiesTheCacheDirectory() throws Exception
	{
		File dir = new File(app().getCacheDir(), "ads");
		dir.mkdirs();
		new File(dir, "ad.html").createNewFile();
		// Both the nested directory with its file and the top-level file must be removed.
		new File(app().getCacheDir(), "top.tmp").createNewFile();
		CacheManager.trimCache(app());
		assertEquals(0, app().getCacheDir().listFiles().length);
	}
}
