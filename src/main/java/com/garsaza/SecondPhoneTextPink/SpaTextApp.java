/*
 * Creates the shared database helper and notification handler once per process and starts
 * CallLogMonitor.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Application;
import android.content.Intent;

/**
 * Holds the app-wide SpaTextDB and notification handler, and starts the call monitor.
 */
public class SpaTextApp extends Application
{
	/**
	 * Static, so services and receivers reach it without the application object; it stays null
	 * until onCreate has run.
	 */
	public static SpaTextNotification smsHandler;
	SpaTextDB spaTextDB;

	@Override
	public void onCreate()
	{
		super.onCreate();
		spaTextDB = new SpaTextDB(this);
		smsHandler = new SpaTextNotification(this);
		// Launches call monitoring whenever the process starts.
		startService(new Intent(this, CallLogMonitor.class));
	}

	public SpaTextDB getSpaTextDB()
	{
		return spaTextDB;
	}

	public void setSpaTextDB(SpaTextDB db)
	{
		spaTextDB = db;
	}
}
