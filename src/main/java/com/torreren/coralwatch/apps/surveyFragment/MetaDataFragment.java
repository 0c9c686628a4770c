/*
 * Displays the stored details of a single survey and opens the entry screen to edit it.
 * onCreateView takes the survey id from the host intent extras, or from setId when there are none,
 * and loads the Survey. It then fills each text view from one of the survey's values, adding
 * metre-to-feet and Celsius-to-Fahrenheit conversions for depth and temperature through Local. The
 * edit button passes the same id on to Entry1Acitivity.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.apps.entry.Entry1Acitivity;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Local;

public class MetaDataFragment extends Fragment {

    TextView txt_group;
    TextView txt_participating_as;
    TextView txt_reef;
    TextView txt_country;
    TextView txt_latitude;
    TextView txt_longitude;
    TextView txt_date;
    TextView txt_time;
    TextView txt_light;
    TextView txt_depth;
    TextView txt_temperatur;
    TextView txt_activity;
    TextView txt_comments;
    Button btn_edit;

    private String surveyId;

    Survey survey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.metadata, container, false);

        Intent i = getActivity().getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            surveyId = extras.getString("surveyId");
        }

        Survey survey = new Survey(getActivity().getApplicationContext());
        // surveyId must be numeric text here, or Long.parseLong throws before any view is filled.
        survey.getData(Long.parseLong(surveyId));


        txt_group = (TextView) view.findViewById(R.id.txt_group_name);
        txt_participating_as = (TextView) view.findViewById(R.id.txt_participating_as);
        txt_reef = (TextView) view.findViewById(R.id.txt_reef);
        txt_country = (TextView) view.findViewById(R.id.txt_country);
        txt_latitude = (TextView) view.findViewById(R.id.txt_latitude);
        txt_longitude = (TextView) view.findViewById(R.id.txt_longitude);
        txt_date = (TextView) view.findViewById(R.id.txt_date);
        txt_time = (TextView) view.findViewById(R.id.txt_time);
        txt_light = (TextView) view.findViewById(R.id.txt_light);
        txt_depth = (TextView) view.findViewById(R.id.txt_depth);
        txt_temperatur = (TextView) view.findViewById(R.id.txt_temperatur);
        txt_activity = (TextView) view.findViewById(R.id.txt_activity);
        txt_comments = (TextView) view.findViewById(R.id.txt_comments);

        txt_group.setText(survey.getGroup());
        txt_participating_as.setText(survey.getParticipan());
        txt_country.setText(survey.getCountry());
        txt_reef.setText(survey.getReef());
        txt_latitude.setText(survey.getLatitude());
        txt_longitude.setText(survey.getLongtitude());
        txt_date.setText(survey.getDate());
        txt_time.setText(survey.getTime());
        txt_light.setText(survey.getLight());

        // Depth and temperature are stored as text and parsed as doubles, so a blank or
        // non-numeric stored value throws NumberFormatException and the view is never returned.
        String depthFeet = Local.meterTofeet(Double.parseDouble(survey.getDepth()));
        // For a stored depth of "5" the text is "5 ", then the metadata_m string, then "(", the
        // converted feet value, a space, the metadata_feet string and ")"; the unit labels come
        // from resources so they follow the locale.
        txt_depth.setText(survey.getDepth() + " " + getString(R.string.metadata_m) + "(" + depthFeet + " " + getString(R.string.metadata_feet) + ")");
        String fahrenheit = Local.celsiusToFrenheit(Double.parseDouble(survey.getTemperatur()));
        // Unlike depth, the temperature units are written as literal symbols rather than resource
        // strings.
        txt_temperatur.setText(survey.getTemperatur() + " ℃(" + fahrenheit + " ℉) ");
        txt_activity.setText(survey.getActivity());
        txt_comments.setText(survey.getComment());

        btn_edit = (Button) view.findViewById(R.id.btn_edit);

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // surveyId is read when the button is clicked, not when the listener is created,
                // so a later setId changes which survey is sent; demoStatus and addStatus are both
                // sent as false.
                Intent myIntent = new Intent(getActivity().getApplicationContext(), Entry1Acitivity.class);
                myIntent.putExtra("demoStatus", false);
                myIntent.putExtra("surveyId", surveyId);
                myIntent.putExtra("addStatus", false);
                startActivity(myIntent);
            }
        });

        return view;
    }

    /**
     * Only takes effect before onCreateView and when the host intent carries no extras.
     */
    public void setId(String id) {
        surveyId = id;
    }
}
