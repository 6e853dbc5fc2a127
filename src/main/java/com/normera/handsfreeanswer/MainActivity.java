package com.normera.handsfreeanswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

public class MainActivity extends Activity implements
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	// VERY SIMPLE MANAGER OF UI
	public static final String TAG = "HandsFreeAnswer MAIN";
	static HandsFreeApplication application;
	static Context mContext;
  
	/*
	 * Store the ID of the menu upgrade item. If the user has already upgraded
	 * then no need to show this option again
	 */

	static int mUpgradeMenuID = 0;
	
	MenuItem menuUpgrade;

	ToggleButton alwaysOnButton;
	ToggleButton onDrivingButton;
	ToggleButton BTDeviceButton;
	ToggleButton headSetButton;
	
	
	TextView mTextViewActivityStatus;
	/**
	 * This stays true until onCreate runs versionCheck.
	 */
	boolean validLicense = true;
	private ActivityRecognitionClient mActivityRecognitionClient = null;
	private static final  int ACTIVITY_UPDATE = 0;
	private static final  int CANCEL_ACTIVITY_UPDATE = 1;
	private static int requestActivityRecognitionMode; // dual mode 0 or 1 (see 2 above)

	String mAutoAnswerBTDevice;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean restarted = false;

		// POSSIBLY RESTORED FROM A SWITCH OF STATE
		if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
			// When the activity was relaunched by restart(), the state it saved travels in the
			// "bundle" extra and stands in for savedInstanceState. A real saved state from the
			// system still wins.
			savedInstanceState = getIntent().getExtras().getBundle("bundle");
		}

		// The "restart" extra marks a relaunch by restart(). Later steps use it to skip starting
		// activity recognition again and to skip the donate dialog.
		if (getIntent().hasExtra("restart"))
			restarted = true;  // restarted by this activity itself

		application = (HandsFreeApplication)getApplication();

		mContext=this;

		// see if first run
		if (HandsFreeApplication.getLongFromPersistentStore(HandsFreeApplication.INSTALL_DATE, 0L) == 0L) {
			// never started lanch help activity
			Intent helpIntent = new Intent(this, HelpScreenSlideActivity.class);
			startActivity(helpIntent);
		}


		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		alwaysOnButton = (ToggleButton)findViewById(R.id.toggleButtonAlwaysOn);
		onDrivingButton = (ToggleButton)findViewById(R.id.toggleButtonDriving);
		BTDeviceButton = (ToggleButton)findViewById(R.id.toggleButtonBT);
		headSetButton = (ToggleButton)findViewById(R.id.toggleButtonHeadSet);
		
		alwaysOnButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		onDrivingButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		BTDeviceButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		headSetButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		
		mTextViewActivityStatus = (TextView)findViewById(R.id.textViewUserActivityStatus);

		 
		/*
		 * Set the states
		 */
		boolean alwaysOn = 
				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
		
		boolean onDriving = 
				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_DRIVING, true);
		
		boolean onBTDevice= 
				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);
		
		boolean onHeadSetAutoAnswer= 
				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_HEADSET, false);
		
		
		mAutoAnswerBTDevice = HandsFreeApplication.getStringFromPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE,
				HandsFreeApplication.NO_BT_DEVICE);
		
		// "None" is the sentinel for "no Bluetooth device chosen". With no device, Bluetooth auto
		// answer is forced off both on screen and in the store.
		if (mAutoAnswerBTDevice.equals(HandsFreeApplication.NO_BT_DEVICE)) {
			BTDeviceButton.setTextOff(getString(R.string.No_BT_Device_lable));
			onBTDevice = false; // btdevice should be false
			HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);
	
		} else {
			BTDeviceButton.setTextOff(String.format(getString(R.string.BT_Off_lable),
					mAutoAnswerBTDevice));
			BTDeviceButton.setTextOn(String.format(getString(R.string.BT_On_lable),
					mAutoAnswerBTDevice));
		
		}
		
		// check validity only for DRIVING fo now
		validLicense = HandsFreeApplication.versionCheck(mContext);
		boolean newVersionUpdate = HandsFreeApplication.launchedNewlyUpdatedVersion(mContext);
		
		// activity recognition at boot time if license window is expired
		if (!validLicense) {
			if (onDriving) {
				// driving recognition was installed but never tuned off so do it now
				onDriving = false;
				HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_DRIVING, false);
				setupRecognitionClient(CANCEL_ACTIVITY_UPDATE);  // please cancel the update for activity recognition
			}
		}
	
		onDrivingButton.setChecked(onDriving);
		alwaysOnButton.setChecked(alwaysOn);
		
		BTDeviceButton.setChecked(onBTDevice);
		// INVISIBLE, not GONE, keeps the layout space of the headset button in the free version.
		if (!HandsFreeApplication.PaidVersion) headSetButton.setVisibility(View.INVISIBLE);
		else headSetButton.setChecked(onHeadSetAutoAnswer);
		
		if (onDriving && !restarted)
			setupRecognitionClient(ACTIVITY_UPDATE);
		
		// A newly updated version clears the donate "do not show" choice, so free users are asked
		// again after each update.
		if (newVersionUpdate) {
			// new version make this false
			HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.DONATE_APP_DIALOG_DO_NOT_SHOW, false);
		}

		// At most one dialog is shown at startup. The expired vehicle trial dialog takes priority
		// over the donate dialog.
		if (!validLicense && 
				!HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW, false)) {

			Dialog vehicleDlg  = vehicleUpgradeDialog();
			vehicleDlg.show();

		}
		else if ( !HandsFreeApplication.PaidVersion &&
				(!restarted &&
				!HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.DONATE_APP_DIALOG_DO_NOT_SHOW, false))  &&
				HandsFreeApplication.dueForDonateThisAppDialog()) {

			Dialog alertDlg = DonateToThisAppDialog();
			alertDlg.show();
		 }

	}
	
	 
	 @Override
	 protected void onResume() {
		 // lets ensure that the selected btdevice is same as in preferences
		 
		 String autoAnswerBTDevice = 
					HandsFreeApplication.getStringFromPersistentStore(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE,
				HandsFreeApplication.NO_BT_DEVICE);
		 
		 // The device name is read once in onCreate and baked into the toggle labels. If settings
		 // changed it meanwhile, a relaunch is the only place the labels are rebuilt.
		 if (!autoAnswerBTDevice.equals(mAutoAnswerBTDevice)) {
			 // The name changed so fix the UI displays
			 restart();
		 }
		 
		 // use the last user activity
		 if (HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.DEBUG_MODE, false)) {
			 // A missing value defaults to UNKNOWN, which falls through to "doing something". For
			 // example STILL with a wired headset shows "Barney is still; headset = true".
			 int detectedMode =	HandsFreeApplication.getIntFromPersistentStore(HandsFreeApplication.LAST_USER_ACTIVITY,
					 DetectedActivity.UNKNOWN);
			 
			 String mode = "doing something";
			 switch (detectedMode) {
			 case DetectedActivity.ON_BICYCLE:
				 mode = "on bicycle";
				 break;
			 case DetectedActivity.ON_FOOT:
				 mode = "on foot";
				 break;
			 case DetectedActivity.IN_VEHICLE:
				 mode = "in vehicle";
				 break;
			 case DetectedActivity.STILL:
				 mode = "still";
				 break;
			 default:
				 break;
			 }
			 
			 // also find the headset status for debug
			 AudioManager audioManager = 
					  (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			 boolean headSetOn = audioManager.isWiredHeadsetOn();
			 
			 mTextViewActivityStatus.setText(String.format("Barney is %s", mode) + "; headset = " + headSetOn);	 
		 }
		 
		 super.onResume();
	 }
	 
	 @Override
	 protected void onDestroy() {
		 
		 // The client is disconnected only while connected. A client still connecting is left as
		 // is.
		 if (mActivityRecognitionClient != null &&
				 mActivityRecognitionClient.isConnected())
		    mActivityRecognitionClient.disconnect(); 
		 super.onDestroy();
	 }
	 
	 // define all the callbacks for the buttons	 
	public void onAlwaysOnToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    	// Enabling always on means disabling driving, BT device and headset
	    	if ( HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_DRIVING, true) ) {
	    		onDrivingButton.setChecked(false);
	    		// Also disable activity recognition
	    		setupRecognitionClient(CANCEL_ACTIVITY_UPDATE);   // this will prevent the constant updates go to background	
	    	}
	    	
	    	if ( HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true) ) {
	    		BTDeviceButton.setChecked(false);
	    		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);
    	
	    	}
	    	
	    	if ( HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_HEADSET, true) ) {
	    		headSetButton.setChecked(false);
	    		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_HEADSET, false);
    	
	    	}
	    	
	    	HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, true);
	    	
	    	// generate a notification
	    	HandsFreeApplication.genNotification(mContext);

	      
	    } else {
	    	HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    	
	    	 // Leaving always-on brings back activity recognition only if driving mode is stored
	    	 // as enabled.
	    	 if ( HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ON_DRIVING, true) ) {
	    		 setupRecognitionClient(ACTIVITY_UPDATE);	
	    	 
	    	 }
	    	  // cancel it from bar
			HandsFreeApplication.cancelNotification(mContext);
	    }
	}
	
	
	public void onDrivingToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	     
	    	// check for the version
	    	if(HandsFreeApplication.versionCheck(mContext)) {
	    		
	    		// Start activity recognition and remove the alwaysOn if it was set before
	    		setupRecognitionClient(ACTIVITY_UPDATE);	 
	    		
	    		boolean alwaysOn = 
	    				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    		// Driving and always-on exclude each other, so enabling driving also removes the
	    		// always-on notification.
	    		if (alwaysOn) {
	    			alwaysOnButton.setChecked(false);
	    			HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    			//cancel always ON nofification
	    			HandsFreeApplication.cancelNotification(mContext);
	    		}
	    		
	    	} else {
	    		onDrivingButton.setChecked(false);
	    		
	    		if (!HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW, false)) {
	    			Dialog vehicleDlg  = vehicleUpgradeDialog();
	    			vehicleDlg.show();
	    		} else {
	    			// Toast ONLY
	    			Toast.makeText(this, getString(R.string.vehicle_trial_expired), Toast.LENGTH_LONG).show();
	    		}

	    		
	    	}
	    	   
	    } else {
	    	// stop activity recognition
	    	setupRecognitionClient(CANCEL_ACTIVITY_UPDATE);
	    	
	    }
	}
	
	public void onBTToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    	/*
	    	 * See if a BT device is set up otherwise tell the user
	    	 */
	    	if (mAutoAnswerBTDevice.equals(HandsFreeApplication.NO_BT_DEVICE)) {
	    		 // Need to set the button value
	    		BTDeviceButton.setChecked(false);
	    		Toast.makeText(this, getString(R.string.noBTDevice), Toast.LENGTH_LONG).show();
	    	} else {
	    		// turn off always on also
	    		boolean alwaysOn = 
	    				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    		if (alwaysOn) {
	    			alwaysOnButton.setChecked(false);
	    			HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    			//cancel always ON nofification
	    			HandsFreeApplication.cancelNotification(mContext);
	    		}
        
	    		// Need to set the button value
	    		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, true);
	    	}
	    	   
	    } else {

	    	// Need to set the button value
    		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_AUTO_BT_DEVICE, false);
	    	 
	    }
	}
	
	public void onHeadSetToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    
	    	// turn off always on also
	    	boolean alwaysOn = 
	    				HandsFreeApplication.getBooleanFromPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    	if (alwaysOn) {
	    		alwaysOnButton.setChecked(false);
	    		HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ALWAYS_ON, false);
	    		//cancel always ON nofification
	    		HandsFreeApplication.cancelNotification(mContext);
	    	}
    		
	    	// Need to set the button value
	    	HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_HEADSET, true);

	    } else {
	    	
	    	HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.ON_HEADSET, false);   
	    }
	}
			 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// its paid version no need to show the upgrade menu to get paid version
		if (HandsFreeApplication.PaidVersion) {
			// A paid install never offers the upgrade item.
			menu.findItem(R.id.action_upgrade).setVisible(false);
		} 
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int menuID = item.getItemId();

		switch (menuID) {
		case R.id.action_settings:
			// Ask for preferences
			Intent settingsIntent = new Intent(this, HandsFreeAnswerPreferenceActivity.class);
			startActivity(settingsIntent);
			break;
		case R.id.action_rateThisApp:
		{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(HandsFreeApplication.APP_URI));  //PACKAGE for free Application
			try {
				startActivity(goToMarket);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.action_upgrade:
		{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(HandsFreeApplication.LICENSE_URI));  //PACKAGE for paid  version
			try {
				startActivity(goToMarket);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.action_about:
		{
			Intent aboutIntent = new Intent(this, HandsFreeAnswerAboutActivity.class);
			startActivity(aboutIntent);
			break;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * DIALOG MANAGEMENT
	 */
	
	// Ask user nicely to go to paid
	private CheckBox doNotShowCheckBox;
			
	
	public Dialog DonateToThisAppDialog() {

		final View donateToThisAppShow = getLayoutInflater().inflate(R.layout.app_alert, null);
		//get the checkbox from the inflated view
		doNotShowCheckBox = (CheckBox)donateToThisAppShow.findViewById(R.id.checkbox);
		doNotShowCheckBox.setTextColor(HandsFreeApplication.GRAY_87);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(donateToThisAppShow)
		.setTitle(R.string.donate_this_app_title)
		.setMessage(R.string.donate_this_app_instructions)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.DONATE_APP_DIALOG_DO_NOT_SHOW, true);
				}

				// If no app can open the market URI, the exception is caught and a message is
				// shown instead of crashing the dialog click.
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(HandsFreeApplication.LICENSE_URI));  //PACKAGE for paid version
					startActivity(goToMarket);
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.DONATE_APP_DIALOG_DO_NOT_SHOW, true);
				}
			}
		});
		return builder.create();
	}
	
	
	public Dialog vehicleUpgradeDialog() {

		final View vehicleUpgradeShow = getLayoutInflater().inflate(R.layout.app_alert, null);
		//get the second checkbox from the inflated view
		doNotShowCheckBox = (CheckBox)vehicleUpgradeShow.findViewById(R.id.checkbox);
		doNotShowCheckBox.setTextColor(HandsFreeApplication.GRAY_87);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(vehicleUpgradeShow)
		.setTitle(R.string.vehicle_trial_expired_title)
		.setMessage(R.string.vehicle_trial_instructions)
		.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW, true);
				}

				// the user wants to upgrade
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(HandsFreeApplication.LICENSE_URI));  //PACKAGE for paid version
					startActivity(goToMarket);
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeApplication.putBooleanToPersistentStore(HandsFreeApplication.VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW, true);
				}
			}
		});
		return builder.create();
	}
	
	/*
	 * Start or stop Activity Recognition
	 */
	void setupRecognitionClient(int mode) {
	 	// The mode is kept so it can still be applied once an asynchronous connect completes in
	 	// onConnected. Being static, it is shared by every instance, including one relaunched by
	 	// restart().
	 	requestActivityRecognitionMode = mode;
		
		if (mActivityRecognitionClient != null && 
				mActivityRecognitionClient.isConnected()) {

			// client already set
			if (requestActivityRecognitionMode == ACTIVITY_UPDATE) {
				HandsFreeApplication.setupActivityUpdate(mContext, mActivityRecognitionClient);
				return;
			}  
			
			// cancel time
			HandsFreeApplication.removeActivityUpdate(mContext, mActivityRecognitionClient);

		} else {
			// setup; the requested mode is applied in onConnected
			mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
			// connect() returns before the client is usable, so no update is requested here;
			// onConnected picks up the stored mode.
			mActivityRecognitionClient.connect();
		}

	}
	
	// Implements GooglePlayClient interfaces

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		// The guard keeps a failure that arrives after onDisconnected already cleared the client
		// from throwing. On failure the client is dropped so the next request starts over.
		if (mActivityRecognitionClient != null) {
			mActivityRecognitionClient.disconnect();
			mActivityRecognitionClient = null;
			Toast.makeText(this, getString(R.string.connectionFailedMessage), Toast.LENGTH_LONG).show();
		}
		
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// apply the mode requested before the client was connected
		if (requestActivityRecognitionMode == ACTIVITY_UPDATE)
		    HandsFreeApplication.setupActivityUpdate(mContext, mActivityRecognitionClient);
		else
			HandsFreeApplication.removeActivityUpdate(mContext, mActivityRecognitionClient);
	
	}

	@Override
	public void onDisconnected() {
		// Clearing the reference makes the next setupRecognitionClient build and connect a fresh
		// client instead of using a dead one.
		mActivityRecognitionClient = null;
	}
	
	
	 /*
     * Restart this activity so the labels are rebuilt, keeping the current state.
     */

	private void restart() {
	    Bundle temp_bundle = new Bundle();
	    // The current view state is captured into the extra so the relaunched instance comes back
	    // with it, while its button labels are rebuilt from the stored device name.
	    onSaveInstanceState(temp_bundle);
	    Intent intent = new Intent(this, getClass());
	    intent.putExtra("bundle", temp_bundle);
	    intent.putExtra("restart", "reset label");
	    startActivity(intent);
	    // Finishing this instance leaves only the relaunched one, so onCreate runs again with the
	    // new label strings.
	    finish();
	}
		
}
