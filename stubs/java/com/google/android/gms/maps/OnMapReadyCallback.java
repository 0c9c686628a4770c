// Stand-in for Google Play services (maps/location/tasks), written for this project; nothing is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
