/*
 * Stand-in for the Google Analytics v1 SDK's tracker, which no package registry serves.
 * It takes the app's calls and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return tracker;
	}
	public void start(String accountId, int dispatchPeriod, Context context)
	{
	}
	public void trackPageView(String page)
	{
	}
	public void trackEvent(String category, String action, String label, int value)
	{
	}
	/**
	 * Always false here, while the real tracker sends its queued hits.
	 */
	public boolean dispatch()
	{
		return false;
	}
	public void stop()
	{
	}
}
