// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, the checked
// exception MapsInitializer.initialize declares. The real library is not served here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
