/*
 * Robolectric tests of call handling: a call placed from a contact's long-hold menu, and incoming
 * calls watched by CallLogMonitor. Both tests move the shadowed TelephonyManager through call
 * states, then read the contact's stored thread through Helpers.
 */
package com.garsaza.SecondPhoneTextPink;

import static com.garsaza.SecondPhoneTextPink.Helpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	/**
	 * Returns the shadow of the app's TelephonyManager. The state changes set on it reach the
	 * app's phone-state listeners.
	 */
	ShadowTelephonyManager phone()
	{
		return shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Test
	public void callFromLongHoldIsPlacedAndLoggedWhenItEnds()
	{
		store("5550001111", "Ann", 0, 0);
		SpaTextContactList list = list().get();
		// Item 1 of the long-hold menu places the call.
		longHold(list, 0, 1);
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550001111", call.getDataString());
		// The call is not logged while it is placed. The entry appears only after OFFHOOK followed
		// by IDLE.
		assertEquals(0, thread("5550001111").size());
		phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1, thread("5550001111").size());
		assertTrue(thread("5550001111").get(0).isCallDialed());
	}

	@Test
	public void unansweredCallFromContactIsCountedAsMissed()
	{
		store("5550001111", "Ann", 0, 0);
		Robolectric.buildService(CallLogMonitor.class).create().startCommand(0, 1);
		// A stranger rings first, then Ann rings and answers, then Ann rings unanswered. Only
		// RINGING straight to IDLE counts as missed. The incoming numbers carry a +1 prefix that
		// the stored ID lacks.
		phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559998888");
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
		phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(0, thread("5550001111").size());
		phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001111");
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Neither answered nor missed incoming calls add thread rows, and the stranger gets no
		// thread.
		assertEquals(0, thread("15559998888").size());
		assertEquals(Arrays.asList("Ann | 1 new missed call"), rows(list().get()));
	}
}
