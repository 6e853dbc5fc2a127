/*
 * Decides, on each phone-state broadcast, whether an incoming call should be auto answered, and
 * turns the speaker on once an auto-answered call goes off hook. onReceive reads mode flags from
 * the persistent store kept by HandsFreeApplication and checks whether any answer condition holds.
 * It then applies the caller filter, using either the custom number list or the contacts starred
 * lookup, and starts HandsFreeIntentService when the call passes. An inner listener records
 * whether a call is already off hook, and that flag decides whether a second ringing call may be
 * answered.
 */
package com.normera.handsfreeanswer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.DetectedActivity;

import java.util.StringTokenizer;

public class HandsFreeAnswerReceiver extends BroadcastReceiver {
	public HandsFreeAnswerReceiver() {
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// A new listener is registered on every broadcast and drops itself when the phone goes
		// idle. It keeps PHONE_STATE in the persistent store current (true while a call is off
		// hook), and the second-call check below reads that flag.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		HandsFreePhoneStateListener phoneStateListener = new HandsFreePhoneStateListener(context);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String mIncomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		
		int mIncomingNumberIsStarred;
		// versionCheck also refreshes HandsFreeApplication.PaidVersion, which the filter branch
		// below reads, so this call has to come before it.
		boolean validLicense = HandsFreeApplication.versionCheck(context);
		boolean onAlwaysOn = HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
		// The defaults differ: ON_DRIVING counts as on when never stored, while the last activity
		// starts as UNKNOWN, so the driving branch stays off until an activity has been stored.
		boolean onDriving = HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_DRIVING, true);
		int lastUserActivity = HandsFreeApplication.getIntFromPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
		boolean onAutoBTDevice = HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);
		// Position in the activity mode array, compared with DRIVING, BIKING and DRIVING_BIKING
		// below; 0 (DRIVING) when never set.
		int mActivityMode = HandsFreeApplication.getPreferenceValue(context, R.string.preferenceAutoAnswerActivityKey, R.array.activityModeChoice, HandsFreeApplication.DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean onHeadSetStatus =  audioManager.isWiredHeadsetOn();
		boolean onHeadSetAutoAnswer = HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_HEADSET, false);
		
		// Only a ringing call is considered, and only when a mode applies: always on, the
		// Bluetooth flag, a wired headset with headset answering on, or a last detected activity
		// that matches the chosen activity mode (in vehicle also needs a valid license and the
		// driving flag). For example, mode DRIVING_BIKING with last activity ON_BICYCLE passes.
		if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING) && 
				(onAlwaysOn || onAutoBTDevice || 
						(onHeadSetAutoAnswer && onHeadSetStatus) ||
				((validLicense && onDriving && lastUserActivity == DetectedActivity.IN_VEHICLE && 
					(mActivityMode == HandsFreeApplication.DRIVING || mActivityMode == HandsFreeApplication.DRIVING_BIKING)) ||
				(lastUserActivity == DetectedActivity.ON_BICYCLE && 
					(mActivityMode == HandsFreeApplication.BIKING || mActivityMode == HandsFreeApplication.DRIVING_BIKING)))) ) {
			// Answers when the second-call preference is on, or when the listener has not recorded
			// a call off hook, so by default a call arriving during an active call is left alone.
			if (HandsFreeApplication.getPreferenceCheckBoxStatus(context.getString(R.string.preferenceAutoAnswerSecondCallkey), false) ||
				!HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.PHONE_STATE, false))  {	
				int mFilter = HandsFreeApplication.getPreferenceValue(context, R.string.preferenceAnswerFilterKey, R.array.answerFilterChoice, HandsFreeApplication.DEFAULT_ANSWER_FILTER_POSITION);
				boolean isAllowedByFilter = true;
				
				if (mFilter != HandsFreeApplication.ALL_CALLS) { //need to check caller id
					if (mFilter == HandsFreeApplication.PHONE_NUMBERS_LIST && HandsFreeApplication.PaidVersion) {
						isAllowedByFilter = isNumberAllowedAutoAnswered(context, mIncomingNumber);
					} else {
						// Without the paid version the number list filter falls back to contacts
						// only: mFilter 3 becomes mRequiredStarred 1.
						int mRequiredStarred = (mFilter == HandsFreeApplication.PHONE_NUMBERS_LIST ? HandsFreeApplication.CONTACTS_ONLY : mFilter);
						
						mIncomingNumberIsStarred = isStarred(context, mIncomingNumber);
					
						// isStarred gives -1 for an unknown number, else the contact's starred
						// value, so contacts only needs at least 0 and starred contacts needs at
						// least 1; an unstarred contact (0) passes the first and fails the second.
						if ((mRequiredStarred == HandsFreeApplication.CONTACTS_ONLY && mIncomingNumberIsStarred < 0) ||
							(mRequiredStarred == HandsFreeApplication.STARRED_CONTACTS && mIncomingNumberIsStarred < 1)) {
							isAllowedByFilter = false;
						}
					}
				}
			
				if (isAllowedByFilter == true) {
					// Written with a synchronous commit, so the flag is stored before the service
					// is started.
					HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.AUTO_ANSWER_SERVICE_CALL, true);

					Intent startServiceIntent = new Intent(context, HandsFreeIntentService.class);
					context.startService(startServiceIntent);
				}
			}
		} else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) { //call answered: turn on speaker if auto answered
			if (HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_ANSWER_ACTIVITY, false)) {
				context.sendBroadcast(new Intent("exitAutoAnswerEnabler")); //close dialog
				// With a wired headset plugged in, the audio is left on the headset.
				if (!onHeadSetStatus) {
					enableSpeakerPhone(context, audioManager);
				}
			} else if (HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_ANSWER_SERVICE, false)) {
				// Cleared before switching the speaker, so this branch turns the speaker on only
				// for the first off-hook after the flag was set.
				HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_ANSWER_SERVICE, false);
				if (!onHeadSetStatus) {
					enableSpeakerPhone(context, audioManager);
				}
			}
		}

	}
	
	/**
	 * The list holds numbers separated by ';'. Entries are trimmed and empty ones are skipped. An
	 * entry matches if it equals the incoming number, or if it is at least 6 characters long and
	 * appears inside it. For example, "5551234" matches "+15551234", while "911" matches only
	 * "911". A missing incoming number (a withheld caller id) matches nothing.
	 */
	private boolean isNumberAllowedAutoAnswered(Context context, String aIncomingNumber) {
		boolean mReturnStatus = false;
		// With nothing stored, the list comes from the defaultAutoAnswerNumbers string resource.
		String mCustomNumbers = HandsFreeApplication.getStringFromPersistentStore(context.getString(HandsFreeApplication.CUSTOM_NUMBERS_LIST_KEY), context.getString(R.string.defaultAutoAnswerNumbers));
		String mOneCustomNumber;
		StringTokenizer numbers;

		if (aIncomingNumber != null && mCustomNumbers != null && mCustomNumbers.length() > 0) {
			numbers = new StringTokenizer(mCustomNumbers, ";");
		
			while (numbers.hasMoreElements()) {
				mOneCustomNumber = numbers.nextElement().toString().trim();
				
				if (mOneCustomNumber != null && mOneCustomNumber.length() > 0) {
					if (aIncomingNumber.equals(mOneCustomNumber)) {
						mReturnStatus = true;
						break;
					} 
					
					if (mOneCustomNumber.length() >= 6) {
						if (aIncomingNumber.contains(mOneCustomNumber)) { //partial match for entries of at least 6 digits
							mReturnStatus = true;
							break;
						}
					}
				}
			}
		}
		
		return mReturnStatus;
	}
		
	/**
	 * Does nothing when the speaker preference is off; that preference defaults to on. The
	 * half-second sleep runs on the thread calling onReceive, so that thread is held for 500 ms
	 * before the audio mode changes.
	 */
	private void enableSpeakerPhone(Context aContext, AudioManager aAudioManager) {
		if (HandsFreeApplication.getPreferenceCheckBoxStatus(aContext.getString(R.string.preference_Speaker_key), true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The mode is set to in-call before audio is routed to the speaker.
			aAudioManager.setMode(AudioManager.MODE_IN_CALL);
			aAudioManager.setSpeakerphoneOn(true);
		}	
	}
	
	/**
	 * Looks the number up through the PhoneLookup filter URI and returns -1 when the query gives
	 * no cursor or no row. Otherwise it returns the STARRED column of the first matching contact,
	 * 1 for starred and 0 for not.
	 */
	private int isStarred(Context aContext, String aNumber) {
		Cursor queryCursor = null;
		ContentResolver queryResolver;
		int returnValue = -1;
		final String[] queryFilter = {ContactsContract.PhoneLookup.STARRED};					
			
		queryResolver = aContext.getContentResolver();
		queryCursor = queryResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, aNumber), queryFilter, null, null, null);
		
		if (queryCursor != null) {
			if (queryCursor.moveToFirst()) { //the number is a contact; the starred value is the only column
				returnValue = queryCursor.getInt(0);
			}
			
			queryCursor.close();
		}
		
		return returnValue;
	}
	
	/**
	 * One listener is made per broadcast. Each writes PHONE_STATE true on off-hook and false on
	 * idle, and stops listening at idle so listeners don't pile up across calls; ringing leaves
	 * the flag as it is.
	 */
	public class HandsFreePhoneStateListener extends PhoneStateListener {
		Context context;

        public HandsFreePhoneStateListener(Context context){
            this.context = context;
        }
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
        	super.onCallStateChanged(state, incomingNumber);
                   
            switch(state){
            	case TelephonyManager.CALL_STATE_IDLE :
            		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.PHONE_STATE, false);
            		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
                    break;
                    
                case TelephonyManager.CALL_STATE_OFFHOOK :
                	HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.PHONE_STATE, true);
                	break;
					
				default:
					break;
				}  
            }
    }
};
