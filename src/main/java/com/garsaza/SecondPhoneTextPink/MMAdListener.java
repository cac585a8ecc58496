/*
 * Receives ad callbacks from MMAdView and keeps request state for one activity. MMAdHandler reads
 * needAd() and sets tryLocation; returned ads clear the needAd flag and record timing.
 */
package com.garsaza.SecondPhoneTextPink;

import android.util.Log;

import com.millennialmedia.android.MMAdView;

import java.util.Calendar;

public class MMAdListener implements MMAdView.MMAdListener
{
	String activityName;
	String TAG = "AdListener";
	boolean needAd = true;
	boolean tryLocation = false;
	String actName = "";
	long lastAdTime = 0;
	long requestCount = 0;
	long adCount = 0;
	long adTotalTime = 0;
	long pauseCount = 0;
	
	public MMAdListener(String activityName)
	{
		actName = activityName;
	}
	@Override
	public void MMAdCachingCompleted(MMAdView adView, boolean success) {

	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView adView) {

	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adView) {

	}

	@Override
	public void MMAdFailed(MMAdView adView) {
		needAd = true;
		requestCount++;
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adView) {

	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adView) {

	}

	@Override
	public void MMAdReturned(MMAdView adView) {
		needAd = false;
		long adTime = Calendar.getInstance().getTimeInMillis();
				if (lastAdTime > 0)
					adTotalTime += (adTime - lastAdTime);
				lastAdTime = adTime;
				adCount++; 
				requestCount++;
				Log.i("Ads", "SPA: received new ad " + actName);
	}
	public void pauseAds()
	{
		lastAdTime = 0;
		pauseCount++;
	}
	/**
	 * True when waitTime has passed since lastAdTime, or when needAd or tryLocation is set. After
	 * pauseAds() lastAdTime is 0, so the time test is true at once.
	 */
	public boolean needAd()
	{
		if (((Calendar.getInstance().getTimeInMillis()-(lastAdTime + MMAdHandler.waitTime)) > 0) |
			(needAd) | (tryLocation))				 
			return true;
		else
			return false;
	}
	

}
