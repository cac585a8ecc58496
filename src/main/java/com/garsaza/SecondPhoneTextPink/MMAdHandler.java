/*
 * Runs ad requests for one activity on a background thread and tracks whether a user location is
 * available for them. run() starts a daemon Timer whose task calls needAd() every waitTime ms
 * while the listener's needAd flag is set. It then loops: each cycle asks MMAdListener.needAd()
 * whether an ad is due, calls ReturnAdListener.onGetNewAd() if so, updates the location retry
 * counters and sleeps. needAd() reads a last known location into the view and sets gender.
 * pauseAds() and resumeAds() gate the loop, and each setter restarts the timer around the swap.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.millennialmedia.android.MMAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MMAdHandler implements Runnable
{
	String TAG = "AdHandler";
	static public int waitTime = 20*1000;
	/**
	 * Number of slices each wait is cut into: 20000 / 5 gives 4000 ms slices, so resumeAds()
	 * shortens a pause by at most one slice.
	 */
	static public int waitSplit = 5;
	Context spaContext;
	private MMAdView mMMAdView;
	private MMAdListener mMMAdListener; 
	private ReturnAdListener mReturnAdListener;
	String activityName;
	boolean haveLocation = false; 
	boolean skipLocation = false;
	boolean adRequestReady = false;
	boolean loadAd = false;
	private int debug = 0;
	public Boolean isBeingDestroyed = false;
	public Boolean checkAd = true;
	private Boolean pauseAds = false;
	private Boolean doNotWait = false;
	private Boolean timerRunning = false;
	private Timer timer;
	private TimerTask adTimer;
	private List<String> providers = new ArrayList<String>();
	
	public MMAdHandler(Context ctx, String actName, MMAdView adView, MMAdListener adListener, ReturnAdListener returnListener)
	{
		spaContext = ctx;
		activityName = actName;
		mMMAdView = adView;
		mMMAdListener = adListener;
		mReturnAdListener = returnListener;
	}
	public interface ReturnAdListener
	{
		public void onGetNewAd();
	}
	public void setDebug(int level)
	{
		debug = level;
	}
	public void clearCache()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "clearCache: clearing cache");
		// The single bar evaluates all three operands; loadAd is raised if any holds and the
		// handler is not being destroyed.
		if (((adTimer != null) | (mMMAdView != null) | adRequestReady))
		{
			synchronized (isBeingDestroyed)
			{
				if (!isBeingDestroyed)
				{
				loadAd = true;
				}
			}
		}
		try
		{
			CacheManager.trimCache(spaContext);
		} 
		catch(Exception e) {
            e.printStackTrace();
        }
		synchronized (isBeingDestroyed)
		{
			if (!isBeingDestroyed)
			mMMAdListener.needAd = true;
		}
	}
	
	public void run()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "run(): starting AdHandler");
		int locCount = 0;
		int count = 0;
		// Local copies let the loop work on one consistent pair of listeners per cycle.
		ReturnAdListener threadReturnAdListener = mReturnAdListener;
		MMAdListener threadAdListener = mMMAdListener;
		
		// A daemon timer does not keep the process alive on its own.
		timer = new Timer(TAG + " Timer:" + activityName, true);
		adTimer = getListenerTimerTask();
		// First run is immediate (delay 0), then one run per waitTime.
		timer.scheduleAtFixedRate(adTimer, 0, waitTime);
		timerRunning = true;
	
		synchronized (this)
		{
			try {
				// Gives the timer's first task 200 ms to run before the loop's own needAd() call.
				wait(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "run(): getting new ad request");
		needAd();

		while (checkAd & (timer != null))
		{
			// take up listeners that were set while the loop runs
			threadReturnAdListener = mReturnAdListener;
			threadAdListener = mMMAdListener;
			if (!pauseAds)
			{
				// Any debugLevel above 5 requests an ad every cycle regardless of timing.
				if (threadAdListener.needAd() | (SpaTextConsts.debugLevel > 5))
				{
					if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "run(): need new Ad:   threadAdListener.needAd():" + threadAdListener.needAd());
					if (SpaTextConsts.debugLevel > 0) mMMAdListener.needAd = true;
					if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "getAd thread run(): AdMob getting new ad...");
				    threadReturnAdListener.onGetNewAd();
				    threadAdListener.tryLocation = false; // the location retry has had its request
				}
				else
				{
					if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "run(): did not need Ad");	
				}
				// locCount counts cycles without a location. From the second such cycle,
				// skipLocation stops needAd() from querying providers. On the sixteenth it resets,
				// clears skipLocation and sets tryLocation, which forces needAd() true until the next
				// request. At 20 s per cycle that is a retry about every 320 s.
				if (!haveLocation)
					locCount++;
				if (locCount > 15)
				{
					locCount = 0;
					skipLocation = false;
					threadAdListener.tryLocation = true;
					adRequestReady = false;
				}
				else if (locCount > 1)
				{
					skipLocation = true;
				}
			}
			else
			{
				if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "run: ads are paused");
			}
			try 
			{
				synchronized (this)
				{
					// wait in slices so that resumeAds() can cut the wait short
					for (count = 0; count < waitSplit; count++)
					{
						// Each slice is waitTime / waitSplit ms; doNotWait is checked only after a
						// slice ends.
						this.wait(waitTime/waitSplit);
						if (doNotWait)
						{
							count = waitSplit;
							doNotWait = false;
						}
					}
				}
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

		}
		return;
	}
	public void pauseAds()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "pauseAds: pausing...");
		synchronized(pauseAds)
		{
			pauseAds = true;
		}
		mMMAdListener.pauseAds();
	}
	public void resumeAds()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "resumeAds: resuming...");
		synchronized(pauseAds)
		{
			pauseAds = false;
		}
		// Tells run() to stop sleeping after its current slice.
		doNotWait = true;
	}
	public boolean needAd()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "needAd: starting...");
		Location loc = null;
		LocationManager lm = (LocationManager) spaContext.getSystemService(Context.LOCATION_SERVICE);
		// Providers are fetched once; an empty result is fetched again on the next call.
		if (providers.size() < 1)
		{
			providers = lm.getProviders(true);
			if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "needAd: got providers");
		}
		if ((providers.size() > 0) & (!haveLocation) & (!skipLocation))
		{
		    // The first enabled provider that has a last known location is used.
		    for (String location_provider : providers)
		    {
		    	loc = lm.getLastKnownLocation(location_provider);
		    	if (loc != null) break;
		    }
		    if (loc != null)
			{
				mMMAdView.updateUserLocation(loc);
				haveLocation = true;
				if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "needAd: got a location");
			}
	    	else
	    	{
	    		haveLocation = false;	
	    		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "needAd: no location found");
	    	}

		}
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "needAd: setting gender...");
		if (SpaTextConsts.femaleApp) mMMAdView.setGender("female");
		if (SpaTextConsts.maleApp) mMMAdView.setGender("male");
		adRequestReady = true;
		// Returns true in every case; the result carries no information.
		return true;
	}
	public TimerTask getListenerTimerTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
		  		// The task skips its work unless an ad is flagged and both the view and the return
		  		// listener are set.
		  		if (mMMAdListener.needAd & (mMMAdView != null) & (mReturnAdListener != null))
		  		  needAd();
			}
		};
	}
	public void setAdView(MMAdView adView)
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "setAdView: needed new AdView");
		// Stopping then starting makes the timer task start fresh against the new object.
		stopAdTimer();
		mMMAdView = adView;
		startAdTimer();
	}
	public MMAdView getAdView()
	{
		return mMMAdView;
	}
	public void setAdListener(MMAdListener adListener)
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "setAdlistener: needed new AdListener");
		stopAdTimer();
		mMMAdListener = adListener;
		startAdTimer();
	}
	public MMAdListener getAdListener()
	{
		return mMMAdListener;
	}
	public void setReturnAdListener(ReturnAdListener returnListener)
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "setReturnAdListener: needed new ReturnAdListener");
		stopAdTimer();
		mReturnAdListener = returnListener;
		startAdTimer();
	}
	public ReturnAdListener getReturnAdListener()
	{
		return mReturnAdListener;
	}
	public void stopAdTimer()
	{
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "stopTimer: stopping...");
		if (timer != null)
		{
			timer.cancel();
			timerRunning = false;
	    }
	}
	public void startAdTimer()
	{
		// A cancelled java.util.Timer cannot schedule again, so stopAdTimer() clears timerRunning
		// and this builds a new Timer.
		if (!timerRunning)
		{
			timer = new Timer(TAG + " startTimer:" + activityName, true);
			adTimer = getListenerTimerTask();
			timer.scheduleAtFixedRate(adTimer, 0, waitTime);
			timerRunning = true;
			if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "startTimer: started");
		}
	}
}
