/*
 * Drives HandsFreeAnswerReceiver with real phone-state broadcasts under Robolectric and judges
 * each decision by whether a HandsFreeIntentService start followed. Each test writes the mode
 * flags, the answer filter and the number settings straight into the persistent store before it
 * broadcasts. The Contacts provider lets the filters see chosen numbers as starred or unstarred.
 * Some tests then run the service by hand to check the delay, the hook-button broadcast, and the
 * speaker on the off-hook state that follows.
 */
package com.normera.handsfreeanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandsFreeAnswerReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();
	final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	/** The phone's contacts: number to starred (0 or 1). */
	public static class Contacts extends ContentProvider {
		/**
		 * Keyed by the last path segment of the queried Uri, so a lookup on a number Uri finds a
		 * number stored here. A number that is absent gives an empty cursor, which the filters see
		 * as not a contact.
		 */
		final Map<String, Integer> starred = new HashMap<String, Integer>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Rows carry only the starred flag, which fits a projection of one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (starred.containsKey(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] {starred.get(uri.getLastPathSegment())});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The phone's broadcast of a call state; returns the service start that it led to, or null. */
	Intent phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// The broadcast is queued on the main looper; idling it runs the receiver before the
		// started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes what it returns, so each call sees only the starts since
		// the previous call.
		return shadowOf(app).getNextStartedService();
	}

	boolean answers(String number) {
		// A ringing broadcast that leads to a service start is how the receiver shows its decision
		// to answer.
		return phoneState(TelephonyManager.EXTRA_STATE_RINGING, number) != null;
	}

	static void runService(Intent start) {
		// Calls onHandleIntent on the test thread, so SystemClock.sleep moves Robolectric's clock
		// forward rather than waiting in real time.
		Robolectric.buildIntentService(HandsFreeIntentService.class, start).create().get().onHandleIntent(start);
	}

	void setting(int key, String value) {
		// Keys come from string resources, the same keys that the settings screen writes.
		HandsFreeApplication.putStringToPersistentStore(app.getString(key), value);
	}

	static void store(String key, boolean value) {
		HandsFreeApplication.putBooleanToPersistentStore(key, value);
	}

	@Test
	public void aRingingCallWithAlwaysOnIsAnsweredAndTheSpeakerTurnedOn() {
		store(HandsFreeApplication.ALWAYS_ON, true);
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		// The shadow call state must also be ringing, or the service returns after its delay
		// without pressing anything.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551000");
		Intent start = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551000");

		long ringing = SystemClock.uptimeMillis();
		runService(start);
		// Elapsed time on Robolectric's clock; the stored defaults give a delay of at least 2000
		// ms.
		assertTrue(SystemClock.uptimeMillis() - ringing >= 2000);
		// The last broadcast is the second of the service's two hook-button sends.
		Intent press = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, press.getAction());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) press.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
		// Reading with a default of true proves the flag was written false, not merely left
		// absent.
		assertFalse(HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.AUTO_ANSWER_SERVICE_CALL, true));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// After an auto answer, the off-hook broadcast turns the speaker on, sets in-call mode,
		// clears ON_AUTO_ANSWER_SERVICE and sets PHONE_STATE.
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertFalse(HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_ANSWER_SERVICE, true));
		assertTrue(HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.PHONE_STATE, false));
	}

	@Test
	public void aDetectedVehicleLetsTheNextCallThroughWhileDriving() throws Exception {
		// One hour into the trial and past the first run, so launch registers recognition without
		// a help tour or a donate dialog.
		MainActivityTest.installedHoursAgo(1, false);
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		MainActivityTest.launch();
		// No activity has been detected yet, so driving mode has nothing to answer on.
		assertFalse(answers("5551000"));

		ActivityRecognitionClient.detected(app, new DetectedActivity(DetectedActivity.IN_VEHICLE));
		// The detection leads to a service start that carries the result; running it stores the
		// vehicle as LAST_USER_ACTIVITY.
		runService(shadowOf(app).getNextStartedService());
		assertTrue(answers("5551000"));
	}

	@Test
	public void aCallIsLeftAloneWhenItWasNotAutoAnsweredOrTheCallerHungUp() {
		store(HandsFreeApplication.ALWAYS_ON, true);
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		Intent start = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551000");
		// No shadow call state is set, so after the delay the service finds the phone not ringing
		// and presses nothing; the off-hook broadcast that follows then leaves the speaker off.
		runService(start);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertFalse(audio.isSpeakerphoneOn());
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse(Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()));
		}
	}

	@Test
	public void theBluetoothAndHeadsetTriggers() {
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		// With driving off and no other mode on, the filter alone answers nothing.
		store(HandsFreeApplication.ON_DRIVING, false);
		assertFalse(answers("5551000"));
		store(HandsFreeApplication.ON_AUTO_BT_DEVICE, true);
		assertTrue(answers("5551000"));
		store(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);

		store(HandsFreeApplication.ON_HEADSET, true);
		// Headset mode answers only while a wired headset is plugged in.
		assertFalse(answers("5551000"));
		audio.setWiredHeadsetOn(true);
		assertTrue(answers("5551000"));
		store(HandsFreeApplication.ON_HEADSET, false);
		assertFalse(answers("5551000"));
	}

	@Test
	public void theActivityTriggersFollowTheModeAndTheDrivingTrial() {
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		HandsFreeApplication.putIntToPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY, DetectedActivity.ON_BICYCLE);
		// A bicycle is ignored until the activity setting includes biking.
		assertFalse(answers("5551000"));
		setting(R.string.preferenceAutoAnswerActivityKey, "Biking");
		assertTrue(answers("5551000"));

		HandsFreeApplication.putIntToPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
		// The biking-only setting ignores a vehicle.
		assertFalse(answers("5551000"));
		setting(R.string.preferenceAutoAnswerActivityKey, "Driving and biking");
		assertTrue(answers("5551000"));
		// Activity answering also needs ON_DRIVING stored true.
		store(HandsFreeApplication.ON_DRIVING, false);
		assertFalse(answers("5551000"));

		store(HandsFreeApplication.ON_DRIVING, true);
		// Past TRIAL_HOURS, driving answers stop until the licence package is present.
		MainActivityTest.installedHoursAgo(HandsFreeApplication.TRIAL_HOURS + 1, false);
		assertFalse(answers("5551000"));
		MainActivityTest.installLicence();
		assertTrue(answers("5551000"));
	}

	@Test
	public void aSecondCallIsAnsweredOnlyWithItsSetting() {
		store(HandsFreeApplication.ALWAYS_ON, true);
		setting(R.string.preferenceAnswerFilterKey, "All calls");
		// Being off-hook first makes the next ring a second call.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		assertFalse(answers("5552000"));
		HandsFreeApplication.putBooleanToPersistentStore(app.getString(R.string.preferenceAutoAnswerSecondCallkey), true);
		assertTrue(answers("5552000"));
	}

	@Test
	public void theContactFilters() {
		store(HandsFreeApplication.ALWAYS_ON, true);
		// Registered under the contacts authority so the receiver's lookups reach this provider.
		Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts").get();
		contacts.starred.put("5551000", 0);
		contacts.starred.put("5552000", 1);

		// The default filter answers stored contacts only; 5559999 is not stored.
		assertTrue(answers("5551000"));
		assertFalse(answers("5559999"));
		setting(R.string.preferenceAnswerFilterKey, "Starred contacts");
		assertTrue(answers("5552000"));
		assertFalse(answers("5551000"));
		// the number list is the paid version's: the free one answers contacts only
		setting(R.string.preferenceAnswerFilterKey, "Number list");
		setting(R.string.preferenceCustomNumbersListKey, "5559999");
		assertFalse(answers("5559999"));
		assertTrue(answers("5551000"));
	}

	@Test
	public void thePaidVersionsNumberList() {
		MainActivityTest.installLicence();
		store(HandsFreeApplication.ALWAYS_ON, true);
		setting(R.string.preferenceAnswerFilterKey, "Number list");
		assertFalse(answers("911"));

		// Expected here: a padded entry still matches, empty entries between separators do no
		// harm, a number with a +1 prefix still matches, a longer number that ends in 911 does
		// not, and a null number is not answered.
		setting(R.string.preferenceCustomNumbersListKey, " 911 ;;5554321");
		assertTrue(answers("911"));
		assertTrue(answers("+15554321"));
		assertFalse(answers("1911"));
		assertFalse(answers("5551000"));
		assertFalse(answers(null));
	}
}
