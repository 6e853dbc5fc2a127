/*
 * Opens each secondary screen as a user would, from MainActivity's menu or from the first run, by
 * rebuilding it from the intent MainActivity started. The settings test pairs a named device on
 * the shadow Bluetooth adapter, so the device list has a choice beyond None. It then checks that
 * the choice reaches the main screen's Bluetooth toggle once MainActivity restarts.
 */
package com.normera.handsfreeanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aPairedDeviceChosenInSettingsRelabelsTheBluetoothToggle() {
		BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(carKit).setName("Car kit");
		// Bonded before the settings screen is built, since its device list is filled only once,
		// in onCreate.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(carKit));
		MainActivityTest.installedHoursAgo(1, false);
		ActivityController<MainActivity> main = MainActivityTest.launch();

		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		HandsFreeAnswerPreferenceActivity settings = Robolectric.buildActivity(HandsFreeAnswerPreferenceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		for (int key : new int[] {R.string.preferenceTimeDelayKey, R.string.preferenceAutoAnswerActivityKey, R.string.preferenceAnswerFilterKey,
				R.string.preferenceCustomNumbersListKey, R.string.preferenceAutoAnswerSecondCallkey, R.string.preference_Speaker_key}) {
			// No licence is installed, yet every setting must be enabled.
			assertTrue(settings.findPreference(app.getString(key)).isEnabled());
		}
		// The debug setting uses the HandsFreeApplication constant itself as its key, not a string
		// resource.
		assertTrue(settings.findPreference(HandsFreeApplication.DEBUG_MODE).isEnabled());
		ListPreference devices = (ListPreference) settings.findPreference(app.getString(R.string.BTDeviceChoiceKey));
		// With nothing stored the value is None, the first entry.
		assertEquals("None", devices.getValue());
		// Index 1 is the paired device, since None always holds index 0.
		devices.setValue(devices.getEntryValues()[1].toString());
		settings.finish();

		// Pause and resume make MainActivity restart itself, and the relaunched instance reads the
		// new device.
		main.pause().resume();
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Bluetooth Car kit: off", ((ToggleButton) relaunched.findViewById(R.id.toggleButtonBT)).getText());
	}

	@Test
	public void theHelpTourOfTheFirstRunStepsToItsEndAndCloses() {
		// A fresh store makes this the first run, so launch starts the help tour.
		MainActivityTest.launch();
		Activity help = Robolectric.buildActivity(HelpScreenSlideActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		String[] pages = app.getResources().getStringArray(R.array.helpPages);
		Button next = (Button) help.findViewById(R.id.buttonHelpNext);
		// Each page must show before its click; the last click finishes instead of advancing.
		for (String page : pages) {
			assertFalse(help.isFinishing());
			assertEquals(page, ((TextView) help.findViewById(R.id.textViewHelpPage)).getText().toString());
			next.performClick();
		}
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheNameAndTheManifestsVersion() {
		MainActivityTest.installedHoursAgo(1, false);
		shadowOf(MainActivityTest.launch().get()).clickMenuItem(R.id.action_about);
		Activity about = Robolectric.buildActivity(HandsFreeAnswerAboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// onCreate sets a bare TextView as the content view, so it is the content frame's only
		// child; the expected version is the manifest's.
		assertEquals("Hands Free Answer\nVersion 1.0", ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}
}
