/* Stand-in for Play services common: thrown when Play services need repair (the stand-in never throws it). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
