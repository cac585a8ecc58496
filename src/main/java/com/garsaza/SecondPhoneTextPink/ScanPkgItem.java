/*
 * Holds the scan result for one installed package: display data plus two bit sets. pkgFlgs holds
 * status bits (SAFE to NEW_INSTALL) and pkgCats holds risk-category bits (CATEGORY_SMS to
 * CATEGORY_FILES). Each setter ORs its bit in for true and ANDs it out for false. Each matching
 * is-method tests that bit alone, so bits are independent and any mix can be set together.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ScanPkgItem
{
   String TAG = "PkgScanInfo";

   /**
    * Status bits are distinct powers of two so they combine in pkgFlgs.
    */
   public static int SAFE = 1;
   public static int UNKNOWN = 2;
   public static int UNSAFE = 4;
   public static int UNKNOWN_HIGH_RISK = 8;
   public static int USR_SAFE = 16;
   public static int USR_UNSAFE = 32;
   public static int NEW_INSTALL = 64;

   /**
    * Category bits reuse the same numbers as the status bits, which works only because they live
    * in the separate field pkgCats.
    */
   public static int CATEGORY_SMS = 1;
   public static int CATEGORY_PHONE = 2;
   public static int CATEGORY_LOC = 4;
   public static int CATEGORY_EMAIL = 8;
   public static int CATEGORY_CAMERA = 16;
   public static int CATEGORY_MIC = 32;
   public static int CATEGORY_FILES = 64;
   
   int pkgFlgs = 0;
   int versionCode = 0;  //in pkgPerms
   int pkgCats = 0;
   int recPriority = 0;
   
   public Drawable icon;
   public String appName = "";
   public String pkgName = "";
   public String versionName = "";
   public String permFound = "";
   public String reqPermFound = "";
   public String filtersFound = "";
   long installDt = 0;
   
   PackageInfo pkgPerms;

   public void print()
   {
      Log.i(TAG, appName + "\t" + pkgName + "\t" + versionName + "\t" + versionCode);
   }

   public void setCategoryFiles(boolean file_risk)
   {
	   // Example: pkgCats 65 (FILES plus SMS) with false gives 65 & ~64 = 1, leaving SMS set.
	   if (file_risk) 
		   pkgCats = pkgCats | CATEGORY_FILES;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_FILES));
   }
   public boolean isCategoryFiles()
   {
      // The mask isolates the one bit, so other categories do not affect the result.
      return ((pkgCats & CATEGORY_FILES) == CATEGORY_FILES);
   }
   public void setCategoryMic(boolean mic_risk)
   {
	   if (mic_risk) 
		   pkgCats = pkgCats | CATEGORY_MIC;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_MIC));
   }
   public boolean isCategoryMic()
   {
      return ((pkgCats & CATEGORY_MIC) == CATEGORY_MIC);
   }

   public void setCategoryCamera(boolean camera_risk)
   {
	   if (camera_risk) 
		   pkgCats = pkgCats | CATEGORY_CAMERA;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_CAMERA));
   }
   public boolean isCategoryCamera()
   {
      return ((pkgCats & CATEGORY_CAMERA) == CATEGORY_CAMERA);
   }
   
   public void setCategoryEmail(boolean email_risk)
   {
	   if (email_risk) 
		   pkgCats = pkgCats | CATEGORY_EMAIL;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_EMAIL));
   }
   public boolean isCategoryEmail()
   {
      return ((pkgCats & CATEGORY_EMAIL) == CATEGORY_EMAIL);
   }

   public void setCategoryLocation(boolean loc_risk)
   {
	   if (loc_risk) 
		   pkgCats = pkgCats | CATEGORY_LOC;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_LOC));
   }
   public boolean isCategoryLocation()
   {
      return ((pkgCats & CATEGORY_LOC) == CATEGORY_LOC);
   }

   public void setCategoryPhone(boolean phone_risk)
   {
	   if (phone_risk) 
		   pkgCats = pkgCats | CATEGORY_PHONE;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_PHONE));
   }
   public boolean isCategoryPhone()
   {
      return ((pkgCats & CATEGORY_PHONE) == CATEGORY_PHONE);
   }

   public void setCategorySMS(boolean sms_risk)
   {
	   if (sms_risk) 
		   pkgCats = pkgCats | CATEGORY_SMS;
	   else
		   pkgCats = (pkgCats & ~(CATEGORY_SMS));
   }
   public boolean isCategorySMS()
   {
      return ((pkgCats & CATEGORY_SMS) == CATEGORY_SMS);
   }

   public void setNewInstall(boolean new_install)
   {
	   // NEW_INSTALL is kept in pkgFlgs beside the safety bits.
	   if (new_install) 
		   pkgFlgs = pkgFlgs | NEW_INSTALL;
	   else
		   pkgFlgs = (pkgFlgs & ~(NEW_INSTALL));
   }
   public boolean isNewInstall()
   {
      return ((pkgFlgs & NEW_INSTALL) == NEW_INSTALL);
   }

   public void setSafe(boolean safe)
   {
      // Setting SAFE does not clear UNSAFE; both bits can be set at once.
      if (safe)
        pkgFlgs = pkgFlgs | SAFE;
      else
	    pkgFlgs = (pkgFlgs & ~(SAFE));
   }
   public boolean isSafe()
   {
      return ((pkgFlgs & SAFE) == SAFE);
   }

   public void setUserSafe(boolean usr_safe)
   {
      // USR_SAFE and USR_UNSAFE are set separately, so both can be true together.
      if (usr_safe)
        pkgFlgs = pkgFlgs | USR_SAFE;
      else
	    pkgFlgs = (pkgFlgs & ~(USR_SAFE));
   }
   public boolean isUserSafe()
   {
      return ((pkgFlgs & USR_SAFE) == USR_SAFE);
   }

   public void setUserUnsafe(boolean usr_unsafe)
   {
      if (usr_unsafe)
        pkgFlgs = pkgFlgs | USR_UNSAFE;
      else
	    pkgFlgs = (pkgFlgs & ~(USR_UNSAFE));
   }
   public boolean isUserUnsafe()
   {
      return ((pkgFlgs & USR_UNSAFE) == USR_UNSAFE);
   }

   public void setUnknown(boolean unknown)
   {
      if (unknown)
        pkgFlgs = pkgFlgs | UNKNOWN;
      else
	    pkgFlgs = (pkgFlgs & ~(UNKNOWN));
   }
   public boolean isUnknown()
   {
      return ((pkgFlgs & UNKNOWN) == UNKNOWN);
   }

   /**
    * The bit used here is UNKNOWN_HIGH_RISK, apart from UNKNOWN itself.
    */
   public void setHighRisk(boolean high_risk)
   {
      if (high_risk)
        pkgFlgs = pkgFlgs | UNKNOWN_HIGH_RISK;
      else
	    pkgFlgs = (pkgFlgs & ~(UNKNOWN_HIGH_RISK));
   }
   public boolean isHighRisk()
   {
      return ((pkgFlgs & UNKNOWN_HIGH_RISK) == UNKNOWN_HIGH_RISK);
   }

   public void setUnsafe(boolean unsafe)
   {
      if (unsafe)
        pkgFlgs = pkgFlgs | UNSAFE;
      else
	    pkgFlgs = (pkgFlgs & ~(UNSAFE));
   }
   public boolean isUnsafe()
   {
      return ((pkgFlgs & UNSAFE) == UNSAFE);
   }

}
