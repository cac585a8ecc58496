/*
 * Stand-in for the Millennial Media ad SDK's MMAdView, which no package registry serves.
 * A plain View that keeps what the app gives it (ad id, listener, location, gender) and serves no ad.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

public class MMAdView extends View
{
	public String apid;
	public MMAdListener listener;
	public Location location;
	public String gender;

	public MMAdView(Context context)
	{
		super(context);
	}
	public MMAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	/**
	 * These setters only store their argument and nothing ever calls the listener, whereas the SDK
	 * reports ad results through it.
	 */
	public void setApid(String id)
	{
		apid = id;
	}
	public void setListener(MMAdListener adListener)
	{
		listener = adListener;
	}
	public void updateUserLocation(Location loc)
	{
		location = loc;
	}
	public void setGender(String adGender)
	{
		gender = adGender;
	}

	public interface MMAdListener
	{
		public void MMAdReturned(MMAdView adview);
		public void MMAdFailed(MMAdView adview);
		public void MMAdClickedToNewBrowser(MMAdView adview);
		public void MMAdClickedToOverlay(MMAdView adview);
		public void MMAdOverlayLaunched(MMAdView adview);
		public void MMAdRequestIsCaching(MMAdView adview);
		public void MMAdCachingCompleted(MMAdView adview, boolean success);
	}
}
