/*
 * Shows one stored survey's position on a satellite map. onCreateView reads the survey id from the
 * host activity's intent extras, loads that Survey from the local database, finds the child
 * SupportMapFragment with id map and asks for the map asynchronously. onMapReady then parses the
 * survey's latitude and longitude text, centres the camera on that point and adds a marker there.
 * The survey and mapFragment fields carry state from view creation to the callback, so onMapReady
 * depends on onCreateView having run first.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Survey;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap map;
    private String surveyId;
    Survey survey;
    SupportMapFragment mapFragment;
    String latitude;
    String longitutide;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.map_fragment, container, false);

        Intent i = getActivity().getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            surveyId = extras.getString("surveyId");
        }

        survey = new Survey(getActivity().getApplicationContext());
        // A surveyId extra overrides any value given through setId. By this point surveyId must
        // hold a decimal number, because Long.parseLong throws NumberFormatException on null or
        // non-numeric text.
        survey.getData(Long.parseLong(surveyId));

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // The map is not ready during this call; it is delivered later to onMapReady on this
        // fragment.
        mapFragment.getMapAsync(this);

        return view;
    }


    /**
     * Only takes effect when called before onCreateView and when the host intent has no extras,
     * since a surveyId extra replaces it.
     */
    public void setId(String id) {
        surveyId = id;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (mapFragment != null) {

            // Both coordinates are stored as text, so a blank or non-numeric value throws here;
            // for example "-16.5" and "145.7" become a LatLng at those degrees.
            LatLng location = new LatLng(Double.parseDouble(survey.getLatitude()), Double.parseDouble(survey.getLongtitude()));

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);

            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.
                    ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.
                    ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            }

            map.setMyLocationEnabled(false);

            // Zoom level 10 frames the area around the survey point, and animateCamera moves the
            // view there instead of jumping.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(location, 10);

            map.animateCamera(center);

            map.addMarker(new MarkerOptions().position(location));
        }

        // The satellite map type is set whether or not the marker branch ran.
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }
}
