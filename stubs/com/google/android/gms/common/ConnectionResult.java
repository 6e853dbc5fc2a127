/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves at a version with
 * this API. Play services is the phone's service; this stand-in never fails to connect, so the
 * project only names this class in GooglePlayServicesClient.OnConnectionFailedListener.
 */
package com.google.android.gms.common;

/**
 * Empty, unlike Play services, whose ConnectionResult gives an error code.
 */
public class ConnectionResult {
}
