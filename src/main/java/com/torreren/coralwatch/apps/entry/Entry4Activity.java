/*
 * Collects the observation date, time and light condition for the survey being entered, validates
 * them when Next is chosen, then hands the survey on to Entry5Activity. The survey and its
 * add/edit flags arrive in the launching intent. In edit mode, onResume reloads the stored survey
 * into the fields, and Next writes the changes back with survey.update before moving on. Date and
 * time are filled through picker dialog fragments, each handed its EditText. A nested LogoutTask
 * posts a request and clears the session on a 204 reply.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torreren.coralwatch.apps.AboutActivity;
import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.ProfileActivity;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry4Activity extends Activity{
	Survey survey;
	EditText txt_time;
	EditText txt_date;
	Spinner spn_light;
	LinearLayout error_box;
	TextView txt_error_message;
	TextView txt_error_message_label;
	Boolean demoStatus = false;
	/**
	 * False means an existing survey, identified by surveyId, is being edited rather than a new
	 * one added.
	 */
	Boolean addStatus = true;
	String surveyId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry4);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(false);
		Intent i = getIntent();
		demoStatus = i.getBooleanExtra("demoStatus", false);
		addStatus = i.getBooleanExtra("addStatus", true);
		if(demoStatus != true) {
			setTitle("");
		} else setTitle("DEMO");
		surveyId = i.getStringExtra("surveyId");
		survey = (Survey)i.getSerializableExtra("survey");		
		
		txt_date = (EditText)findViewById(R.id.txt_date);
		txt_time = (EditText)findViewById(R.id.txt_time);

		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE); 
		String nyear = Integer.toString(year);
		String nmonth, nday, nhr, nmin;
		// Calendar.MONTH is zero-based, so 1 is added, and a zero is prefixed while the result is
		// a single digit: March (MONTH 2) becomes "03", and October (MONTH 9) becomes "10". Day,
		// hour and minute are padded to two digits the same way.
		if (month < 9) {
			nmonth = "0" + Integer.toString(month + 1);
		} else {
			nmonth = Integer.toString(month + 1);
		}

		if(day < 10) {
			nday = "0" + Integer.toString(day);
		} else {
			nday = Integer.toString(day);
		}

		if(h < 10) {
			nhr = "0" + Integer.toString(h);
		} else {
			nhr = Integer.toString(h);
		}

		if(m < 10) {
			nmin = "0" + Integer.toString(m);
		} else {
			nmin = Integer.toString(m);
		}			

		spn_light = (Spinner) findViewById(R.id.spn_light);			
		// Position 0 is the placeholder entry, which validation treats as no choice made.
		spn_light.setSelection(0);
		
		// Fields start empty. In edit mode, onResume runs after onCreate and fills them from the
		// stored survey.
		txt_date.setText("");
		txt_time.setText("");
		
		error_box = (LinearLayout)findViewById(R.id.error_box);
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView)findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.GONE);
		txt_error_message_label = (TextView)findViewById(R.id.txt_error_message_label);
		txt_error_message_label.setVisibility(View.VISIBLE);
		error_box.setVisibility(View.GONE);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entry, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_profile: {
			Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.action_home: {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		case R.id.action_info: {
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.action_next: {							
			String error_message = "";
			// Each failed check forces it to false, but every check still runs, so all missing
			// fields are listed together.
			Boolean validated = true;
			if(txt_date.getText().toString().equals("")) {
				validated = validated && false;		
				error_message += "- please fill Observation date fields." + '\n';
			} 
			
			if(txt_time.getText().toString().equals("")) {
				validated = validated && false;
				error_message += "- please fill Time fields." + '\n';			
			}
			
			if(spn_light.getSelectedItemPosition() == 0)  {
				validated = validated && false;
				error_message += "- please fill Light Condition fields." + '\n';			
			} 
			
			// On success the error box is hidden, in case an earlier failed attempt showed it.
			if(validated == true) {
				txt_error_message.setVisibility(View.GONE);
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.GONE);
				Intent intent = new Intent(getApplicationContext(), Entry5Activity.class);
				survey.setDate(txt_date.getText().toString());				
				survey.setTime(txt_time.getText().toString());
				// The stored light value is taken from Helper.lightCondition_value by spinner
				// position. That array must line up with the spinner entries, including the
				// placeholder at index 0.
				survey.setLight(Helper.lightCondition_value[spn_light.getSelectedItemPosition()]);
				if(addStatus != true) {
					intent.putExtra("surveyId", surveyId);
					intent.putExtra("addStatus", false);
					// Edit mode saves the changes under the survey's id before moving on, so
					// surveyId must hold a number or parseLong throws. The Context set in onResume
					// is then cleared, because the survey is serialized into the intent and a
					// Context is not Serializable.
					survey.update(Long.parseLong(surveyId));
					survey.setContext(null);
				}
				intent.putExtra("survey", survey);
				intent.putExtra("demoStatus", demoStatus);
				startActivity(intent);
				return true;
			} else {
				// All collected messages are shown together, one per line, and the screen stays
				// where it is.
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.VISIBLE);
				txt_error_message.setVisibility(View.VISIBLE);
				txt_error_message.setText(error_message);
				return true;
			}
		}
		case android.R.id.home: {
			super.onBackPressed();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * public void with a single View parameter is the signature the android:onClick layout
	 * attribute requires. The fragment is given txt_time as the field it works on.
	 */
	public void showTimePickerDialog(View v) {
		DialogFragment newFragment  = new TimePickerFragment(txt_time);
        newFragment.show(getFragmentManager(), "timePicker");
	}
	
	/**
	 * Same pattern as the time picker, with txt_date as the fragment's field.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment(txt_date);
		newFragment.show(getFragmentManager(), "datePicker");
	}
	
	/**
	 * Runs on first display and again on every return to this screen. In edit mode this resets the
	 * fields to the stored values each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(addStatus != true) {
			survey.setContext(getApplicationContext());
			survey.getData(Long.parseLong(surveyId));
			txt_date.setText(survey.getDate());
			txt_time.setText(survey.getTime());
			// getPosition matches the stored light value against the adapter's items by equality.
			// The stored value must equal one of the displayed entries for the right item to be
			// selected.
			ArrayAdapter lightCondition = (ArrayAdapter)spn_light.getAdapter();
			int spinnerPosition = lightCondition.getPosition(survey.getLight());
			spn_light.setSelection(spinnerPosition);
		}
	}
	
	/**
	 * Handles its request the same way as the LogoutTask in Entry3Activity: doInBackground records
	 * the response in fields and onPostExecute acts on the status code.
	 */
	public class LogoutTask extends AsyncTask<HttpPost, String, String> {

		private String HttpContent ;		 
		private List<Cookie> cookies ;
		private Header[] headers;
		private StatusLine statusLine;	
		
		@Override
		protected void onPreExecute() {			
		}

		@Override
		protected String doInBackground(HttpPost... requests) {

			try {

				HttpClient client = new DefaultHttpClient();
				// Sends only the first request. An empty argument list throws here, the catch
				// absorbs it, and statusLine stays null.
				HttpResponse response = client.execute(requests[0]);
				statusLine = response.getStatusLine();				
				headers = response.getAllHeaders();
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();                            

				HttpEntity httpEntity = response.getEntity();
				InputStream inputStream = httpEntity.getContent();

				// The body is decoded as ISO-8859-1, and line breaks are dropped as the lines are
				// appended.
				BufferedReader in=new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"),8);
				StringBuilder str=new StringBuilder();
				String line=null;
				while((line = in.readLine()) != null){
					str.append(line);
				}
				inputStream.close();
				HttpContent = str.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// statusLine is set as soon as a response arrives, HttpContent only once the body has
			// been read. After any exception this returns null.
			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);    		  
		}

		@Override
		protected void onPostExecute(String result) {			
			// request failed before any response arrived
			if(statusLine == null) {
				return;
			}
			int responseCode = statusLine.getStatusCode(); 
			String errorMessage  = "";
			// A 204 reply ends the session: the static JSESSIONID and the saved preference are
			// both cleared, then the app returns to an existing MainActivity.
			if(responseCode == HttpStatus.SC_NO_CONTENT) {
				Helper.JSESSIONID = null;						
				Preference myPref = new Preference(getApplicationContext());
				myPref.setSession("");
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} 	
			else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST && HttpContent != null){			
				try{
					JSONObject rootResponse = new JSONObject(HttpContent);
					JSONArray errorsJSONArray = rootResponse.getJSONArray("errors");													
					for (int i = 0; i < errorsJSONArray.length(); i++) {
						JSONObject fieldJSONObject = errorsJSONArray.getJSONObject(i);
						errorMessage += fieldJSONObject.getString("message") + "\n";						  
					}		
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
				catch (JSONException e) {
					e.printStackTrace();					
				}    				
			}   
		}
	}
}
