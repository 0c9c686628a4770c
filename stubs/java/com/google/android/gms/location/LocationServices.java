// Stand-in for Google Play services (maps/location/tasks), written for this project; nothing is drawn.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
