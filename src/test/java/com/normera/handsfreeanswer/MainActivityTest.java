/*
 * Launches MainActivity under Robolectric after writing its state straight into
 * HandsFreeApplication's persistent store, then checks the toggles, dialogs, toasts, notifications
 * and started intents. Two conditions drive most tests. installedHoursAgo sets how old the install
 * is against TRIAL_HOURS and, with the launch count, whether a donate dialog is due.
 * installLicence decides whether the paid features apply. These static helpers are shared with the
 * other test classes, so they work from the store and the package manager alone, with no running
 * activity.
 */
package com.normera.handsfreeanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms; installedHoursAgo multiplies the hour count by it.
	 */
	static final long HOUR = 60 * 60 * 1000;

	final Application app = RuntimeEnvironment.getApplication();

	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Starts from the launcher intent as a phone would, and setup runs create, start and
		// resume in order.
		return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Not the first run; with donate false, no donate dialog is due on the next launch either. */
	static void installedHoursAgo(long hours, boolean donate) {
		// Back-dates INSTALL_DATE; with TRIAL_HOURS + 1 the install lies one hour past the trial.
		HandsFreeApplication.putLongToPersistentStore(HandsFreeApplication.INSTALL_DATE, System.currentTimeMillis() - hours * HOUR);
		if (!donate) {
			HandsFreeApplication.putIntToPersistentStore(HandsFreeApplication.NUMBER_OF_LAUNCH, 1);
		}
	}

	/** The licence package, signed as this app is: only a test installs it. */
	static void installLicence() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo licence = new PackageInfo();
		licence.packageName = HandsFreeApplication.LICENSE_PACKAGE_NAME;
		licence.signatures = new Signature[] {new Signature("cafe")};
		shadowOf(app.getPackageManager()).installPackage(licence);
		// Gives this app's own package the same signatures array as the licence in the shadow
		// package manager.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = licence.signatures;
	}

	/** Whether activity updates are registered, as the stand-in keeps them. */
	boolean recognitionOn() throws Exception {
		// The value returned is used only as the registration flag.
		boolean registered = ActivityRecognitionClient.detected(app, new DetectedActivity(DetectedActivity.UNKNOWN));
		// Registration alone is not enough; ON_DRIVING must also be stored true.
		return registered && HandsFreeApplication.preference.getBoolean(HandsFreeApplication.ON_DRIVING, false);
	}

	static boolean stored(String key) {
		return HandsFreeApplication.getBooleanFromPersistentStore(key, false);
	}

	static ToggleButton toggle(MainActivity main, int id) {
		return (ToggleButton) main.findViewById(id);
	}

	/**
	 * Sets the do-not-show checkbox before pressing, then idles the main looper so the work the
	 * click handler posts has finished before any assertion.
	 */
	static void click(AlertDialog dialog, int button, boolean doNotShow) {
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(doNotShow);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunShowsTheStoredStatesOpensTheHelpTourAndStartsRecognition() throws Exception {
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true);
		MainActivity main = launch().get();

		// With no install date stored this is the first run, so the help tour starts.
		assertEquals(HelpScreenSlideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(toggle(main, R.id.toggleButtonAlwaysOn).isChecked());
		// Driving is on by default at the first run.
		assertTrue(toggle(main, R.id.toggleButtonDriving).isChecked());
		// Bluetooth was stored on but no device is chosen, so the toggle shows unchecked and the
		// stored flag is cleared.
		assertEquals("Bluetooth: no device chosen", toggle(main, R.id.toggleButtonBT).getText());
		assertFalse(toggle(main, R.id.toggleButtonBT).isChecked());
		assertFalse(HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true));
		// The headset toggle stays hidden without the licence.
		assertEquals(View.INVISIBLE, toggle(main, R.id.toggleButtonHeadSet).getVisibility());
		assertTrue(recognitionOn());
	}

	@Test
	public void theStoredDeviceNamesTheBluetoothToggle() {
		installedHoursAgo(1, false);
		HandsFreeApplication.putStringToPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE, "Car kit");
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, true);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, false);
		MainActivity main = launch().get();

		ToggleButton bt = toggle(main, R.id.toggleButtonBT);
		assertTrue(bt.isChecked());
		assertEquals("Bluetooth Car kit", bt.getTextOn());
		assertEquals("Bluetooth Car kit: off", bt.getTextOff());
		assertTrue(toggle(main, R.id.toggleButtonAlwaysOn).isChecked());
		assertFalse(toggle(main, R.id.toggleButtonDriving).isChecked());
		// This is not the first run, so no help tour starts.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theDonateDialogComesEveryThirdLaunchUntilDoNotShow() {
		// The launch count is left unset, so the first launch shows the donate dialog.
		installedHoursAgo(1, true);
		launch();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Support this app", shadowOf(first).getTitle());
		click(first, AlertDialog.BUTTON_NEGATIVE, false);
		launch();
		launch();
		// The same object means launches two and three showed no new dialog; the fourth shows one
		// again, every third launch.
		assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());

		launch();
		AlertDialog fourth = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, fourth);
		// Positive with do-not-show opens the licence market page and stores the flag, so launches
		// five to seven show nothing.
		click(fourth, AlertDialog.BUTTON_POSITIVE, true);
		assertEquals("market://details?id=com.normera.handsfreeanswerlicense", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(stored(HandsFreeApplication.DONATE_APP_DIALOG_DO_NOT_SHOW));
		launch();
		launch();
		launch();
		assertTrue(fourth == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anExpiredTrialTurnsDrivingOffAndOffersTheLicence() throws Exception {
		// Past the trial with the count unset; the trial-over dialog is what shows, and driving
		// and recognition are turned off.
		installedHoursAgo(HandsFreeApplication.TRIAL_HOURS + 1, true);
		MainActivity main = launch().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Driving trial over", shadowOf(dialog).getTitle());
		assertFalse(toggle(main, R.id.toggleButtonDriving).isChecked());
		assertFalse(recognitionOn());

		// checkActivities(true) makes startActivity fail when no activity resolves the intent, so
		// the market intent fails and the toast shows.
		shadowOf(app).checkActivities(true);
		click(dialog, AlertDialog.BUTTON_POSITIVE, false);
		assertEquals("The market could not be opened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alwaysOnTurnsTheOtherModesOffAndPostsItsNotification() throws Exception {
		installedHoursAgo(1, false);
		HandsFreeApplication.putStringToPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE, "Car kit");
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true);
		MainActivity main = launch().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Idling runs the posted work that turns the other modes off and posts the notification.
		toggle(main, R.id.toggleButtonAlwaysOn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stored(HandsFreeApplication.ALWAYS_ON));
		assertFalse(toggle(main, R.id.toggleButtonDriving).isChecked());
		assertFalse(toggle(main, R.id.toggleButtonBT).isChecked());
		assertFalse(stored(HandsFreeApplication.ON_AUTO_BT_DEVICE));
		assertFalse(recognitionOn());
		// The notification text is read through the shadow of the first posted notification.
		assertEquals("Always on: incoming calls are answered", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

		// Turning the mode off cancels its notification.
		toggle(main, R.id.toggleButtonAlwaysOn).performClick();
		assertFalse(stored(HandsFreeApplication.ALWAYS_ON));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void theDrivingToggleStartsAndCancelsRecognitionInsideTheTrial() throws Exception {
		installedHoursAgo(1, false);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, true);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, false);
		MainActivity main = launch().get();

		// Inside the trial the driving toggle registers recognition and turns ALWAYS_ON off.
		toggle(main, R.id.toggleButtonDriving).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recognitionOn());
		assertFalse(toggle(main, R.id.toggleButtonAlwaysOn).isChecked());
		assertFalse(stored(HandsFreeApplication.ALWAYS_ON));

		// Turning it back off cancels the registration.
		toggle(main, R.id.toggleButtonDriving).performClick();
		assertFalse(recognitionOn());
	}

	@Test
	public void theDrivingToggleIsRefusedAfterTheTrial() {
		installedHoursAgo(HandsFreeApplication.TRIAL_HOURS + 1, false);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, false);
		MainActivity main = launch().get();
		// The dialog shown at launch is kept to prove that the click raises a new one.
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();

		toggle(main, R.id.toggleButtonDriving).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(atStart, refused);
		assertFalse(toggle(main, R.id.toggleButtonDriving).isChecked());
		// Negative with do-not-show stores the flag, so the next refusal raises no dialog.
		click(refused, AlertDialog.BUTTON_NEGATIVE, true);
		assertTrue(stored(HandsFreeApplication.VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW));

		// With the flag stored, the refusal falls back to a toast and the toggle stays off.
		toggle(main, R.id.toggleButtonDriving).performClick();
		assertTrue(refused == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("The driving trial is over", ShadowToast.getTextOfLatestToast());
		assertFalse(toggle(main, R.id.toggleButtonDriving).isChecked());
	}

	@Test
	public void theBluetoothToggleNeedsAChosenDevice() {
		installedHoursAgo(1, false);
		// No device is stored, so the click is refused with a toast and the toggle stays off.
		ToggleButton bt = toggle(launch().get(), R.id.toggleButtonBT);
		bt.performClick();
		assertFalse(bt.isChecked());
		assertEquals("Choose a Bluetooth device in Settings first", ShadowToast.getTextOfLatestToast());

		// Once a device is stored, the Bluetooth toggle works and turns ALWAYS_ON off.
		HandsFreeApplication.putStringToPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE, "Car kit");
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, true);
		MainActivity main = launch().get();
		toggle(main, R.id.toggleButtonBT).performClick();
		assertTrue(stored(HandsFreeApplication.ON_AUTO_BT_DEVICE));
		assertFalse(toggle(main, R.id.toggleButtonAlwaysOn).isChecked());
		assertFalse(stored(HandsFreeApplication.ALWAYS_ON));
		toggle(main, R.id.toggleButtonBT).performClick();
		assertFalse(stored(HandsFreeApplication.ON_AUTO_BT_DEVICE));
	}

	@Test
	public void thePaidVersionShowsTheHeadsetToggleAndHidesUpgrade() {
		installLicence();
		// With the launch count unset a donate dialog would be due, as in the donate test, yet the
		// licence leaves none.
		installedHoursAgo(1, true);
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, true);
		MainActivity main = launch().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ToggleButton headSet = toggle(main, R.id.toggleButtonHeadSet);
		assertEquals(View.VISIBLE, headSet.getVisibility());
		headSet.performClick();
		assertTrue(stored(HandsFreeApplication.ON_HEADSET));
		assertFalse(stored(HandsFreeApplication.ALWAYS_ON));
		assertFalse(toggle(main, R.id.toggleButtonAlwaysOn).isChecked());
		// The paid version hides the upgrade item.
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_upgrade).isVisible());
	}

	@Test
	public void theMenuOpensSettingsAboutAndTheMarketPages() {
		installedHoursAgo(1, false);
		MainActivity main = launch().get();
		// Without the licence the upgrade item shows.
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_upgrade).isVisible());

		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(HandsFreeAnswerPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_about);
		assertEquals(HandsFreeAnswerAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_rateThisApp);
		assertEquals("market://details?id=com.normera.handsfreeanswer", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(R.id.action_upgrade);
		assertEquals("market://details?id=com.normera.handsfreeanswerlicense", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void backFromSettingsRelabelsAndShowsTheDebugLine() {
		installedHoursAgo(1, false);
		ActivityController<MainActivity> controller = launch();
		HandsFreeApplication.putStringToPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE, "Car kit");
		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.DEBUG_MODE, true);
		HandsFreeApplication.putIntToPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);

		// Pause and then resume after the settings changed makes MainActivity finish and start
		// itself again; the new instance is built from that restart intent.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
		Intent restart = shadowOf(app).getNextStartedActivity();
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Bluetooth Car kit: off", toggle(relaunched, R.id.toggleButtonBT).getText());
		// Debug mode adds a status line with the last detected activity and the headset state.
		assertEquals("Barney is in vehicle; headset = true", ((TextView) relaunched.findViewById(R.id.textViewUserActivityStatus)).getText().toString());
	}
}
