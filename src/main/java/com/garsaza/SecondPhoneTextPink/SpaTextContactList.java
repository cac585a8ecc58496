/*
 * Shows the contacts stored in SpaTextDB, each with its counts of new texts, missed calls and send
 * or delivery errors, and sends taps to the conversation, setup, call and delete screens. onCreate
 * checks the auth flag from the launching intent and from the "AuthPrefFile" preferences, then
 * wires the buttons and list listeners. updateUI loads the contacts, orders them by the stored
 * contact order and binds them through a custom ArrayAdapter. onResume refreshes the list, starts
 * the ad thread and registers a DB listener that re-runs updateUI on new messages; onPause undoes
 * both. A one-time background scan of installed SMS packages, gated by the "ScanFile" preferences,
 * posts its warning dialogs back to the UI thread through scanHandler.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.millennialmedia.android.MMAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpaTextContactList extends ListActivity {

	/**
	 * Serves as the log tag, the analytics page name, the timer thread name and the label given to
	 * the ad handler.
	 */
	String TAG = "SpaTextContactList";
	String phoneID = "";
	/**
	 * Static, so the value outlives this instance; every updateUI call overwrites it with the DB's
	 * total unread count.
	 */
	static int unReadMsgCnt = 0;
	
	/**
	 * Shared through SpaTextApp, so this activity and any other that asks the application for the
	 * DB work on one instance and one listener slot.
	 */
	SpaTextDB  spaDB;
	
	String[] contacts;
	Context spaContext;
	/**
	 * Created once in onCreate and reused by every dialog callback that persists a flag;
	 * itemLongHold and itemLongHoldNew rebuild it from settings if it is null.
	 */
	SharedPreferences.Editor editor;
	
	private LayoutInflater mInflater;
	
	/**
	 * Kept so onConfigurationChanged can replay onCreate with the same bundle.
	 */
	Bundle savedState;
	
	SpaTextDB.ContactListListener contactListListener;
	ArrayAdapter<SpaTextContact> contactsAA; // the Array Adapter between the phoneID's in the DB and the list of phoneID's
	ArrayList<SpaTextContact> newMsgContactsList;
	    
	/**
	 * Backs the list adapter; updateUI clears and refills it in display order, and the click
	 * handlers index it by list position, so row i always shows element i.
	 */
	ArrayList<SpaTextContact> contactsList;
	
	GoogleAnalyticsTracker googTrack;

	/**
	 * Preference key whose value equals FEATURE_STR once the feature notice counts as seen.
	 */
	String VIEW_FEATURE = "contactFeature";
	/**
	 * Preference key holding the last UPDATE_STR resource value the user acknowledged in the
	 * updates dialog.
	 */
	String VIEW_UPDATE = "updateView";

	String PHONEID = "PhoneId";
	String FEATURE_STR = "HideCallsFix";
	String UPDATE_VIEW2 = "2veiws";
	/**
	 * Compared against the stored VIEW_UPDATE value in updatesInfo's unchecked-box branch.
	 */
	String UPDATE_VIEW3 = "3views";
	SharedPreferences settings;
	TextView bannerText;
	Button setupContactBtn;
	Button viewUpgrade;
	Button notifyMode;
	TextView featureText;

	/**
	 * Shown by runScan and cancelled by warnApps as its first step, once the scan thread has
	 * posted back.
	 */
	ProgressDialog waitDialog; // display progress during the SMS app scan
	/**
	 * Created on the UI thread by runScan, filled by the scan thread, then read on the UI thread
	 * by warnApps after the post.
	 */
	ScanPkgList scanList;
	
    MMAdView mmAdView;

	MMAdHandler adHandler;
	MMAdHandler.ReturnAdListener returnAdListener;
	MMAdListener adListener;
    
    /**
     * Runs adHandler as a Runnable; startAds replaces it only once it has terminated or is not
     * alive.
     */
    Thread adHandlerThread;
    Long bindWait;
    
    final Handler contactListHandler = new Handler();
    /**
     * Created with the activity on the UI thread, so the runnables the scan thread posts here run
     * on the main thread, where the dialogs may be built.
     */
    final Handler scanHandler = new Handler();
	/**
	 * Window features must be requested before setContentView, so this flag stops a second request
	 * when onConfigurationChanged re-runs onCreate on a window that already has content.
	 */
	private boolean titlebarSet = false;
    
    /**
     * Starts at the free limit; onCreate raises it to licensedVerContacts only when the build is
     * not free and the license is verified. orderContacts and updateContactBanner read it.
     */
    int maxContacts = SpaTextConsts.freeVersionContacts; // Maximum contacts for free version
    /**
     * Set by updateUI from the raw DB contact count, before ordering; setAddContactBtn uses it to
     * show or hide the upgrade button.
     */
    int usedContacts = 0; // Currently used contacts
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the no-title feature here, before setContentView, is the only order the
        // platform accepts.
        if (!titlebarSet) requestWindowFeature(Window.FEATURE_NO_TITLE);
		titlebarSet  = true;
    	setContentView(R.layout.smscontacts);

		// Set the titlebar label
    	TextView tv = (TextView) findViewById(R.id.contactsActNameLbl);			
		tv.setText(getString(R.string.smsContactListActName));

        savedState = savedInstanceState; //copy state so we can recreate the Activity on screen rotation

        spaContext = this; // get the application context
        
        // All auth, update, feature and notify-mode flags for this screen live in this private
        // preferences file.
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit();

		// Setup Google Analytics, start a new session, send page info
		googTrack = GoogleAnalyticsTracker.getInstance();
		// Starts a tracker session with the app's tracking ID and a dispatch period of 30, then
		// records this screen as a page view.
		googTrack.start(getString(R.string.googleAnalyticsID), 30, this);
		googTrack.trackPageView(TAG);
		// Sends queued hits now; any exception is swallowed, so an analytics failure never stops
		// the activity from starting.
		try {
			if (googTrack != null)       	googTrack.dispatch();
        } catch (Exception e) {}
    
        // if not authorized to run
        if (!checkAuth(getIntent())) finish();
         
        // only run if the stored auth status is present and true
        if (settings.contains(SpaTextConsts.AUTH_STATUS) && settings.getBoolean(SpaTextConsts.AUTH_STATUS, true))
        {
            // Reached only when AUTH_STATUS exists and is true; a missing key sends control to
            // finish(). mInflater must be set before updatesInfo, which inflates its dialog view
            // with it.
            mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mmAdView = (MMAdView)findViewById(R.id.mmadContactsList);
			// The ad placement ID comes from resources; the view itself is driven later by
			// setupAdHandler and startAds.
			mmAdView.setApid(getString(R.string.mmAdID));

    		bannerText = (TextView)findViewById(R.id.contactListAdBar);
    		setupContactBtn = (Button)findViewById(R.id.contactListAddContactBtn);
    		viewUpgrade = (Button)findViewById(R.id.contactListUpgradeBtn);
    		notifyMode = (Button)findViewById(R.id.contactListModeBtn);
    		// Both lists must exist before updatesInfo, displayFeature and updateUI run, since
    		// those read or fill contactsList.
    		contactsList = new ArrayList<SpaTextContact>();
    		newMsgContactsList = new ArrayList<SpaTextContact>();

    		// Needs settings, googTrack and mInflater, all assigned above; it shows the "what's
    		// new" dialog only when the stored update marker is missing or stale.
    		updatesInfo();
    		
    		setupContactBtn.setOnClickListener(new Button.OnClickListener() {
        	    public void onClick(View v) {
         	    		if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "setupContactBtn.setOnClickListener");

      	    		// Opens a chooser offering the phone's contact list, the call logs, or a blank
      	    		// new contact.
      	    		selectContact();
        	        }
        	    });
    		
            /** 
             * Setup the array of phoneID's sized for the licensed
             * version contact limit
             */
            contacts = new String[SpaTextConsts.licensedVerContacts];

        	// Both conditions must hold to lift the limit; a licensed but unverified build keeps
        	// the free maximum.
        	if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified  )
        	{
        		maxContacts = SpaTextConsts.licensedVerContacts;
        	}

        	// The first activity to run creates the DB and stores it on the application; later
        	// ones reuse it, so listeners and connections all target one object.
        	if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
        		spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
        	} else {
        		spaDB = new SpaTextDB(this);
        		((SpaTextApp) getApplicationContext()).setSpaTextDB(spaDB);
        	}
        	
        	if (SpaTextConsts.debugLevel > 3)   Log.i(TAG, "onCreate: opening and closing database");

            // Called with false, so it always takes its else branch: it hides the feature label
            // and, on first run, seeds VIEW_FEATURE so the call-hide repair branch is never
            // entered later.
            displayFeature(false);
        	
        	// pull the list of contacts and display them
        	updateUI();

            // Listeners go on after updateUI has bound the first adapter, so the first tap already
            // finds contactsList filled.
            ListView lv = getListView();
            
            // Rows are built by a custom getView, so typed text never filters them.
            lv.setTextFilterEnabled(false);
            
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(
                        AdapterView<?> parent, View view, int position,
                        long id) {
                	
                	if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "ItemClickListener: text list for:" + contactsList.get(position).phoneID);

             	    	/**
                 	     * Start the text conversation for the selected contact
                 	     */                        	    	
             	    	if (contactsList.size() > position)
             	    	{
            				// Runs only when position is inside contactsList; the contact's
            				// phoneID travels as "pID" so the conversation screen knows which
            				// thread to load.
            				Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);

            				// add the user auth status is OK so it can be confirmed
            				txtConversationIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
            				// add the phoneID the user clicked on to know which conversation to load
            				txtConversationIntent.putExtra("pID", contactsList.get(position).phoneID);
             	    		// TEXTTHREAD is the request code that onActivityResult matches to
             	    		// refresh the list when the conversation returns RESULT_OK.
             	    		startActivityForResult(txtConversationIntent, SpaTextConsts.TEXTTHREAD);
             	    	} else {
             	    		// Shown when the tapped position has no matching contact in
             	    		// contactsList.
             	    		Toast toast = Toast.makeText(spaContext, getString(R.string.smsContactListNoContactTapMsg), Toast.LENGTH_LONG);
             	    		toast.show();
             	    	}
             	    	
                }
            });

            // A long press opens the five-option menu built by itemLongHold for the contact at
            // that position.
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            	@Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            	{
            		itemLongHold(contactsList.get(position));
            		// Returning true consumes the long press, so no ordinary click fires after it.
            		return true;
            	}
            });

	       	// Seeds the notify mode to "Normal" if absent and labels the mode button from the
	       	// stored value.
	       	setupNotificationMode();

            // Runs last because it may put up a blocking progress dialog over the fully built
            // screen.
            runScan();
            
            
        } else {
        	// No stored auth flag, or a false one, ends the activity before any view is wired.
        	finish();
        }

    }

    /**
     * Check the auth status again when the activity restarts
     */
    @Override
    public void onRestart()
    {
    	super.onRestart();
                	
        // Re-checks the same launching intent; a false extra is written to settings before the
        // check below reads it.
        if (!checkAuth(getIntent())) finish();

        // The default here is false, unlike onCreate's true, so a missing key also closes the
        // activity on restart.
        if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)) // if not authorized to run
        {
        	finish();
        }
    }
		
    public void updatesInfo()
    {
    	// True when the key is missing or the stored value differs from the current UPDATE_STR.
    	// Example: key absent gives true on the first term and the dialog shows; a stored value
    	// equal to UPDATE_STR makes both terms false and nothing shows.
    	Boolean Update_View = false;
    		
    	// The non-short-circuit | evaluates both terms; with the key absent getString returns "",
    	// so the second term is true as well.
    	Update_View = Update_View | (!(settings.contains(VIEW_UPDATE))); // if the updates view has not been displayed
    	Update_View = Update_View | (!(settings.getString(VIEW_UPDATE, "").equals(getString(R.string.UPDATE_STR)))); // or it was for an older update
    		
    	if (Update_View)
    	{
    		// Reports the previously acknowledged update value, or "0" when none is stored.
    		googTrack.trackEvent(SpaTextConsts.gat_Message, SpaTextConsts.gat_Update, settings.getString(VIEW_UPDATE, "0"), 1);

			final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
			TextView updatesText = (TextView) helpTextView.findViewById(R.id.helpText);
			updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
			final CheckBox updatesTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
			// Converts 10 dp of extra left padding to pixels with rounding; at density 1.5 this is
			// (int)(15 + 0.5) = 15 px, and at 2.0 it is (int)(20.5) = 20 px.
			float scale = getResources().getDisplayMetrics().density;
			updatesTextChk.setPadding(updatesTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
					updatesTextChk.getPaddingTop(), updatesTextChk.getPaddingRight(), updatesTextChk.getPaddingBottom());
			updatesTextChk.setText(getString(R.string.updatesHelpDismiss));

			updatesText.setText(Html.fromHtml(getString(R.string.updatesHelp)));

			AlertDialog ad = new AlertDialog.Builder(spaContext)
									.setTitle(getString(R.string.updatesHelpHeader))
									.setView(helpTextView)
									.setNeutralButton(getString(R.string.updatesHelpDone), 
											new DialogInterface.OnClickListener() 
									   {
										    	 @Override
										         public void onClick(DialogInterface dialog, int which) 
										        {
										    			 // A checked box stores the current UPDATE_STR so the
										    			 // dialog stays hidden. Unchecked, the same value is
										    			 // stored unless the saved value equals UPDATE_VIEW3;
										    			 // only in that case nothing is written and the
										    			 // dialog returns on the next onCreate.
										    			 if (updatesTextChk.isChecked())	{
										    				 editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));
										    				 editor.commit();
										    			 } else if (!UPDATE_VIEW3.equals(settings.getString(VIEW_UPDATE, ""))) {
										    				 editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));
										    				 editor.commit();
										    			 }
										    		 dialog.cancel();
										        }
										   }).create();
										ad.show();
    	}    	
    }

    /**
     * Shows the general warning text about other SMS apps; reached from the "more info" button of
     * the high-priority warnings built in warnApps.
     */
    public void alertWarningInfo()
	{
		// Get custom layout content 
		final View helpTextView = mInflater.inflate(R.layout.helpview, null);
		// This layout uses the id helptext, while helpview_chk uses helpText; each dialog must
		// look up the id that belongs to the layout it inflated.
		TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
		updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		updatesText.setText(Html.fromHtml(getString(R.string.warningHelp)));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
								.setTitle(getString(R.string.warningHelpHeader))
								.setView(helpTextView)
								.setNeutralButton(getString(R.string.sysDone), 
										new DialogInterface.OnClickListener() 
					{
						    	 @Override
						         public void onClick(DialogInterface dialog, int which) 
						        {
						    		 dialog.cancel();
						        }
						   }).create();
						ad.show();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu items handled in onOptionsItemSelected come from this resource.
        inflater.inflate(R.menu.contacts_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection; unknown IDs return false so the
        // platform can handle them.
        switch (item.getItemId()) {
        case R.id.contactsHelp:
        	helpDialog();
            return true;
        case R.id.contactsAdd:
     		setupContact();
            return true;
        case R.id.contactsList:
           	// Passes AUTH_STATUS true so the manager's own auth check passes. onActivityResult
           	// ignores CONTACTSELECT; the list refreshes through onResume's updateUI when this
           	// screen returns.
           	Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class );
  			setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
        	startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
            return true;
        case R.id.contactsLogsList:
           	// Same auth hand-off for the call-log picker, with its own request code.
           	Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class );
  			setupContactLogIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
        	startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
            return true;
        case R.id.configurationEdit:
        	configurationOptions();
            return true;
        default:
            return false;
        }
    }

    /**
     * GVoice_Disable is true only when VIEW_FEATURE exists and holds something other than
     * FEATURE_STR. With show also true, every call-hidden contact in contactsList is un-hidden and
     * saved through spaDB, then the feature is marked seen. Example: stored "x" and show true
     * repair; key absent takes the else branch and stores FEATURE_STR.
     */
    public void displayFeature(boolean show)
    {
    	// Looked up on every call, and featureInfo later hides this label through the field, so
    	// displayFeature has to run first.
    	featureText = (TextView)findViewById(R.id.contactListNewFeatureLbl);
        Boolean GVoice_Disable = false;
        
        GVoice_Disable = GVoice_Disable | (settings.contains(VIEW_FEATURE)); // if the features view has been displayed
        GVoice_Disable = GVoice_Disable & (!settings.getString(VIEW_FEATURE, "").equals(FEATURE_STR)); // and its the new feature we have not seen

        // The & operators evaluate both sides; the repair loop works on whatever contactsList
        // holds at call time.
        if (GVoice_Disable & show)
		{
			featureText.setVisibility(View.GONE);
	        
        	// go through userPhone contacts and fix hidden flags
			for (SpaTextContact chkContact: contactsList) {
				if (chkContact.isCallHidden())
				{
					chkContact.setCallHide(false);
					// Each repaired contact is written back one at a time.
					spaDB.updateContact(chkContact);
				}
			}
			
			editor.putString(VIEW_FEATURE, FEATURE_STR);
			editor.commit();

		} else { // Keep the label hidden and mark the feature as seen
			featureText.setVisibility(View.GONE);
		
	        // Writing the marker only when the key is absent leaves an older marker for a later
	        // call with show true to act on.
	        if (!settings.contains(VIEW_FEATURE))
	        {
					editor.putString(VIEW_FEATURE, FEATURE_STR);
					editor.commit();
			}
		}
    }
    
    public void setupNotificationMode()
	{
		// The label order must match the switch in the click handler: index 0 Normal, 1 Quiet, 2
		// Stealth.
		final String[] notifyModes = {getString(R.string.smsContactListModeNormal), getString(R.string.smsContactListModeQuiet), getString(R.string.smsContactListModeStealth)};

		// The stored values are fixed English keys, separate from the localized labels shown to
		// the user.
		if (!settings.contains("NotifyMode"))
		{
				editor.putString("NotifyMode", "Normal");
				editor.commit();
		}
		
		// Maps the stored key to its button label; an unrecognized stored value is shown on the
		// button as-is.
		String notifyBtnTxt = settings.getString("NotifyMode", "Normal");
		if (notifyBtnTxt.equals("Normal")) {
			notifyBtnTxt =  getString(R.string.smsContactListNotifyModeBtnTxt);
		} else if (notifyBtnTxt.equals("Quiet")) {
			notifyBtnTxt =  getString(R.string.smsContactListNotifyQModeBtnTxt);
		} else if (notifyBtnTxt.equals("Stealth")) {
			notifyBtnTxt =  getString(R.string.smsContactListNotifySModeBtnTxt);
		}

		notifyMode.setText(notifyBtnTxt);
		// Each tap builds a fresh single-choice list dialog from the labels above.
		notifyMode.setOnClickListener(new Button.OnClickListener()
		   {
			 	 @Override
		        public void onClick(View v) 
		        {
					AlertDialog ad = new AlertDialog.Builder(v.getContext())
					.setTitle(R.string.smsContactListNotifyModeBtnTxt)
					.setItems(notifyModes,
								new DialogInterface.OnClickListener() {
					   			public void onClick(DialogInterface dialog, int modeId) {
					   				// Starts with the Normal label, so an index outside 0 to 2
					   				// leaves the preference untouched and shows the Normal label.
					   				String notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
					   				switch (modeId) {
					   					case 0: // Normal mode
											googTrack.trackEvent(SpaTextConsts.gat_MenuItem, SpaTextConsts.gat_Click, SpaTextConsts.gatModeNormal, 1);
					   						editor.putString("NotifyMode", "Normal");
					   						notifyBtnTxt =  getString(R.string.smsContactListNotifyModeBtnTxt);
					   					break;
					   					case 1: // quiet mode
											googTrack.trackEvent(SpaTextConsts.gat_MenuItem, SpaTextConsts.gat_Click, SpaTextConsts.gatModeQuiet, 1);
					   						editor.putString("NotifyMode", "Quiet");
					   						notifyBtnTxt =  getString(R.string.smsContactListNotifyQModeBtnTxt);
					   					break;
					   					case 2: // stealth mode
											googTrack.trackEvent(SpaTextConsts.gat_MenuItem, SpaTextConsts.gat_Click, SpaTextConsts.gatModeStealth, 1);
					   						editor.putString("NotifyMode", "Stealth");
					   						notifyBtnTxt =  getString(R.string.smsContactListNotifySModeBtnTxt);
					   					break;
					   				}
									// Sends the mode event now; exceptions are swallowed so the
									// mode change still completes.
									try {
										if (googTrack != null)       googTrack.dispatch();
									} catch (Exception e) {}
					   				// The commit runs before the button text changes and before
					   				// SpaTextApp.smsHandler is told to reload the mode.
					   				editor.commit();
									notifyMode.setText(notifyBtnTxt);
									// Update notification mode in the listener
									SpaTextApp.smsHandler.setNotificationMode();
								}
						   		}).create();
								ad.show();
				    	 };
				   });
	}

    /**
     * Scans when need_scan is false, which is also its default, or when warn_install is true; the
     * | reads both flags. Example: on a fresh install need_scan is absent, so !false is true and
     * the full scan runs; afterwards need_scan is true and warn_install false, so nothing runs.
     */
    public void runScan()
    {
		SharedPreferences scanSettings =  getSharedPreferences("ScanFile", MODE_PRIVATE);

		if (!scanSettings.getBoolean("need_scan", false) | scanSettings.getBoolean("warn_install", false) ) // need_scan set false by default, so will run scan if not set on creation
		{

			// Get the current package info, and go through list of packages
			if (scanSettings.getBoolean("warn_install", false))
			{
				// The last argument makes the progress dialog indeterminate; it stays up until
				// warnApps cancels it.
				waitDialog = ProgressDialog.show(spaContext, 
						getString(R.string.instAppFoundScanWarnTitle), 
						getString(R.string.instAppFoundScanMsg), 
						true);
				
				scanList = new ScanPkgList();
				scanList.addInstalledApp(getPackageManager(), scanSettings.getString("warn_package", ""));
				// Package-manager queries run off the UI thread; scanInstall posts warnApps back
				// through scanHandler when done.
				Thread getScanThread = new Thread(null, scanInstall, "Scan Apps Thread");
				getScanThread.start();
	            
			} else {
			
				waitDialog = ProgressDialog.show(spaContext, 
						getString(R.string.instAppFoundScanTitle), 
						getString(R.string.instAppFoundScanMsg), 
						true);
							
				scanList = new ScanPkgList();
	            // scanApps passes true as scanForSMS's second argument where scanInstall passes
	            // false.
	            Thread getScanThread = new Thread(null, scanApps, "Scan Apps Thread");
	            getScanThread.start();
			}
            // set the flag so we don't check again.
 			SharedPreferences.Editor editor2 = scanSettings.edit();
			editor2.putBoolean("need_scan", true);
			editor2.putBoolean("warn_install", false);
			editor2.commit();
			
		}
    }
    
    // Start or stop listening for new messages
    public void listenForMessages(boolean start)
    {
    	// The listener is built once and reused across resume cycles; onPause clears it through
    	// the else branch.
    	if (start) {
    		if (contactListListener == null)
    			contactListListener = getContactListListener();
    	
    		// Registered before the unread check, so a message arriving during the check still
    		// reaches the listener.
    		spaDB.setContactListListener(contactListListener);
      		// if there is a new text in the DB (listener should get called, but just in case)
 			SpaTextDBConn tmpConn = spaDB.open(false);
      		// Catches messages stored while the activity was paused and had no listener
      		// registered.
      		if (spaDB.execAllUnreadMsgCount() > 0)
      		{
      			clearNotification();
      			updateUI(); // update the intent
      		}
      		spaDB.close(tmpConn);
    	} else {
    		// Removing the listener on pause keeps DB events from refreshing a screen that is not
    		// visible.
    		spaDB.removeContactListListener();
    		contactListListener = null;
    	}
    }
 
    /**
     * The callback refreshes the list first, then schedules notification cleanup.
     */
    public SpaTextDB.ContactListListener getContactListListener() {
    	
    	return new SpaTextDB.ContactListListener() {
    		@Override
    		public void onNewMsgs() {
    			if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "getCheckMessageListener: onNewMsg");
    			updateUI();
    			clearNotification();
                }
    		};
    }

    /**
     * Uses a daemon timer, so the pending task never keeps the process alive, and delays 500 ms
     * before cancelling notifications for icon indices 0 to 4.
     */
    public void clearNotification()
    {
    	// Load up a timer to clear the notifications
		Timer clrNotify = new Timer(TAG + " Clear Notification", true) ;
		clrNotify.schedule(new TimerTask() 
		{
			@Override
			public void run()
		   {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(0)); // Fully clear the notification
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(1)); // Fully clear the notification
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(2)); // Fully clear the notification
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(3)); // Fully clear the notification
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(4)); // Fully clear the notification
				// The timer runs its task once; cancelling here ends its background thread instead
				// of leaving it idle.
				clrNotify.cancel(); // one cleanup only: end the timer's thread
			}}, 500 ); // schedule the cleanup after a short delay
    }
    
    /**
     * Runs on "Scan Apps Thread". It posts warnApps right after the scan, so the progress dialog
     * closes and the warnings appear on the UI thread.
     */
    private Runnable scanApps = new Runnable() {
    	   public void run() 
    	 	   {
				scanList.scanForSMS(getPackageManager(), true, false);
				// Close the progress dialog and display a warning about the other apps, if any
				scanHandler.post(warnApps);
				// The priority checks here only drive a log line; the dialogs come from warnApps.
				if (scanList.has999App() | scanList.hasOver999App())
				{
					if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "found high priority SMS apps");
				}

				if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "scanned for SMS apps");
				
			}     
    };

    /**
     * Same flow as scanApps, used when a single installed package was queued for a warning scan.
     */
    private Runnable scanInstall = new Runnable() {
 	   public void run() 
 	 	   {
			scanList.scanForSMS(getPackageManager(), false, false);
			// Close the progress dialog and display a warning about the other apps, if any
			scanHandler.post(warnApps);
			if (scanList.has999App() | scanList.hasOver999App())
			{
				if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "found high priority SMS apps");
			}

			if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "scanned for SMS apps");
			
		}     
 };
    
    
    /**
     * Runs on the UI thread via scanHandler. It first closes the progress dialog, then shows one
     * dialog per package found, so several dialogs can stack.
     */
    private Runnable warnApps = new Runnable() {
    	   public void run() 
    	 	   {
				waitDialog.cancel();
    		    
    			if (SpaTextConsts.debugLevel > 5)   Log.i(TAG, "warning for SMS apps");

    			for (ScanPkgItem tmpItem: scanList.getNonSpaApps())
    			{
    				// Only receive priorities of 999 and above produce a dialog; 998 and below
    				// pass silently.
    				if ((tmpItem.recPriority) > 998)
    				{
    	    			googTrack.trackEvent(SpaTextConsts.gat_Message, SpaTextConsts.gat_Warning, 
    	    					tmpItem.pkgName + " - " + tmpItem.recPriority, 1);
    	    			AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);
    	    			
    	    			String headerStr = "";
    	    			String titleStr = "";
    	    			String descrStr = "";
    	    			// Exactly 999 gets the warning texts; anything higher gets the error texts
    	    			// and an alert icon.
    	    			if (tmpItem.recPriority == 999)
    	    			{
    	    				headerStr = getString(R.string.instAppFoundWarningHeader);
    	        			titleStr = tmpItem.appName + " " + getString(R.string.instAppFoundWarningTitle)  ;
    	        			descrStr = tmpItem.appName + " " + getString(R.string.instAppFoundWarningDescr)  ;
    	    			} else {
    	    				ad.setIcon(android.R.drawable.ic_dialog_alert);

    	    				headerStr = getString(R.string.instAppFoundErrorHeader) + ": " + tmpItem.appName ;
    	        			titleStr = tmpItem.appName + " " + getString(R.string.instAppFoundErrorTitle)  ;
    	    				descrStr = tmpItem.appName + " " + getString(R.string.instAppFoundErrorDescr)  ;
    	    				// In the error text, "$" is replaced by the app name and "#" by the
    	    				// priority. Example: app "Foo" at priority 1000 gives header "<error
    	    				// header>: Foo" and "#" becomes "1000".
    	    				descrStr = descrStr.replace("$", tmpItem.appName);
    	    				descrStr = descrStr.replace("$", tmpItem.appName);
    	    				descrStr = descrStr.replace("#", String.valueOf(tmpItem.recPriority));
    	    			}

    	    			// Get custom layout content 
    	    			View warningTextView = mInflater.inflate(R.layout.warningview, null);
    	    			TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
    					TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);
    					
    					warningTitle.setText(titleStr);
    					warningText.setText(descrStr);

    	    			ad.setTitle(headerStr)
    					.setView(warningTextView)
    					.setPositiveButton(getString(R.string.instAppFoundWarningMoreInfo), new DialogInterface.OnClickListener() {
    						   public void onClick(DialogInterface dialog, int id) 
    						   {
    							   alertWarningInfo();
    						   }
    				       })
    					.setNegativeButton(getString(R.string.instAppFoundWarningDone), new DialogInterface.OnClickListener() {
    	    			    		 public void onClick(DialogInterface dialog, int id) 
    		    		            {
    	    			    			 	dialog.cancel();
    		    		            }
    						  }).create().show();
    				}
	    		}

				try {
					if (googTrack != null)       googTrack.dispatch();
				} catch (Exception e) {}

    			
    			// Every package in the second list is reported to analytics, this app included;
    			// only packages other than this app's own get a dialog.
    			for (ScanPkgItem tmpItem:scanList.getSpaApps())
    			{
	    			googTrack.trackEvent(SpaTextConsts.gat_Message, SpaTextConsts.gat_Warning, 
	    					tmpItem.pkgName, 1);
    				if (!tmpItem.pkgName.equals(spaContext.getApplicationInfo().packageName))
    				{
    					// Display a warning  about the other apps
    					String headerStr = getString(R.string.instSpaAppFoundHeader);
		    			String titleStr = "";
		    			String descrStr = "";

		    			// The title comes from substrings of the package name: "Inv" adds the
		    			// invisible label and quotes the app name, "Lic" picks the licensed label
		    			// over the free one, giving four combinations.
		    			if (tmpItem.pkgName.contains("Inv")) {
		    				if (tmpItem.pkgName.contains("Lic")) {
		    					titleStr = getString(R.string.instAppFoundInvisible) + " " 
		    							+ "\"" + tmpItem.appName + "\" " 
		    							+ "(" + getString(R.string.instAppFoundLicensed) + ")"
		    							+ " "
		    							+ getString(R.string.instSpaAppFoundTitle);
		    				} else {
		    					titleStr = getString(R.string.instAppFoundInvisible) + " " 
		    							+ "\"" + tmpItem.appName + "\" "
		    							+ "(" + getString(R.string.instAppFoundFree) + ")"
		    							+ " "
		    							+ getString(R.string.instSpaAppFoundTitle);
	    					}
		    			} else {
		    				if (tmpItem.pkgName.contains("Lic")) {
		    					titleStr = tmpItem.appName + " "
		    							+ "(" + getString(R.string.instAppFoundLicensed) + ")"
		    							+ " "
		    							+ getString(R.string.instSpaAppFoundTitle);
		    				} else {
		    					titleStr = tmpItem.appName + " "
		    							+ "(" + getString(R.string.instAppFoundFree) + ")"
		    							+ " "
		    							+ getString(R.string.instSpaAppFoundTitle);
	    					}
		    			}
		    					
    					// When the found package plus "Lic" equals app_name, descrStr stays empty.
    					// Otherwise a package equal to app_name plus "Lic" gets the paid text, and
    					// any other package gets the generic text. Example: with app_name "A",
    					// package "ALic" gets the paid text.
    					if (!(tmpItem.pkgName+"Lic").equals(getString(R.string.app_name)))
    					{
    						if (tmpItem.pkgName.equals(getString(R.string.app_name) + "Lic")) // We have the free and they have the licensed
    						{
    							descrStr = tmpItem.appName + " " + getString(R.string.instSpaAppFoundPaidDescr);
    						} else {
    							descrStr = tmpItem.appName + " " + getString(R.string.instSpaAppFoundOtherDescr);
    						}
    					}

    					// Get custom layout content 
    	    			View warningTextView = mInflater.inflate(R.layout.warningview, null);
    	    			TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
    					TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);
    					
    					warningTitle.setText(titleStr);
    					warningText.setText(descrStr);
    					
	    				AlertDialog ad = new AlertDialog.Builder(spaContext)
	    					.setTitle(headerStr)
	    					.setView(warningTextView)
	    					.setNeutralButton(getString(R.string.instAppFoundWarningDone), new DialogInterface.OnClickListener() {
	    	    			    		 public void onClick(DialogInterface dialog, int id) 
	    		    		            {
	    	    			    			 	dialog.cancel();
	    		    		            }
	    						  }).create();
	    					ad.show();
    				}
    	        }
				// Sends the queued warning events; exceptions are swallowed.
				try {
					if (googTrack != null)       googTrack.dispatch();
				} catch (Exception e) {}
			}     
    };

       /**
        * Posted by returnAdListener through runOnUiThread when the ad handler reports a new ad.
        */
       private Runnable returnAd = new Runnable()
	    {
	        // Called on the UI thread when the ad handler gets a new ad
	        public void run() 
	        {
	        	if (adHandler != null)
	        	{
	        		// Locks on the handler's isBeingDestroyed object; when that flag is set,
	        		// adListener.needAd is set to true.
	        		synchronized (adHandler.isBeingDestroyed) {
	        			if (adHandler.isBeingDestroyed) adListener.needAd = true;
	        		}
	        		if (SpaTextConsts.debugLevel > 0)   Log.i(TAG, "returnAd thread: AdMob got new ad...");
					Log.i("Ads", "SPA: requesting new ad");
	        	} else {
	        		Log.i(TAG, "returnAd thread: adHandler dead");
	        	}
	        }
	      };

    /**
     * Returns true when the intent carries no AUTH_STATUS extra, and the extra's value when it
     * does. A false value is also written to settings, so later settings-based checks fail too; a
     * true value is only logged, so it never overwrites a stored false.
     */
    public boolean checkAuth(Intent appIntent)
    {
   		boolean authPass = true;

    	 // if the intent has the auth status retrieve
  	   	if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS))
  	   	{
    		authPass = appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);

  	   		// if authentication is false, then stop
    		if (!authPass) {
    			if (SpaTextConsts.debugLevel > 2)   Log.i(TAG, "checkAuth: set auth status false");

        		editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
        		editor.commit();
      		} else {
    			if (SpaTextConsts.debugLevel > 2)   Log.i(TAG, "checkAuth: set auth status true");
       		}
  	   	}
    	
        return authPass;
    }
    
    /**
     * Takes a View so it can serve as a click callback; it shows the feature help dialog.
     */
    public void featureInfo(View v)
	{
		// Get custom layout content 
		final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helpText);
		final CheckBox featureTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
		float scale = getResources().getDisplayMetrics().density;
		// The same 10 dp-to-pixel padding as in updatesInfo, which clears space beside the
		// checkbox's box.
		featureTextChk.setPadding(featureTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
				featureTextChk.getPaddingTop(), featureTextChk.getPaddingRight(), featureTextChk.getPaddingBottom());
		featureTextChk.setText(getString(R.string.featureHelpDismiss));

		helpText.setText(Html.fromHtml(getString(R.string.featureHelp)));

		// Get an AlertDialog with our custom view
		AlertDialog ad = new AlertDialog.Builder(spaContext)
								.setTitle(getString(R.string.featureHelpHeader))
								.setView(helpTextView)
								.setNeutralButton(getString(R.string.featureHelpDone), 
										new DialogInterface.OnClickListener() 
					   {
						    	 @Override
						         public void onClick(DialogInterface dialog, int which) 
						        {
						    		 // Only a checked box marks the feature as seen and hides the
						    		 // label; unchecked, the notice can come back.
						    		 if (featureTextChk.isChecked())
						    		 {
						    				editor.putString(VIEW_FEATURE, FEATURE_STR);
						    				editor.commit();
						    				featureText.setVisibility(View.GONE);
		        					}
						    		 dialog.cancel();
						        }
						   }).create();
						ad.show();
	}
    
    /**
     * Builds the five-option menu for one contact; option indices 0 to 4 map to the switch cases
     * below.
     */
    public void itemLongHold (final SpaTextContact tmpContact) {
    	    	
    	if (editor == null)
    		editor = settings.edit();
		final String contactId = tmpContact.phoneID;
		final String contactName = tmpContact.name;
		// The display name is the formatted number, prefixed by the stored name when there is one,
		// as "Ann / <formatted number>".
		String tmpName = PhoneNumberUtils.formatNumber(contactId);
		if (contactName != null && contactName.length() > 0) {
			tmpName = contactName + " / " + tmpName;
		}
		final String cntctName = tmpName;

		final String[] longHoldOptions = {getString(R.string.smsContactLongHoldEdit), getString(R.string.smsContactLongHoldCall), 
											getString(R.string.smsContactLongHoldDelete), getString(R.string.smsContactLongHoldCancel), getString(R.string.smsContactLongHoldHelp)};

		AlertDialog ad = new AlertDialog.Builder(spaContext)
								.setTitle(R.string.smsContactLongHoldOptionsTitle)
								.setItems(longHoldOptions,
											new DialogInterface.OnClickListener() {
								   			public void onClick(DialogInterface dialog, int optionId) {
								   				// A fresh help view is inflated on every selection,
								   				// but only the delete and help cases put it into a
								   				// dialog.
								   				final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
												TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
												final CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
												float scale = spaContext.getResources().getDisplayMetrics().density;
												infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
														infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
								   				switch (optionId) {
									   					case 0:
															// Edit SMS Setup screen
															Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
                	
															// add the user auth status is OK so it can be confirmed
															editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
															// add the phoneID the user clicked on to know which contact to edit
															editContactIntent.putExtra("pID", contactId);
															// CONTACTSETUP has no case in onActivityResult; the
															// list refreshes through onResume's updateUI.
															startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
												    		dialog.cancel();
								   						break;
								   					case 1: // call contact
								   						// Before dialing, the call log helper is reset and
								   						// marked as a dialed call, and a CallEndListener is
								   						// registered for call-state changes so it can act
								   						// when the call ends.
								   						TelephonyManager telMgr = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);

								   				 		SpaTextMsg tmpMsg = new SpaTextMsg();
								   				 		SpaTextCallLog tmpCallLog = new SpaTextCallLog(tmpMsg); // set last call log
								    			 		tmpCallLog.resetCallLog(tmpContact, spaContext);
								    			 		tmpCallLog.setCallDialed(tmpContact, spaContext); // set last call to dialed call 
								    			 		
								    			 		CallEndListener tmpCEL = new CallEndListener(spaContext, tmpContact, tmpCallLog);
								    			 		telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);

								    			 		Intent callContactIntent = new Intent(Intent.ACTION_CALL); 
								   						// ACTION_CALL places the call directly to the
								   						// contact's number; a RESULT_OK for CONTACTCALL
								   						// makes onActivityResult finish this activity.
								   						callContactIntent.setData(Uri.parse("tel:" + contactId));
								   						callContactIntent.putExtra("pID", contactId);
														startActivityForResult(callContactIntent, SpaTextConsts.CONTACTCALL);
												    		dialog.cancel();
								   						break;
								   					case 2: // View the delete contact info
							    						if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "itemLongHold: Delete Contact: " + contactId);

														infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
																infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
														infoTextChk.setText(spaContext.getString(R.string.deleteContactLockedTxt));
														// The lock checkbox is hidden in this delete
														// confirmation, so only the help text and the two
														// buttons show.
														infoTextChk.setVisibility(View.GONE);
														
														infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteContactHelp)));

														AlertDialog ad = new AlertDialog.Builder(spaContext)
																					.setTitle(spaContext.getString(R.string.deleteContactHelpHeader))
																					.setView(helpTextView)
																					.setPositiveButton(spaContext.getString(R.string.deleteContactYesBtn), 
																						   new DialogInterface.OnClickListener() 
																						   {
																						       public void onClick(DialogInterface dialog, int id) 
																						       {
							    	 															// The thread, its notifications and then the contact
							    	 															// row are deleted within one connection opened with
							    	 															// true, then closed before the UI is touched.
							    	 															SpaTextDBConn tmpConn = spaDB.open(true);
														        								spaDB.deleteTxtThread(contactId, true);
														    			    					spaDB.deleteNotification(contactId);
														        								spaDB.deletePhoneID(contactId);
							    	 															spaDB.close(tmpConn);
																	    			    		Toast toast = Toast.makeText(spaContext, 
																	    										getString(R.string.smsSetupDelContactMsgStart) 
																	    										+ " " + cntctName + " " 
																	    										+ getString(R.string.smsSetupDelContactMsgEnd), 
																	    										Toast.LENGTH_LONG);
																	    			    		toast.show();
							    	 															
																	    			    		// Marks the result OK for the caller, refreshes the
																	    			    		// list so the deleted row disappears, then restarts
																	    			    		// CallLogMonitor with a "reset_all" extra.
																	    			    		setResult(Activity.RESULT_OK);
							        															dialog.cancel();
							        															
							        															updateUI();

							        															if (SpaTextConsts.debugLevel > 8)   Log.i(TAG, "itemLongHold: resetting monitors");
							    	 															// reset call logs
																								Intent logMonitorStart = new Intent(spaContext, CallLogMonitor.class);
																								logMonitorStart.putExtra("reset_all", "");
																								spaContext.startService(logMonitorStart);
																						       }
																						   })
																					.setNegativeButton(spaContext.getString(R.string.deleteContactNoBtn), 
																						   new DialogInterface.OnClickListener() 
																						   {
																						       public void onClick(DialogInterface dialog, int id) 
																						       {
																						           dialog.cancel();
																						       }
																						   }).create();
																			ad.show();
																break;
								   					// Selecting any item closes the list dialog on its
								   					// own, so the cancel option needs no code.
								   					case 3: // cancel
								   						// do nothing
								   						break;
								   					case 4: // long hold help
									   					infoTextChk.setVisibility(View.GONE);
									   					// getText returns styled text; toString drops the
									   					// spans so Html.fromHtml parses the raw markup.
									   					infoText.setText(Html.fromHtml(getText(R.string.smsContactLongHoldHelpBody).toString()));

														new AlertDialog.Builder(spaContext)
																					.setTitle(R.string.smsContactLongHoldHelpHeader)
																					.setView(helpTextView)
																					.setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), 
																							new DialogInterface.OnClickListener() 
																							   {
																						    	 	@Override
																						         public void onClick(DialogInterface dialog, int which) 
																						        {
																						    			 dialog.cancel();
																						        }
																						   }).create().show();
								   						break;
								   				}
								   				
								   			}
										   }).create();
										ad.show();

    }

    /**
     * A six-option variant of the long-press menu: it drops the call option, adds fake messages
     * and a delete-all entry, and finishes the activity after a delete.
     */
    public void itemLongHoldNew (final SpaTextContact tmpContact) {
    	    	
    	if (editor == null)
    		editor = settings.edit();
		final String contactId = tmpContact.phoneID;
		final String contactName = tmpContact.name;
		String tmpName = PhoneNumberUtils.formatNumber(contactId);
		if (contactName != null && contactName.length() > 0) {
			tmpName = contactName + " / " + tmpName;
		}
		final String cntctName = tmpName;
		// Captured when the menu is built, so the fake-messages branch uses the contact's state at
		// that moment.
		boolean fakeEnabled =  tmpContact.isFake();

		final String[] longHoldOptions = {getString(R.string.smsContactLongHoldEdit), 
											getString(R.string.smsContactLongHoldDelete), 
											getString(R.string.smsContactLongHoldFakeMsgs), 
											getString(R.string.smsContactLongHoldDeleteAll), 
											getString(R.string.smsContactLongHoldCancel), 
											getString(R.string.smsContactLongHoldHelp)};

		AlertDialog ad = new AlertDialog.Builder(spaContext)
								.setTitle(R.string.smsContactLongHoldOptionsTitle)
								.setItems(longHoldOptions,
											new DialogInterface.OnClickListener() {
								   			public void onClick(DialogInterface dialog, int optionId) {
								   				final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
												TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
												final CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
												float scale = spaContext.getResources().getDisplayMetrics().density;
												infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
														infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
								   				switch (optionId) {
									   					case 0:
															// Edit SMS Setup screen
															Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
                	
															// add the user auth status is OK so it can be confirmed
															editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
															// add the phoneID the user clicked on to know which contact to edit
															editContactIntent.putExtra("pID", contactId);
															startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
												    		dialog.cancel();
								   						break;
								   					case 1: // View the delete contact info
							    						if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "itemLongHold: Delete Contact: " + contactId);

														infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
																infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
														// Unlike itemLongHold, the lock checkbox stays
														// visible here with the thread-lock text.
														infoTextChk.setText(spaContext.getString(R.string.deleteThreadLockedTxt));
														
														infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteThreadHelp)));

														AlertDialog ad = new AlertDialog.Builder(spaContext)
																					.setTitle(spaContext.getString(R.string.deleteThreadHelpHeader))
																					.setView(helpTextView)
																					.setPositiveButton(spaContext.getString(R.string.deleteThreadYesBtn), 
																						   new DialogInterface.OnClickListener() 
																						   {
																						       public void onClick(DialogInterface dialog, int id) 
																						       {
							    	 															SpaTextDBConn tmpConn = spaDB.open(true);
														        								spaDB.deleteTxtThread(contactId, true);
														    			    					spaDB.deleteNotification(contactId);
														        								spaDB.deletePhoneID(contactId);
							    	 															spaDB.close(tmpConn);
																	    			    		Toast toast = Toast.makeText(spaContext, 
																	    										getString(R.string.smsSetupDelContactMsgStart) 
																	    										+ " " + cntctName + " " 
																	    										+ getString(R.string.smsSetupDelContactMsgEnd), 
																	    										Toast.LENGTH_LONG);
																	    			    		toast.show();

																	    			    		setResult(Activity.RESULT_OK);
							        															// After the delete the activity is finished with
							        															// RESULT_OK; updateUI still runs on this instance
							        															// before it goes away.
							        															finish();
							        															updateUI();																	    			    		
																						       }
																						   })
																					.setNegativeButton(spaContext.getString(R.string.deleteThreadNoBtn), 
																						   new DialogInterface.OnClickListener() 
																						   {
																						       public void onClick(DialogInterface dialog, int id) 
																						       {
																						           dialog.cancel();
																						       }
																						   }).create();
																			ad.show();
																break;
								   					case 2: // fake messages
									   					// Contacts with fakes enabled open SpaTextListFake
									   					// with their phoneID. Otherwise a dialog that cannot
									   					// be cancelled by back offers to open
									   					// SpaTextSMSSetup for the same contact.
									   					if (fakeEnabled)
									   					{
									    		 			Intent txtConversationIntent = new Intent(spaContext, SpaTextListFake.class);
        												
															// add the user auth status is OK so it can be confirmed
															txtConversationIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
															// add the phoneID the user clicked on to know which conversation to load
															txtConversationIntent.putExtra("pID", contactId);
															startActivityForResult(txtConversationIntent, SpaTextConsts.FAKE_MESSAGES);
												    		dialog.cancel();
									   					} else {
															AlertDialog.Builder builder = new AlertDialog.Builder(spaContext);
															builder.setTitle(getString(R.string.smsContactLongHoldFakeSetupTitle))
																	.setMessage(getString(R.string.smsContactLongHoldFakeSetupBody))
																	.setCancelable(false)
																	.setPositiveButton(getString(R.string.smsContactLongHoldFakeSetupYes), new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
	    					
																			// Set up a new fake contact
																			Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
				                	
																			// add the user auth status is OK so it can be confirmed
																			editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
																			// add the phoneID the user clicked on to know which contact to edit
																			editContactIntent.putExtra("pID", contactId);
																			startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
																		}
																	})
																	.setNegativeButton(getString(R.string.smsContactLongHoldFakeSetupCancel), new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();
																		}
																	});

															AlertDialog alert = builder.create();
															alert.show();
									   					}
								   						break;
								   					// Delete-all and cancel take no action in this menu;
								   					// the list dialog simply closes.
								   					case 3: // delete all threads
			   											break;
								   					case 4: // cancel
			   											break;
			   										case 5: // long hold help
									   					infoTextChk.setVisibility(View.GONE);
									   					infoText.setText(Html.fromHtml(getText(R.string.smsContactLongHoldHelpBody).toString()));

														new AlertDialog.Builder(spaContext)
																					.setTitle(R.string.smsContactLongHoldHelpHeader)
																					.setView(helpTextView)
																					.setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), 
																							new DialogInterface.OnClickListener() 
																							   {
																						    	 	@Override
																						         public void onClick(DialogInterface dialog, int which) 
																						        {
																						    			 dialog.cancel();
																						        }
																						   }).create().show();
								   						break;
								   				}
								   				
								   			}
										   }).create();
										ad.show();

    }

    /**
     * Row views are recycled: a layout is inflated and given the black background only when
     * convertView is null; reused rows keep theirs.
     */
    private ArrayAdapter<SpaTextContact> getArrayAdapter(Context context, ArrayList<SpaTextContact> contactAA)
	{
        return new ArrayAdapter<SpaTextContact>(context, R.layout.smscontact, contactAA )
          {
        	  @Override
        	  public View getView(int position, View convertView, ViewGroup parent)
          		{

        		  View row;
        		  if (null == convertView) {
                      row = mInflater.inflate(R.layout.smscontact, parent, false);
	                  row.setBackgroundResource(R.color.instBlack);
                  } else row = convertView;
        				
        				
                  TextView contactName = (TextView) row.findViewById(R.id.contactItem);
                  TextView contactDescr = (TextView) row.findViewById(R.id.contactItemDescr);

					SpaTextContact contact = getItem(position);
                  
                  String cName = "";
                  String cDescr = "";
                  
					// An empty or missing name falls back to the formatted phone number.
					if (contact.name == null || contact.name.length() < 1)
						cName = PhoneNumberUtils.formatNumber(contact.phoneID);
					else
						cName = contact.name;
					
					// Builds an italic HTML block for blocked contacts. Example: call-blocked and
					// text-blocked with 2 missed calls gives "<i>start call-text (2) &amp;
					// sms-text <b>end</b></i>". It is prefixed with "<br>" when there are new
					// items, so it sits under the counts line.
					if (contact.isBlocked() | contact.isCallBlocked())
					{
						contactName.setText(cName);
						cDescr = "<i>" + spaContext.getText(R.string.sysContactListBlockedStartDescr);
						if (contact.isCallBlocked()) {
							cDescr += " " + spaContext.getText(R.string.callLogBlockedContactsDescr);
							if (contact.missedCallsCount > 0)
								cDescr += " (" + contact.missedCallsCount + ")";
						}
						if (contact.isCallBlocked() & contact.isBlocked())
							cDescr += " &amp;";
						
						if (contact.isBlocked())
							cDescr += " " + spaContext.getText(R.string.smsBlockedContactsDescr);
						cDescr += " <b>" + spaContext.getText(R.string.sysContactListBlockedEndDescr) + "</b></i>";
						if (contact.newMsgs())
							cDescr = "<br>" + cDescr;
					}

	      	    	// A contact with no messages shows the blocked block if any, otherwise the
	      	    	// new-contact label.
	      	    	if (contact.msgCount <= 0)
	      	    	{
						contactName.setText(cName);
	      	    		if (cDescr.length() > 0) {
	      	    			contactDescr.setText(Html.fromHtml(cDescr));
	      	    		} else {
	      	    			contactDescr.setText(spaContext.getText(R.string.smsNewContactLblTxt));
	      	    		}
	      	    	} else {
	      	    		// Joins the counts with " & " and picks singular or plural labels.
	      	    		// Example: 2 new texts and 1 missed call on an unblocked contact gives "2
	      	    		// <new msgs> & 1 <missed call>"; missed calls are left out here when calls
	      	    		// are blocked.
	      	    		if (contact.newMsgs())
	      	    		{
	      	    			String newMsgs = "";
	      	    			if (contact.newMsgCount > 0)
	      	    			{
		      	    				if (contact.newMsgCount > 1)
		      	    					newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsgs);
		      	    				else
		      	    					newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsg);
		      	    			
		      	    				if ((contact.missedCallsCount > 0) |
		      	    						(contact.sendErrCount > 0) |
		      	    						(contact.deliveryErrCount > 0))
		      	    					newMsgs += " & ";
	      	    			}
	      	    			
	      	    			if (contact.missedCallsCount > 0 && !contact.isCallBlocked())
	      	    			{
	      	    				newMsgs += contact.missedCallsCount;
	      	    				if (contact.missedCallsCount > 1) 
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgNewMissedCalls);
	      	    				else
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgNewMissedCall);
	      	    				
	      	    				if ((contact.sendErrCount > 0) |
      	    							(contact.deliveryErrCount > 0))
      	    					newMsgs += " & ";
	      	    			}
	      	    				
	      	    			if (contact.sendErrCount > 0)
	      	    			{
	      	    				newMsgs += contact.sendErrCount;
	      	    				if (contact.sendErrCount > 1)
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgSendErrorsMsg);
	      	    				else
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgSendErrorMsg);

	      	    				if (contact.deliveryErrCount > 0)
	      	    					newMsgs += " & ";
	      	    			}

	      	    			if (contact.deliveryErrCount > 0)
	      	    			{
	      	    				newMsgs += contact.deliveryErrCount;
	      	    				if (contact.deliveryErrCount > 1)
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgDeliveryErrorsMsg);
	      	    				else
	      	    					newMsgs += " " + spaContext.getText(R.string.sysMsgDeliveryErrorMsg);
	      	    			}
	      	    			
							contactName.setText(cName);
							// The counts are bold italic, followed by any blocked block built
							// above.
							contactDescr.setText(Html.fromHtml("<b><i>" + newMsgs + "</i></b>" + cDescr));
		      	    		
	      	    		} else {
							contactName.setText(cName);
	    	    			if (cDescr.length() > 0) {
		  	    				contactDescr.setText(Html.fromHtml(cDescr));
	    	    			} else {
	    	    				// A contact with history and nothing new shows the no-new-messages
	    	    				// label unless it is blocked.
	    	    				contactDescr.setText(getText(R.string.smsTextMsgNoNewMsgs));
	    	    			}
		  	    		}
	      	    	}

	      	    	return row;
          		}
	      };
	}

    /**
     * Closes the options menu first because this is launched from it, then records the help event.
     */
    public void helpDialog() {
    	closeOptionsMenu();

		googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactListHelp, 1);

        final View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);

		helpText.setText(Html.fromHtml(getText(R.string.contactsHelp).toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.contactsHelpHeader)
		.setView(helpTextView)
		.setNeutralButton(getString(R.string.helpDoneBtnTxt), 
							   new DialogInterface.OnClickListener() 
		   {
		    	 @Override
		         public void onClick(DialogInterface dialog, int which) 
		        {
		    		 dialog.cancel();
		        }
		   }).create();
		ad.show();
    }

    /**
     * Builds the dialog from the clicked view's context; "buy" opens subscriptionURL with
     * ACTION_VIEW.
     */
    public void spaSecretMsgDialog(View v){

		// Adding listeners
		AlertDialog ad = new AlertDialog.Builder(v.getContext())
		.setTitle(R.string.secretMsgUpgradeTitle)
		.setMessage(R.string.secretMsgUpgradeTxt)
		.setPositiveButton(R.string.secretMsgDialogBuy, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
					Uri mkt = Uri.parse(SpaTextConsts.subscriptionURL);
					Intent mktIntent = new Intent(Intent.ACTION_VIEW, mkt);
					startActivity(mktIntent);
				}})
		.setNegativeButton(R.string.secretMsgDialogCancel, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				}})
				.create();											
		ad.show();

    }

    /**
     * A view callback that forwards to setupContact.
     */
    public void spaSMSSetup(View v){
    	// Go ahead and add a new contact
     	setupContact();
   }

    public void selectContact(){
    	// The label order must match the switch: 0 contact list, 1 call logs, 2 new contact, 3
    	// cancel.
    	final String[] addContactOptions = {getString(R.string.smsContactAddContactList), getString(R.string.smsContactAddCallLogs), getString(R.string.smsContactAddNewContact), getString(R.string.smsContactAddContactCancel)};
    	
		AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.smsContactAddContactMenuTitle)
		.setItems(addContactOptions,
					new DialogInterface.OnClickListener() {
		   			public void onClick(DialogInterface dialog, int optionId) {
		   				Intent setupContactIntent;
		   				switch (optionId) {
		   					case 0:
								// Edit Contact screen
								setupContactIntent = new Intent(spaContext, SpaContactManager.class );

								// add the user auth status is OK so it can be confirmed
								setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
								startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
			    				break;

		   					case 1:
								// Edit call logs
		   						setupContactIntent = new Intent(spaContext, SpaContactLogManager.class );

								// add the user auth status is OK so it can be confirmed
								setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
								startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTLOGSELECT);
			    				break;

		    				case 2:
								// Edit SMS Setup screen
		    					setupContactIntent = new Intent(spaContext, SpaTextSMSSetup.class );
								startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSETUP);

			    				break;
		    				case 3:
		    					// Cancel
		    					dialog.cancel();
		    				break;

		    				default:
		    					break;
		   				}		   				
		   			}
				   }).create();
				ad.show();
    }
 
    /**
     * Starts SpaTextSMSSetup with no "pID", so no existing contact is named for editing.
     */
    public void setupContact(){
		Intent spaSMSSetupIntent = new Intent(this, SpaTextSMSSetup.class	);
		startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
    }
    
    /**
     * CONFIG results are not handled in onActivityResult; onResume refreshes the list on return.
     */
    public void configurationOptions()
    {
    	Intent configIntent = new Intent(this, SpaTextConfig.class);
    	startActivityForResult(configIntent, SpaTextConsts.CONFIG);
    }
    
    /**
     * Cancels notifications whose IDs are the five icon drawable resource IDs; updateUI calls it
     * on every refresh.
     */
    public void cancelNotification(Context context) 
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon); // Clear the icon
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon2); // Clear the icon
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon3); // Clear the icon
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon4); // Clear the icon
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon5); // Clear the icon
    }

	/*
	 * Organize the contacts of all the contacts list and order it to match
	 * the order present in the ordered list.
	 */
	private List<SpaTextContact> orderContacts(List<SpaTextContact> allContacts, String[] orderedContacts) {
		// Walks orderedContacts first, appending each contact whose phoneID matches, then appends
		// any contact not yet placed. Example: contacts [A, B, C], order ["C", "A"], maxContacts 5
		// gives [C, A, B]. Order entries with no matching contact are skipped, and a repeated
		// entry adds its contact again.
		List<SpaTextContact> tmpAllContacts = new ArrayList<SpaTextContact>();
		
		for (int i = 0; i < orderedContacts.length; i++) {
			if (SpaTextConsts.debugLevel > 9)   Log.i(TAG, "checking ordered contact phoneID: " + orderedContacts[i]);
			
			for (SpaTextContact tmpContact: allContacts) {
				if (SpaTextConsts.debugLevel > 9)   Log.i(TAG, "checking all contacts phoneID: " + orderedContacts[i]);
				
				if (tmpContact.phoneID.equals(orderedContacts[i]))
					tmpAllContacts.add(tmpContact);
			}
			// Setting i to the array length ends the outer loop once the result reaches
			// maxContacts.
			if (tmpAllContacts.size() == maxContacts)
				i = orderedContacts.length;
		}
		
		if (SpaTextConsts.debugLevel > 9)   Log.i(TAG, "ordered contacts done");
		
		// Add any contacts that weren't in the list
		Boolean found = false;
		for (SpaTextContact tmpContact: allContacts) {
			for (SpaTextContact tmpContact2: tmpAllContacts) {
				if (tmpContact.phoneID.equals(tmpContact2.phoneID))
					found = true;
			}
			// if not found add the contact at the end of the list
			if (!found)
				if (tmpAllContacts.size() <= maxContacts)
					tmpAllContacts.add(tmpContact);
			// Reset for each contact, so one match does not mark later contacts as found.
			found = false;
		}
		return tmpAllContacts;
		
	}
	
    private void updateUI() {
    	
    	if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "updateUI: updating UI");
	    // Query the Second Phone SMS DB for the list of contacts and their message counts
    	SpaTextDBConn tmpConn = spaDB.open(false);
    	
        // Retrieve the count of unread messages present in the DB
        unReadMsgCnt = spaDB.execAllUnreadMsgCount();

       	// usedContacts counts every contact in the DB, before ordering trims or reshuffles the
       	// list.
       	List<SpaTextContact> newList = spaDB.allContacts();
 		usedContacts = newList.size();
		// Order the contacts to match the user ordering
 		String[] contactOrder = spaDB.getContactOrder();
		// The stored order only decides the sequence; contacts absent from it still get appended
		// by orderContacts.
		newList = orderContacts(newList, contactOrder);

 		// The list is cleared in place because the adapter and the click handlers hold this same
 		// ArrayList.
 		contactsList.clear();
 		for (SpaTextContact tmpContact: newList) {
 			
 		       	// count the new messages, missed calls and errors for this user
 	        int[] newMsgs = spaDB.execNewMsgCount(tmpContact.phoneID);
 	        // execNewMsgCount returns four counts by index: 0 new texts, 1 missed calls, 2 send
 	        // errors, 3 delivery errors.
 	        tmpContact.newMsgCount = newMsgs[0];
 	        tmpContact.missedCallsCount = newMsgs[1];
 	        tmpContact.sendErrCount = newMsgs[2];
 	        tmpContact.deliveryErrCount = newMsgs[3];
 	 		tmpContact.msgCount = spaDB.execMsgCount(tmpContact.phoneID);
	        contactsList.add(tmpContact);
	        if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "updateUI: new txts: " + newMsgs[0] + " missed calls:" + newMsgs[1]);
 		}

        // A new adapter is built and set on every refresh, wrapping contactsList itself.
        contactsAA = getArrayAdapter(spaContext, contactsList);
        this.setListAdapter(contactsAA);
        
        // Clear the notification area
        cancelNotification(this);
        // Closed only after all per-contact counts have been read through it.
        spaDB.close(tmpConn);
        // Both read the freshly set usedContacts and contactsList, so they must follow the reload.
        setAddContactBtn();
        updateContactBanner();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only TEXTTHREAD and CONTACTCALL are handled; other returns rely on onResume's updateUI.
	    if (requestCode == SpaTextConsts.TEXTTHREAD) {
	        if (resultCode == Activity.RESULT_OK) {	        
	            // Update the UI to make sure the latest data is present
	        	updateUI();
	        }
	    }
   	if (requestCode == SpaTextConsts.CONTACTCALL) {
        if (resultCode == Activity.RESULT_OK) {	        
			// A call placed from the long-press menu that comes back with RESULT_OK closes this
			// screen.
			finish(); // close the activity after the call
        }
    } 
	    
	   super.onActivityResult(requestCode, resultCode, data);
	}

    public void updateContactBanner()
    {
    	bannerText.invalidate();
    	
		// The countdown banner applies only to free builds whose free limit is below 10. Example
		// with maxContacts 3: 1 contact shows "start 2 end", 2 contacts shows the one-more text,
		// and 3 shows the max-reached text with "(3)".
		if (SpaTextConsts.freeVersion && SpaTextConsts.freeVersionContacts < 10)
		{
		    if (contactsList.size() == 0)
		    {
				bannerText.setText(getString(R.string.smsContactListZeroContactsMsg));
		    } else if (contactsList.size() < maxContacts) { 
		    	if (maxContacts - contactsList.size() == 1)
		    		bannerText.setText(getString(R.string.smsContactListOneMoreContactMsg));
		    	else
		    		bannerText.setText(getString(R.string.smsContactListAddMoreContactsStartMsg) + " " + (maxContacts - contactsList.size()) + " " + getString(R.string.smsContactListAddMoreContactsEndMsg));
			} else {
					bannerText.setText(getString(R.string.smsContactListMaxContactsReachedMsg) + " (" + maxContacts + ")");
			}
		} else { // licensed version
			// Licensed builds and free builds with a large free limit show the plain count.
			bannerText.setText(getString(R.string.smsContactListUnlimitedCountMsg) + " (" + contactsList.size() + ")");
		}
   }
       
    public void setAddContactBtn()
    {
		// The click listener is set again on every refresh. INVISIBLE keeps the button's layout
		// space when it is hidden.
		if ( usedContacts >= 1 && SpaTextConsts.showUpgradeButton)   // only show the upgrade button if there is at least one contact
		{
			viewUpgrade.setOnClickListener(new Button.OnClickListener() {
				 public void onClick(View v) {
    	 				Intent upgradeIntent = new Intent(spaContext, SpaTextUpgrade.class);
    					startActivityForResult(upgradeIntent, SpaTextConsts.UPGRADE);
    	 			}}
    	     );
			viewUpgrade.setEnabled(true);
			viewUpgrade.setVisibility(Button.VISIBLE);
		} else {
			viewUpgrade.setEnabled(false);
			viewUpgrade.setVisibility(Button.INVISIBLE);
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Replays the lifecycle by hand: this class's onPause stops ads and the listener,
    	// super.onStop skips this class's setResult, onCreate rebuilds the views from savedState,
    	// and onResume restarts everything. titlebarSet keeps the second onCreate from requesting
    	// the window feature again.
    	if (SpaTextConsts.debugLevel > 2)   Log.i(TAG, "onConfigurationChanged: screen orientation changed");
    	onPause();
		if (SpaTextConsts.debugLevel > 2)   Log.i("SpaTextList.onConfigurationChanged", "onPause done... new onStop...");
		super.onStop();
		
    	this.onCreate(savedState);
		onResume();
    }  
    
    @Override
    public void onResume()
    {
	    super.onResume();
		// Refreshes the data first, then starts ads, then registers the listener, whose own unread
		// check may refresh again.
		updateUI();
  		startAds();
    	listenForMessages(true);
    }

    public void setupAdHandler(MMAdView adView)
	{
		if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "setupAdHandler: setting up..");
		
    	// The listener is created once; returnAdListener below is a new anonymous object on every
    	// call.
    	if (adListener == null)
			adListener = new MMAdListener(TAG);
        
		mmAdView.setListener(adListener);
		
    	returnAdListener = new MMAdHandler.ReturnAdListener() {
    		@Override
    		public void onGetNewAd() {
          		runOnUiThread(returnAd);
    			}
    		};
    		
		if (adHandler == null)
		{
			// A handler is built only when none exists; destroyAds sets it back to null.
			adHandler = new MMAdHandler(spaContext, TAG + " null", mmAdView, adListener, returnAdListener);
		} else { 
				// Anonymous listeners compare by identity, so the fresh returnAdListener always
				// replaces the stored one on an existing handler.
				if (!adHandler.getAdView().equals(adView))
					adHandler.setAdView(mmAdView);
				if (!adHandler.getAdListener().equals(adListener))
					adHandler.setAdListener(adListener);
				if (!adHandler.getReturnAdListener().equals(returnAdListener))
					adHandler.setReturnAdListener(returnAdListener);
			}
		adHandler.setDebug(SpaTextConsts.debugLevel);
    }
    
	public void startAds() {
		setupAdHandler(mmAdView);
		
		if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "startAds: starting..");
		adHandler.resumeAds();
        adHandler.checkAd = true;
        // A Thread can run only once, so a new one is made when none exists or the previous one
        // has ended; a still-running thread keeps serving the resumed handler.
        if (adHandlerThread == null || adHandlerThread.getState() == Thread.State.TERMINATED || !adHandlerThread.isAlive()) adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
    	// Only a thread in state NEW is started, so calling startAds again while the thread runs
    	// does not start it twice.
    	if (adHandlerThread.getState() == Thread.State.NEW) adHandlerThread.start();
	}

	public void stopAds() {
		if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "stopAds: stopping..");
		
		// Pauses the handler if there is one; the try block also absorbs the exception a null
		// handler raises on the next line.
		if (adHandler != null) adHandler.pauseAds();
		try {
 			synchronized (adHandler.isBeingDestroyed) {
				if (adHandler.isBeingDestroyed) adListener.needAd = false;
			}
		} catch (Exception e1) {}				
	}

	/**
	 * Marks the handler as being destroyed, clears needAd, detaches the ad view from its parent,
	 * then stops the ad timer and drops the handler. Each step has its own try block, so a null
	 * handler or parent skips only that step.
	 */
	public void destroyAds() {
		if (SpaTextConsts.debugLevel > 7)   Log.i(TAG, "destroyAds: destroying..");
		try {
			synchronized (adHandler.isBeingDestroyed) {
				adHandler.isBeingDestroyed = true;
			}
		} catch (Exception e) {}			

		try {
			synchronized (adHandler.isBeingDestroyed) {
				if (adHandler.isBeingDestroyed)  adListener.needAd = false;
			}
		} catch (Exception e2) {}				
		
		if (adHandler != null && adHandler.getAdView() != null) {
			try {
				ViewGroup tmpParent = (ViewGroup) adHandler.getAdView().getParent();
				tmpParent.removeView(adHandler.getAdView());
			} catch (Exception e) {}
		}

		if (adHandler != null) {
			try {
				synchronized (adHandler.isBeingDestroyed) {
					adHandler.isBeingDestroyed = true;
					adHandler.checkAd = false;
					adHandler.stopAdTimer();
					adHandler = null;
				}
			} catch (Exception e) {}
		}		
	}
	
	@Override
    public void onPause()
	{
    	// Ads stop before the DB listener is removed; onConfigurationChanged also calls this
    	// method directly.
    	stopAds();
    	listenForMessages(false);
    	super.onPause();
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
        // Every stop leaves RESULT_OK for whichever activity launched this one.
        setResult(Activity.RESULT_OK);
	}

    @Override
    public void onDestroy()
    {
        // Clearing the field means a recreated activity registers a new listener instead of
        // reusing this one.
        contactListListener  = null;
		try {
			if (googTrack != null)       {
				// Sends any remaining hits and ends the tracker session before the ad handler is
				// torn down.
				googTrack.dispatch();
				googTrack.stop();
			}
        } catch (Exception e) {}

		destroyAds();        
	    super.onDestroy();
    }
}
