/*
 * Loads the preference screen from XML and then fills the Bluetooth device list at run time, since
 * its choices depend on which devices are bonded when the screen opens. NO_BT_DEVICE is always the
 * first entry, so the list is never empty, even on hardware with no adapter. Entries and entry
 * values are the same device names, so the stored setting is a device name rather than an address.
 */
package com.normera.handsfreeanswer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the settings that HandsFreeApplication reads from the default SharedPreferences. The
 * Bluetooth device is chosen from the paired devices, after None.
 */
public class HandsFreeAnswerPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		List<String> mDevices = new ArrayList<String>();
		mDevices.add(HandsFreeApplication.NO_BT_DEVICE);
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null where the hardware has no Bluetooth; only None is offered
		// then.
		if (mAdapter != null) {
			for (BluetoothDevice device : mAdapter.getBondedDevices()) {
				mDevices.add(device.getName());
			}
		}
		// Position 0 is always None, so the first bonded device is at position 1.
		String[] mDeviceNames = mDevices.toArray(new String[mDevices.size()]);

		ListPreference mBTDeviceList = (ListPreference) findPreference(getString(HandsFreeApplication.AUTO_ANSWER_BT_DEVICE_KEY));
		mBTDeviceList.setEntries(mDeviceNames);
		mBTDeviceList.setEntryValues(mDeviceNames);
		// A device that is no longer paired falls back to None.
		mBTDeviceList.setValueIndex(HandsFreeApplication.getPreferenceValue(this, HandsFreeApplication.AUTO_ANSWER_BT_DEVICE_KEY, mDeviceNames, HandsFreeApplication.DEFAULT_BT_DEVICE_POSITION));
	}
}
