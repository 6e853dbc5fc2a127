/*
 * Runs on the IntentService worker thread, one intent at a time, so its blocking sleep never
 * stalls the main thread. A recognition result only writes LAST_USER_ACTIVITY to the persistent
 * store and returns. Any other start is an answer request and needs AUTO_ANSWER_SERVICE_CALL to be
 * set. The flag is cleared first, then the configured delay passes, and only if the phone is still
 * ringing does the service set ON_AUTO_ANSWER_SERVICE and send a press and a release of the
 * headset hook button.
 */
package com.normera.handsfreeanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Started in two ways: by the activity-recognition PendingIntent of setupActivityUpdate, with a
 * result to store as LAST_USER_ACTIVITY; and by HandsFreeAnswerReceiver for a ringing call, which
 * it answers after the chosen delay.
 */
public class HandsFreeIntentService extends IntentService {

	public HandsFreeIntentService() {
		super("HandsFreeIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			HandsFreeApplication.putIntToPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY, result.getMostProbableActivity().getType());
			return;
		}

		if (!HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.AUTO_ANSWER_SERVICE_CALL, false)) {
			return;
		}
		// Cleared before the sleep, so a second start for the same ring finds the flag false and
		// returns at once.
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.AUTO_ANSWER_SERVICE_CALL, false);

		int mDelayPosition = HandsFreeApplication.getPreferenceValue(this, HandsFreeApplication.TIME_DELAY_PREF_KEY, HandsFreeApplication.TIME_DELAY_MODE, HandsFreeApplication.DEFAULT_TIME_DELAY_POSITION);
		// getPreferenceValue returns a position in the same string array, whose entries are
		// seconds; an entry of "2" sleeps 2 × 1000 = 2000 ms.
		SystemClock.sleep(1000 * Integer.parseInt(getResources().getStringArray(HandsFreeApplication.TIME_DELAY_MODE)[mDelayPosition]));

		// The caller may have hung up, or the call been answered by hand, during the delay.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
			return;
		}

		// The receiver's off-hook branch turns the speaker on for a call marked this way.
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_ANSWER_SERVICE, true);
		// Down and then up make one complete button press; sending them in this order is what
		// answers the call.
		answerRingingCall(KeyEvent.ACTION_DOWN);
		answerRingingCall(KeyEvent.ACTION_UP);
	}

	/**
	 * A press of a headset's hook button answers a ringing call.
	 */
	private void answerRingingCall(int aKeyAction) {
		Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(aKeyAction, KeyEvent.KEYCODE_HEADSETHOOK));
		// An ordered broadcast that only receivers holding CALL_PRIVILEGED can get.
		sendOrderedBroadcast(buttonIntent, "android.permission.CALL_PRIVILEGED");
	}
}
