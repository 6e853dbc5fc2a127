/*
 * Stand-in for Google Play services' ActivityRecognitionResult, which no registry serves at a
 * version with this API: the detected activity, carried in the Intent that the PendingIntent
 * registered with ActivityRecognitionClient starts.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable here, not Parcelable as in Play services, and holds only the most probable
 * activity.
 */
public class ActivityRecognitionResult implements Serializable {
	static final String EXTRA_RESULT = "ActivityRecognitionResult";

	private final DetectedActivity mMostProbableActivity;

	ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		mMostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_RESULT);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mMostProbableActivity;
	}
}
