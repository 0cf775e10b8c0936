/* Stand-in for Play services common: thrown when Play services are missing (the stand-in never throws it). */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
