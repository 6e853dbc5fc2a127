/*
 * Application object holding the app's single SharedPreferences, used both for user settings and
 * as a persistent store for runtime flags shared with the receiver and the service. onCreate loads
 * the default preferences into the static preference field, and every static helper reads or
 * writes through it, so none of them may be called before onCreate has run. Besides typed get and
 * put helpers, it maps list preferences to array positions and runs the trial and paid check. It
 * also tracks the installed version and a launch counter for the donate dialog, starts and stops
 * activity recognition updates sent to HandsFreeIntentService, and shows or clears the always-on
 * notification.
 */
package com.normera.handsfreeanswer;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import java.util.Calendar;

public class HandsFreeApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Shared by all static helpers; null until onCreate.
	 */
	public static SharedPreferences preference;
	
	/**
	 * Milliseconds between the activity recognition updates requested in setupActivityUpdate.
	 */
	public static final long ACTIVITY_MONITOR_INTERVAL = 20000; //20 seconds
		
	/**
	 * Keys of runtime flags kept in the same store as the user settings, so they must not collide
	 * with preference keys.
	 */
	public static final String AUTO_ANSWER_SERVICE_CALL = "AutoAnswerServiceCall";
	public static final String ALWAYS_ON = "AlwaysOn";
	public static final String PHONE_STATE = "PhoneState";
	public static final String ON_AUTO_ANSWER_SERVICE = "OnAutoAnswerService";
	public static final String ON_AUTO_ANSWER_ACTIVITY = "OnAutoAnswerActivity";
	public static final String ON_DRIVING = "OnDriving";
	public static final String LAST_USER_ACTIVITY = "LastUserActivity";
	
	
	public static final int DEFAULT_TIME_DELAY_POSITION = 0;
	public static final int TIME_DELAY_PREF_KEY = R.string.preferenceTimeDelayKey;
	public static final int TIME_DELAY_MODE = R.array.timeDelayChoice;
	public static final int DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION = 0;
	public static final int AUTO_ANSWER_ACTIVITY_PREF_KEY = R.string.preferenceAutoAnswerActivityKey;
	public static final int AUTO_ANSWER_ACTIVITY_MODE = R.array.activityModeChoice;
	/**
	 * Positions in the activity mode array, as returned by getPreferenceValue; the receiver
	 * compares the chosen position with these.
	 */
	public static final int DRIVING = 0;
	public static final int BIKING = 1;
	public static final int DRIVING_BIKING = 2;
	
	public static final String NUMBER_OF_LAUNCH = "NumberOfLaunch";
	static final String LICENSE_PACKAGE_NAME = "com.normera.handsfreeanswerlicense";
	static final String APP_URI = "market://details?id=com.normera.handsfreeanswer";
	static final String LICENSE_URI = "market://details?id=com.normera.handsfreeanswerlicense";
		
	public static final String VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW = "VehicleTrialDialogDoNotShow";
	public static final String DONATE_APP_DIALOG_DO_NOT_SHOW = "DonateAppDialogDoNotShow";
	public static final String HELP_SCREEN_TOUR = "HelpScreenTour";
	public static final String DEBUG_MODE = "DebugMode";
		
	public static final int DEFAULT_BT_DEVICE_POSITION = 0;
	public static final int ANSWER_FILTER_PREF_KEY = R.string.preferenceAnswerFilterKey;
	public static final int ANSWER_FILTER_MODE = R.array.answerFilterChoice;
	/**
	 * Positions in the answer filter array; a never-set filter behaves as CONTACTS_ONLY.
	 */
	public static final int DEFAULT_ANSWER_FILTER_POSITION = 1;  //Contacts only;
	public static final int ALL_CALLS = 0;
	public static final int CONTACTS_ONLY = 1;
	public static final int STARRED_CONTACTS = 2;
	public static final int PHONE_NUMBERS_LIST = 3;
	public static final int CUSTOM_NUMBERS_LIST_KEY = R.string.preferenceCustomNumbersListKey;
	public static final String AUTO_ANSWER_BT_DEVICE = "AutoAnswerBTDevice";
	public static final String ON_HEADSET = "OnHeadSet";
	public static final String ON_AUTO_BT_DEVICE = "OnAutoBTDevice";
	
	public static final String BT_TRIAL_DIALOG_DO_NOT_SHOW = "BTTrialDialogDoNotShow";
	public static final String BT_DEVICE = "BT_Device_";
	public static final int AUTO_ANSWER_BT_DEVICE_KEY = R.string.BTDeviceChoiceKey;
	public static final String BT_SETTING_DIALOG_DO_NOT_SHOW = "BTSettingDialogDoNotShow";
	public static final String NUMBER_OF_BT_DEVICES = "No_BT_Devices";
	static final String NO_BT_DEVICE = "None";
	
	/**
	 * 1000*60*60*24 is 86,400,000 ms, computed in int but within its range; a week is 604,800,000
	 * ms and eight minutes 480,000 ms.
	 */
	static final long MILLISECONDS_4_DAY = 1000 * 60 * 60 * 24;
	static final long MILLISECONDS_4_WEEK = MILLISECONDS_4_DAY * 7;
	static final long MILLISECONDS_4_8MIN = 1000 * 60 * 8;
	
	/**
	 * Refreshed on each versionCheck call, so it holds the result of the latest check.
	 */
	static boolean PaidVersion; //set it static so we don't have to check it repeatedly in each use.
	/**
	 * versionCheck adds these hours to the stored install time.
	 */
	static final int TRIAL_HOURS = 720; //30-days * 24-hr
	public static String INSTALL_DATE = "InstallDate";
	public static String VERSION_NAME = "VersionName";
	public static String VERSION_CODE = "VersionCode";
	
	static final int GRAY_87 = Color.rgb(222,222,222);

	@Override 
	public void onCreate() {
        super.onCreate();  
        
        // Has to run before any receiver or service uses the static helpers.
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        preference.registerOnSharedPreferenceChangeListener(this);
    }
	
	/**
	 * Turns a list preference stored as a string into its position in the string array resource. A
	 * key never set gives aDefaultMode, and a stored string matching no entry gives 0. For entries
	 * {"x","y","z"} and a stored "z", the loop breaks at i = 2 and the method returns 2.
	 */
	public static int getPreferenceValue(Context aContext, int aPreferenceName, int aPrefModeValues, int aDefaultMode) {
		int mPrefMode = 0;
		int i;
		String[] mModeValues = aContext.getResources().getStringArray(aPrefModeValues);
		int mModeValuesSize = mModeValues.length;
		String mDefaultModeString;
		
		if (aDefaultMode < mModeValuesSize - 1) {
			mDefaultModeString = mModeValues[aDefaultMode];
		} else {
			mDefaultModeString = "";
		}
		
		String mKey = aContext.getResources().getString(aPreferenceName);
		
		if (preference.contains(mKey)) { //preferece value has been set		
			String pref = preference.getString(mKey, mDefaultModeString);

			for (i = 0; i < mModeValuesSize; i++) {
				if (pref.equals(mModeValues[i])) {
					mPrefMode = i;
					break;
				}
			}
			// After a break i is below the size, so this fires only when the loop ran through
			// every entry without a match.
			if (i == mModeValuesSize) { //no match found
				mPrefMode = 0;
			} 
		} else { //preference is in initialState
			mPrefMode = aDefaultMode;
		}
		
		return mPrefMode;
	}
	
	/**
	 * Same lookup as the overload above, with the entries passed in directly instead of read from
	 * a resource.
	 */
	public static int getPreferenceValue(Context aContext, int aPreferenceName, String[] aPrefModeValues, int aDefaultMode) {
		int mPrefMode = 0;
		int i;
		String[] mModeValues = aPrefModeValues;
		int mModeValuesSize = mModeValues.length;
		String mDefaultModeString;
		
		if (aDefaultMode < mModeValuesSize - 1) {
			mDefaultModeString = mModeValues[aDefaultMode];
		} else {
			mDefaultModeString = "";
		}
		
		String mKey = aContext.getResources().getString(aPreferenceName);
		
		if (preference.contains(mKey)) { //preferece value has been set		
			String pref = preference.getString(mKey, mDefaultModeString);

			for (i = 0; i < mModeValuesSize; i++) {
				if (pref.equals(mModeValues[i])) {
					mPrefMode = i;
					break;
				}
			}
			if (i == mModeValuesSize) { //no match found
				mPrefMode = 0;
			} 
		} else { //preference is in initialState
			mPrefMode = aDefaultMode;
		}
		
		return mPrefMode;
	}
	
	public static boolean getPreferenceCheckBoxStatus(String aKey, boolean defaultValue) {
		return preference.getBoolean(aKey, defaultValue);
	}
	
	/**
	 * Each put commits synchronously, so the value is written and visible to the next read before
	 * the call returns.
	 */
	public static void putIntToPersistentStore(String aKey, int aValue) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(aKey, aValue);
        editor.commit();
	}
	
	public static int getIntFromPersistentStore(String aKey, int aDefault) {
		return preference.getInt(aKey, aDefault);
	}
		
	public static void putLongToPersistentStore(String aKey, long aValue) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putLong(aKey, aValue);
        editor.commit();
	}
	
	public static long getLongFromPersistentStore(String aKey, long aDefault) {
		return preference.getLong(aKey, aDefault);
	}
	
	public static void putBooleanToPersistentStore(String aKey, boolean aValue) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(aKey, aValue);
        editor.commit();
	}
	
	public static boolean getBooleanFromPersistentStore(String aKey, boolean aDefault) {
		return preference.getBoolean(aKey, aDefault);
	}
	
	public static String getStringFromPersistentStore(String aKey, String aDefault) {
		return preference.getString(aKey, aDefault);
	}
	
	public static void putStringToPersistentStore(String aKey, String aNewValue) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(aKey, aNewValue);
        editor.commit();
	}
	
	/**
	 * Registered in onCreate but empty, so preference changes trigger no action here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	
	/**
	 * Returns true on the first run and for the paid version; otherwise it returns true only until
	 * TRIAL_HOURS after the stored install time. PaidVersion is set when the license package is
	 * signed with the same certificate as this app.
	 */
	public static boolean versionCheck(Context aContext) {
		boolean mReturnValue = true;
		
		PaidVersion = false;
		PackageManager mPackageManager = aContext.getPackageManager();
				
		if (mPackageManager.checkSignatures(aContext.getPackageName(), LICENSE_PACKAGE_NAME) ==	PackageManager.SIGNATURE_MATCH) {
			PaidVersion = true;
		} else {
			PaidVersion = false;
		}
		
		Calendar mNowTime = Calendar.getInstance();;
		// A stored install time of 0 marks the first run.
		long mInstallDateInMill = preference.getLong(INSTALL_DATE, 0);

		if (mInstallDateInMill == 0) { //first time to install
			String mVersionName = preference.getString(VERSION_NAME, ""); 
			int mVersionCode = preference.getInt(VERSION_CODE, 0); 

			SharedPreferences.Editor editor = preference.edit();
			// The first run stores the current time together with the installed version code and
			// name in one commit, so launchedNewlyUpdatedVersion later finds the version
			// unchanged. If the package lookup fails, the stored values (or 0 and "") are written
			// back.
			editor.putLong(INSTALL_DATE, mNowTime.getTimeInMillis());
			
			//get version code and version number
	        
	        try {
	        	mVersionCode = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

	        editor.putInt(VERSION_CODE, mVersionCode);
	        	        
	        try {
	        	mVersionName = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

	        editor.putString(VERSION_NAME, mVersionName);
	        
			editor.commit();
		} else {
			if (!PaidVersion) { // check for trial time  
				// Cloned so the install calendar can be moved without changing the current time.
				// Example: for an install at noon on day 0, the trial ends at noon on day 30, 720
				// hours later, and from then on the result is false.
				Calendar mInstallTimeCalendar = (Calendar) mNowTime.clone();
				mInstallTimeCalendar.setTimeInMillis(mInstallDateInMill);
								
				mInstallTimeCalendar.add(Calendar.HOUR, TRIAL_HOURS);
		
				if (mNowTime.after(mInstallTimeCalendar)) {
					mReturnValue = false; //trialOver;
				} else {
					mReturnValue = true;
				}
			} else {
				mReturnValue = true;
			}
		}	
		
		return mReturnValue;
	}
	
	/**
	 * Compares the stored version code with the installed one; on a difference it stores the new
	 * code and name and returns true once, so the next call returns false. On a fresh install it
	 * returns false if versionCheck has already stored the current code, and true otherwise, since
	 * the stored code defaults to 0. A failed package lookup returns false and stores nothing.
	 */
	public static boolean launchedNewlyUpdatedVersion(Context aContext) { //check whether it's the newly installed version
		boolean mNewlyUpdatedReturnValue = false;
		String mVersionName = preference.getString(VERSION_NAME, ""); 
		int mVersionCode = preference.getInt(VERSION_CODE, 0); 
		SharedPreferences.Editor editor;
		
		//get version code and version number
        
        try {
        	int mCurrentVersionCode = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
        	String mCurrentVersionName = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
        	
        	if (mVersionCode != mCurrentVersionCode) { //new version install
        		mNewlyUpdatedReturnValue = true;
        		editor = preference.edit();
        		
        		editor.putInt(VERSION_CODE, mCurrentVersionCode);
        		editor.putString(VERSION_NAME, mCurrentVersionName);
        		editor.commit();
        	}
        	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return mNewlyUpdatedReturnValue;
	}
	
	public static boolean dueForDonateThisAppDialog() {
		boolean mDonateThisApp = false;
		// A missing counter reads as 3, so the first call returns true and stores 1. The next two
		// calls store 2 and 3 and return false, and the fourth returns true again, giving true on
		// calls 1, 4, 7 and so on.
		int mNumberOfLaunch = getIntFromPersistentStore(HandsFreeApplication.NUMBER_OF_LAUNCH, 3); //due every 3rd launch, starting with the first
		
		if (mNumberOfLaunch == 3) { //set it to 1;
			putIntToPersistentStore(HandsFreeApplication.NUMBER_OF_LAUNCH, 1);
			mDonateThisApp = true;
		} else {
			mNumberOfLaunch++;
			putIntToPersistentStore(HandsFreeApplication.NUMBER_OF_LAUNCH, mNumberOfLaunch);
		}
		
		return mDonateThisApp;
	}
	
	public static String getVersionName() {
		return preference.getString(VERSION_NAME, ""); 
	}
	
	/**
	 * Stops the activity updates sent to HandsFreeIntentService, then resets the stored activity
	 * to UNKNOWN and ON_DRIVING to false, which turns off the receiver's activity-based answering
	 * until a new activity is stored.
	 */
	public static void removeActivityUpdate(Context aContext, ActivityRecognitionClient aActivityRecognitionClient) {
		Intent callbackIntent = new Intent(aContext, HandsFreeIntentService.class);
		// The PendingIntent matches on request code 0 and the same service intent, so it refers to
		// the one created in setupActivityUpdate.
		PendingIntent pendingIntent = PendingIntent.getService(aContext, 0, callbackIntent, PendingIntent.FLAG_CANCEL_CURRENT); //cancel the old pending intent

		aActivityRecognitionClient.removeActivityUpdates(pendingIntent);
		
		HandsFreeApplication.putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, false);
	}
	
	/**
	 * Requests activity updates every ACTIVITY_MONITOR_INTERVAL to HandsFreeIntentService, starts
	 * the stored activity at UNKNOWN and sets ON_DRIVING to true.
	 */
	public static void setupActivityUpdate(Context aContext, ActivityRecognitionClient aActivityRecognitionClient) {
		Intent callbackIntent = new Intent(aContext, HandsFreeIntentService.class);
		PendingIntent pendingIntent = PendingIntent.getService(aContext, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT); //update pending intent

		aActivityRecognitionClient.requestActivityUpdates(ACTIVITY_MONITOR_INTERVAL, pendingIntent);
		
		HandsFreeApplication.putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, true);
	}
	
	/**
	 * Fixed at 0 and never changed, so each genNotification replaces the previous notification
	 * instead of adding another.
	 */
	private static int notificationID = 0;

    /**
     * Builds the always-on notification; tapping it opens MainActivity on top of its parent stack,
     * so Back leads to the declared parent.
     */
    public static void genNotification(Context aContext) {
    	Intent intent = new Intent(aContext, MainActivity.class);
            
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(aContext);

    	stackBuilder.addParentStack(MainActivity.class); // Adds the back stack
    	stackBuilder.addNextIntent(intent); // Adds the Intent to the top of the stack
    	PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    			  
    	//then build notification
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext);
    	builder.setSmallIcon(R.drawable.handsfreeicon)
    		.setContentTitle(aContext.getString(R.string.app_name))
                .setContentText(aContext.getString(R.string.alwaysOn))
                .setContentIntent(notificationPendingIntent)
        ;
            
    	NotificationManager mNotificationManager =
            (NotificationManager)aContext.getSystemService(NOTIFICATION_SERVICE);
    	
    	// notificationID allows you to update the notification later on.
    	mNotificationManager.notify(notificationID, builder.build());
    }
    
    /**
     * Clears every notification this app has posted, not only the one with notificationID.
     */
    public static void cancelNotification(Context aContext) {
    	NotificationManager mNotificationManager =
                (NotificationManager)aContext.getSystemService(NOTIFICATION_SERVICE);
    	
    	mNotificationManager.cancelAll();
    }
}
