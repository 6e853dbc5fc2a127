/*
 * Stand-in for Google Play services' ActivityRecognitionClient, which no registry serves at a
 * version with this API. Play services is the phone's activity sensor: this stand-in connects at
 * once (reporting onConnected on the main thread), keeps the one PendingIntent that updates go to,
 * and delivers each activity that the sensor reports through detected() to it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {
	/** The sensor's registration outlives the client, as the phone's service does. */
	private static PendingIntent sUpdatesIntent;

	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	/**
	 * Ignores the context and failure listener, since connecting never fails here.
	 */
	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		mConnected = false;
	}

	/**
	 * Ignores the interval: updates arrive only when detected() is called.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		sUpdatesIntent = callbackIntent;
	}

	/**
	 * Clears the registration whatever intent is passed.
	 */
	public void removeActivityUpdates(PendingIntent callbackIntent) {
		sUpdatesIntent = null;
	}

	/**
	 * The sensor's side: sends the detected activity to the registered PendingIntent, if any.
	 * Returns whether one was registered.
	 */
	public static boolean detected(Context context, DetectedActivity activity) throws PendingIntent.CanceledException {
		if (sUpdatesIntent == null) {
			return false;
		}
		Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(activity));
		sUpdatesIntent.send(context, 0, result);
		return true;
	}
}
