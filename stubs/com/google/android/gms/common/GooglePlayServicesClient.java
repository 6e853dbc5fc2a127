/*
 * Stand-in for Google Play services' GooglePlayServicesClient, which no registry serves at a
 * version with this API: the callbacks that a client reports its connection through.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares no connect or disconnect methods, unlike Play services' interface.
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
