// Stand-in for Google Maps' MapsInitializer. The stand-in map needs no set-up, so initialize
// does nothing; it keeps the checked exception callers catch.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		// nothing to prepare: the stand-in map has no renderer or services behind it
	}
}
