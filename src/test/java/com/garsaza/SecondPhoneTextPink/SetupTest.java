/*
 * Robolectric tests drive the contact setup screen SpaTextSMSSetup from each place that opens it:
 * the list's add button, a long hold to edit, the phone contacts and call log pickers, and a
 * direct launch to check refusals. Each test builds activities with Robolectric, fills the phone
 * and name fields, presses save, then checks the stored contact, the list rows or the notification
 * raised by an incoming sms. Database reads are wrapped in db().open and db().close on one
 * connection. The static PhoneProvider.rows must be set before a picker queries.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	/** The phone's contacts and call log providers, the host's part: each answers its rows. */
	public static class PhoneProvider extends ContentProvider
	{
		/**
		 * This field is static, so every provider registered from this class answers the same
		 * rows; it must be set before any query, since query iterates it.
		 */
		static String[][] rows;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// Columns come from the caller's projection and selection, args and sort are ignored,
			// so every query returns all rows; each row must hold exactly as many values as the
			// projection has columns, as addRow checks.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) cursor.addRow(row);
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Fails the test here if the previous screen started anything but SpaTextSMSSetup;
	 * Robolectric's setup() runs create, start and resume, so the views exist on return.
	 */
	SpaTextSMSSetup setup(Intent intent)
	{
		assertEquals(SpaTextSMSSetup.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SpaTextSMSSetup.class, intent).setup().get();
	}

	/**
	 * Both fields are filled before the click, so the save handler reads the typed text; setText
	 * still works when the phone field is disabled, as it is for edits.
	 */
	void save(SpaTextSMSSetup setup, String phone, String name)
	{
		((EditText) setup.findViewById(R.id.setupPhoneID)).setText(phone);
		((EditText) setup.findViewById(R.id.setupName)).setText(name);
		setup.findViewById(R.id.setupSaveBtn).performClick();
	}

	@Test
	public void addTypedInContactFromTheAddButton()
	{
		ActivityController<SpaTextContactList> list = list();
		list.get().findViewById(R.id.contactListAddContactBtn).performClick();
		clickItem(2);
		SpaTextSMSSetup setup = setup(shadowOf(list.get()).getNextStartedActivity());
		// The list is paused before save and resumed after, as if the setup screen had covered it,
		// so the new row must appear through the resume path.
		list.pause();
		save(setup, "5550001111", "Ann");
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		list.resume();
		assertEquals(Arrays.asList("Ann | New contact: no messages yet"), rows(list.get()));
		// The contact was stored without the leading 1 that the sender has, yet a notification
		// with notification_icon is raised, so sender matching tolerates that prefix.
		sms("15550001111", "one");
		assertEquals(R.drawable.notification_icon,
				notifications().getNotification(SpaTextNotification.getIconId(0)).getSmallIcon().getResId());
	}

	@Test
	public void editChangesNameFlagsAndIcon()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		longHold(list, 0, 0);
		SpaTextSMSSetup setup = setup(shadowOf(list).getNextStartedActivity());
		// An existing contact's number is locked while editing.
		assertFalse(setup.findViewById(R.id.setupPhoneID).isEnabled());
		((CheckBox) setup.findViewById(R.id.setupBlocked)).setChecked(true);
		RadioGroup icons = (RadioGroup) setup.findViewById(R.id.setupIcons);
		// The fifth child is checked, and getNotification later gives 4, so the stored value is
		// the child's index in the group.
		icons.check(icons.getChildAt(4).getId());
		save(setup, "5550001111", "Anna");
		SpaTextDBConn conn = db().open(false);
		SpaTextContact ann = db().getContact("5550001111");
		assertEquals(4, db().getNotification("5550001111"));
		db().close(conn);
		assertEquals("Anna", ann.name);
		assertTrue(ann.isBlocked());
		// sms gives false for a blocked sender and nothing reaches the thread.
		assertFalse(sms("15550001111", "hidden"));
		assertEquals(0, thread("5550001111").size());
	}

	@Test
	public void addFromPhoneContactsAndCallLog()
	{
		// Both authorities map to this one class, so the contacts and the call log return the same
		// rows.
		Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		// Rows are name then number; three rows but a count of 2, so the repeated nameless
		// 5550003333 is listed once.
		PhoneProvider.rows = new String[][] {{"Bea", "5550002222"}, {null, "5550003333"}, {null, "5550003333"}};
		// The log picker is held as SpaContactManager, which it extends.
		SpaContactManager picker = Robolectric.buildActivity(SpaContactLogManager.class).setup().get();
		assertEquals(2, picker.getListAdapter().getCount());
		shadowOf(picker.getListView()).performItemClick(1);
		assertTrue(picker.isFinishing());

		picker = Robolectric.buildActivity(SpaContactManager.class).setup().get();
		shadowOf(picker.getListView()).performItemClick(0);
		SpaTextDBConn conn = db().open(false);
		// 5550003333 was picked first from the log and Bea second, so the order kept is the order
		// of picking.
		assertEquals(Arrays.asList("5550003333", "5550002222"), Arrays.asList(db().getContactOrder()));
		assertEquals("Bea", db().getContact("5550002222").name);
		db().close(conn);
	}

	@Test
	public void emptyNumberAndFullFreeBuildAreRefused()
	{
		SpaTextSMSSetup setup = setup(new Intent(app(), SpaTextSMSSetup.class));
		// A number of one space is refused as empty, so the input is trimmed before the check.
		save(setup, " ", "Nobody");
		assertEquals("Enter a phone number first", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		// Exactly freeVersionContacts contacts are stored, so the next save is one past the free
		// limit.
		for (int i = 0; i < SpaTextConsts.freeVersionContacts; i++) store("555000000" + i, "", 0, 0);
		save(setup, "5550009999", "One too many");
		assertEquals("The free version holds no more contacts: upgrade to add more", ShadowToast.getTextOfLatestToast());
		SpaTextDBConn conn = db().open(false);
		// An unchanged count shows the refused save wrote nothing.
		assertEquals(SpaTextConsts.freeVersionContacts, db().allSpaID().length);
		db().close(conn);
		assertFalse(setup.isFinishing());
	}
}
