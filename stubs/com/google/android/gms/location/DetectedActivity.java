/*
 * Stand-in for Google Play services' DetectedActivity, which no registry serves at a version with
 * this API: an activity that the phone's activity sensor detected, by its type.
 */
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Has no confidence and no TILTING type, unlike Play services.
 */
public class DetectedActivity implements Serializable {
	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;

	private final int mType;

	public DetectedActivity(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
