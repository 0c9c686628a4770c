/*
 * Binds a list of survey maps to list rows, one row per map. The constructor takes the map keys
 * for ID, date, time, country and reef, and getView reads each row's values with those keys,
 * joining date and time with a space. Rows reuse a recycled view when one is offered, and
 * backgrounds alternate by position.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torreren.coralwatch.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListSurveyAdapter extends BaseAdapter{

	private Activity activity;
	/**
	 * Held by reference, so changes made through getData show on the next getView; it must be
	 * non-null because getCount calls size on it.
	 */
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater = null;
	private String id, datesurvey, timesurvey,  country, reef;

	public ListSurveyAdapter(Activity a, ArrayList<HashMap<String, String>> d, String id, String datesurvey, String timesurvey, String country, String reef) {
		activity = a;
		data= d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.id = id;
		this.datesurvey = datesurvey ;
		this.timesurvey = timesurvey;
		this.country = country;
		this.reef = reef;
	}
	
	public ArrayList<HashMap<String, String>> getData(){
		return data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the survey map; callers needing the map read
		// getData().get(position).
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View vi = convertview;
		// Inflates only when no recycled view is given; a reused view keeps its old texts until
		// they are overwritten below.
		if(convertview == null){
			vi = inflater.inflate(R.layout.row_survey, null);
		}
		
		TextView mID, mDate, mCountry, mReef;
		
	
		mID = (TextView)vi.findViewById(R.id.txt_id);
		mDate = (TextView)vi.findViewById(R.id.txt_date);
		mCountry = (TextView)vi.findViewById(R.id.txt_country);
		mReef = (TextView)vi.findViewById(R.id.txt_reef);
		

		
		HashMap<String, String> surveys = new HashMap<String, String>();
		surveys = data.get(position);
		mID.setText(surveys.get(id));
		// A key absent from the map yields null, which string concatenation prints as "null", so a
		// missing time shows the date followed by " null".
		mDate.setText(surveys.get(datesurvey)+" "+ surveys.get(timesurvey));
		mCountry.setText(surveys.get(country));
		mReef.setText(surveys.get(reef));

		// alternate row backgrounds
		if (position % 2 == 0){
			vi.setBackgroundResource(R.drawable.list_backgroundcolor_odd);
		}else{
			vi.setBackgroundResource(R.drawable.list_backgroundcolor_even);
		}

		return vi;
	}

}
