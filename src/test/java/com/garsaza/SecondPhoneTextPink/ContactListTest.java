/*
 * Robolectric tests of the contact list screen and of the SMS path that feeds it. Contacts are
 * written straight to the database and texts arrive as ordered broadcasts through Helpers. The
 * assertions read list rows, database threads, notifications and preferences. Robolectric builds a
 * fresh application for each test, so contacts and preferences do not carry over between tests.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest
{
	@Test
	public void startOpensTheEmptyListWithTheFreeBanner()
	{
		// SpaTextStart finishes after forwarding, so the list is built from the intent it started.
		SpaTextStart start = Robolectric.buildActivity(SpaTextStart.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(SpaTextContactList.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		SpaTextContactList list = Robolectric.buildActivity(SpaTextContactList.class, next).setup().get();
		assertFalse(list.isFinishing());
		assertEquals("Free version: add your first private contact", text(list, R.id.contactListAdBar));
		assertEquals(0, list.getListAdapter().getCount());
		// With no contacts the upgrade button stays hidden.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.contactListUpgradeBtn).getVisibility());
	}

	@Test
	public void listShowsStoredContactsInOrderWithTheirCounts()
	{
		store("5550001111", "Zoe", 0, 0);
		// An empty name makes the row show the formatted number instead.
		store("5550002222", "", SpaTextContact.BLOCKED, 1);
		sms("15550001111", "one");
		sms("15550001111", "two");
		SpaTextContactList list = list().get();
		assertEquals(Arrays.asList("Zoe | 2 new messages",
				PhoneNumberUtils.formatNumber("5550002222") + " | Blocked: texts blocked"), rows(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.contactListUpgradeBtn).getVisibility());
		// The banner's wording follows how many free slots remain.
		assertEquals("Free version: you can add one more contact", text(list, R.id.contactListAdBar));
	}

	@Test
	public void smsFromStoredContactsIsKeptAndNotified()
	{
		store("5550001111", "Ann", 0, 2);
		// false means the app aborted the broadcast before the lower-priority probe, so the text
		// never reached the phone's inbox.
		assertFalse(sms("15550001111", "hello"));
		assertEquals("hello", thread("5550001111").get(0).msgTxt);
		assertEquals(1, counts("5550001111")[0]);
		// Icon choice 2 maps to the third drawable, and the default notify mode includes sound.
		Notification n = notifications().getNotification(SpaTextNotification.getIconId(2));
		assertEquals(R.drawable.notification_icon3, n.getSmallIcon().getResId());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// Tapping the notification goes through SpaTextStart, so the auth status is set again
		// before the list opens.
		assertEquals(SpaTextStart.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		store("5550002222", "Keeps", SpaTextContact.BLOCKED | SpaTextContact.SAVE_BLOCKED, 0);
		store("5550003333", "Drops", SpaTextContact.BLOCKED, 0);
		// Texts from both blocked contacts are consumed. Only the contact with SAVE_BLOCKED keeps
		// its text, flagged as blocked, and neither adds a notification.
		assertFalse(sms("15550002222", "kept"));
		assertFalse(sms("15550003333", "dropped"));
		assertTrue(thread("5550002222").get(0).isBlockedMsg());
		assertEquals(0, thread("5550003333").size());
		assertEquals(1, notifications().size());

		// Texts from unknown senders pass through. A whitespace-only text from a contact is
		// consumed but not stored.
		assertTrue(sms("15559998888", "stranger"));
		assertEquals(0, thread("15559998888").size());
		assertFalse(sms("15550001111", "   "));
		assertEquals(1, thread("5550001111").size());

		// a text that the database fails to store goes on to the phone's inbox
		SpaTextDBConn conn = db().open(true);
		// Dropping the notifications table makes the next store fail while the connection is still
		// open.
		db().db.execSQL("DROP TABLE notifications");
		assertTrue(sms("15550001111", "unstored"));
		db().close(conn);
	}

	@Test
	public void newMessageRefreshesTheOpenList()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		// The open list picks up new texts and rebuilds its rows without restarting.
		assertEquals(Arrays.asList("Ann | New contact: no messages yet"), rows(list));
		sms("15550001111", "hi");
		assertEquals(Arrays.asList("Ann | 1 new message"), rows(list));
	}

	@Test
	public void notificationModeIsStoredAndApplied()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		// The mode button opens a chooser in which item 1 is Quiet and item 2 is Stealth.
		list.findViewById(R.id.contactListModeBtn).performClick();
		clickItem(1);
		assertEquals("Quiet", prefs().getString("NotifyMode", ""));
		assertEquals("Notify: Quiet", text(list, R.id.contactListModeBtn));
		sms("15550001111", "quiet");
		// Quiet still posts a notification, but with no defaults. Stealth posts none.
		assertEquals(0, notifications().getNotification(SpaTextNotification.getIconId(0)).defaults);

		notificationManager().cancelAll();
		list.findViewById(R.id.contactListModeBtn).performClick();
		clickItem(2);
		assertEquals("Notify: Stealth", text(list, R.id.contactListModeBtn));
		sms("15550001111", "stealth");
		assertEquals(0, notifications().size());
	}

	@Test
	public void deleteRemovesContactThreadAndIcon()
	{
		store("5550001111", "Ann", 0, 3);
		sms("15550001111", "hi");
		SpaTextContactList list = list().get();
		// Item 2 of the long-hold menu asks to delete. The positive button confirms, and idle lets
		// the deletion finish.
		longHold(list, 0, 2);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		SpaTextDBConn conn = db().open(false);
		assertEquals(0, db().allSpaID().length);
		// Once the icon row is gone, getNotification returns 0.
		assertEquals(0, db().getNotification("5550001111"));
		db().close(conn);
		assertEquals(0, thread("5550001111").size());
		assertEquals(0, list.getListAdapter().getCount());
		// Other services may start first, so the queue is drained until the one carrying reset_all
		// appears.
		Intent service = shadowOf(app()).getNextStartedService();
		while (!service.hasExtra("reset_all")) service = shadowOf(app()).getNextStartedService();
		assertEquals(CallLogMonitor.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void updatesDialogShowsOncePerVersion()
	{
		list();
		// The first start shows "What's new", and its neutral button stores the app version under
		// updateView.
		AlertDialog updates = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("What's new", shadowOf(updates).getTitle().toString());
		updates.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("1.0", prefs().getString("updateView", ""));
		ShadowDialog.reset();
		list();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// An older stored version makes the dialog appear again.
		prefs().edit().putString("updateView", "0.9").commit();
		list();
		assertEquals("What's new", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void menuAndHelpOpen()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		shadowOf(list).clickMenuItem(R.id.contactsHelp);
		assertEquals("Help", shadowOf(dialog()).getTitle().toString());
		// Each menu item paired with the activity it must start. Each target is then built to
		// check that it comes up.
		Object[][] screens = {{R.id.contactsAdd, SpaTextSMSSetup.class}, {R.id.contactsList, SpaContactManager.class},
				{R.id.contactsLogsList, SpaContactLogManager.class}, {R.id.configurationEdit, SpaTextConfig.class}};
		for (Object[] screen : screens)
		{
			shadowOf(list).clickMenuItem((Integer) screen[0]);
			Class<?> cls = (Class<?>) screen[1];
			assertEquals(cls.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
			Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class)).setup();
		}
		// Called directly, with a null View.
		list.featureInfo(null);
		assertEquals("New feature", shadowOf(dialog()).getTitle().toString());
		// Item 4 of the long-hold menu opens help for the contact options.
		longHold(list, 0, 4);
		assertEquals("Contact options help", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void authFalseClosesTheList()
	{
		// An explicit false extra finishes the list at once and also stores false.
		Intent deny = new Intent(app(), SpaTextContactList.class).putExtra(SpaTextConsts.AUTH_STATUS, false);
		ActivityController<SpaTextContactList> denied = Robolectric.buildActivity(SpaTextContactList.class, deny).create();
		assertTrue(denied.get().isFinishing());
		assertFalse(prefs().getBoolean(SpaTextConsts.AUTH_STATUS, true));

		prefs().edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		ActivityController<SpaTextContactList> list = list();
		// A restart reads the stored status again, so false written while the list is stopped
		// closes it.
		prefs().edit().putBoolean(SpaTextConsts.AUTH_STATUS, false).commit();
		list.pause().stop().restart();
		assertTrue(list.get().isFinishing());
	}
}
