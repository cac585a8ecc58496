/*
 * Shared compile-time switches, limits, activity request codes and analytics event names.
 */
package com.garsaza.SecondPhoneTextPink;

/**
 * Build flags, limits, request codes and analytics names of the free ("Pink") build.
 */
public class SpaTextConsts
{
	/**
	 * Log calls check this against 5, 7 and 8, so 0 silences them all and 9 enables every one.
	 */
	public static int debugLevel = 0;

	public static boolean freeVersion = true;
	// nothing in this build verifies a licence
	public static boolean licenseVerified = false;
	public static boolean showUpgradeButton = true;
	public static boolean femaleApp = true;
	public static boolean maleApp = false;

	/**
	 * Contact limits for the free and licensed builds.
	 */
	public static int freeVersionContacts = 3;
	public static int licensedVerContacts = 50;

	public static final String AUTH_STATUS = "AUTH_STATUS";
	public static final String subscriptionURL = "http://www.vendor.example/default_subscription_products.html";

	// request codes
	public static final int TEXTTHREAD = 1;
	/**
	 * Request codes must stay distinct so results can tell which screen returned.
	 */
	public static final int CONTACTSETUP = 2;
	public static final int CONTACTSELECT = 3;
	public static final int CONTACTLOGSELECT = 4;
	public static final int CONTACTCALL = 5;
	public static final int CONFIG = 6;
	public static final int UPGRADE = 7;
	public static final int FAKE_MESSAGES = 8;

	// analytics names
	public static final String gat_Message = "Message";
	public static final String gat_Update = "Update";
	public static final String gat_Warning = "Warning";
	public static final String gat_MenuItem = "MenuItem";
	public static final String gat_Button = "Button";
	public static final String gat_Click = "Click";
	public static final String gatModeNormal = "ModeNormal";
	public static final String gatModeQuiet = "ModeQuiet";
	public static final String gatModeStealth = "ModeStealth";
	public static final String gatContactListHelp = "ContactListHelp";
}
