/*
 * Robolectric tests for the thread screen SpaTextList and its fake variant: opening a thread from
 * the contact list, messages shown in arrival order, a text arriving while the thread is open, and
 * the long hold menu on a contact with new messages. Contacts and texts are seeded through the
 * Helpers store and sms calls, and entry reads a thread's adapter by casting each item to
 * SpaTextMsg.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest
{
	String entry(ListAdapter adapter, int i)
	{
		return ((SpaTextMsg) adapter.getItem(i)).msgTxt;
	}

	@Test
	public void tapShowsTheThreadAndMarksItRead()
	{
		store("5550001111", "Ann", 0, 0);
		sms("15550001111", "first");
		sms("15550001111", "second");
		SpaTextContactList list = list().get();
		// The list's click listener is called directly for position 0, with no view passed.
		list.getListView().getOnItemClickListener().onItemClick(list.getListView(), null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		SpaTextList thread = Robolectric.buildActivity(SpaTextList.class, open).setup().get();
		assertEquals("Ann", thread.getTitle());
		assertEquals(2, thread.getListAdapter().getCount());
		assertEquals("first", entry(thread.getListAdapter(), 0));
		assertEquals("second", entry(thread.getListAdapter(), 1));
		// The thread sets RESULT_OK on opening; handing that result back to the list refreshes
		// Ann's row to no new messages.
		assertEquals(Activity.RESULT_OK, shadowOf(thread).getResultCode());
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Ann | No new messages"), rows(list));
	}

	@Test
	public void textArrivingWhileOpenShowsUp()
	{
		store("5550001111", "", 0, 0);
		// Only the pID extra is needed to open a thread, with no contact list in front.
		Intent open = new Intent(app(), SpaTextList.class).putExtra("pID", "5550001111");
		SpaTextList thread = Robolectric.buildActivity(SpaTextList.class, open).setup().get();
		assertEquals(0, thread.getListAdapter().getCount());
		sms("15550001111", "late");
		// The adapter gains the text without the activity being rebuilt, so an open thread picks
		// up new messages.
		assertEquals("late", entry(thread.getListAdapter(), 0));
	}

	@Test
	public void fakeMessagesOpenTheFakeThreadOrOfferSetup()
	{
		// With the FAKE flag, item 2 of the long hold menu opens SpaTextListFake.
		SpaTextContact fake = store("5550001111", "Fake", SpaTextContact.FAKE, 0);
		sms("15550001111", "pretend");
		SpaTextContactList list = list().get();
		list.itemLongHoldNew(fake);
		clickItem(2);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(SpaTextListFake.class.getName(), open.getComponent().getClassName());
		SpaTextList thread = Robolectric.buildActivity(SpaTextListFake.class, open).setup().get();
		assertEquals("pretend", entry(thread.getListAdapter(), 0));

		// Without the flag, the same item asks first; confirming, then idling so posted work runs,
		// opens setup for that number.
		list.itemLongHoldNew(store("5550002222", "Real", 0, 0));
		clickItem(2);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		open = shadowOf(list).getNextStartedActivity();
		assertEquals(SpaTextSMSSetup.class.getName(), open.getComponent().getClassName());
		assertEquals("5550002222", open.getStringExtra("pID"));
	}
}
