/*
 * Shows the reef chosen earlier in survey entry and copies that reef's stored coordinates into the
 * survey. It then offers three ways to fix the survey position: a map, a GPS reading, or the
 * reef's own location. onCreate reads the survey and its flags from the launching intent, looks up
 * the reef, and sets the shared Helper.mode from current connectivity. Each button handler then
 * forwards the survey and the same flags to the next screen. The nested LogoutTask posts a request
 * and, on a 204 reply, clears the stored session and returns to MainActivity.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torreren.coralwatch.apps.AboutActivity;
import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.ProfileActivity;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class Entry3Activity extends Activity{
	 
	Survey survey;
	TextView txt_reef;
	TextView txt_country;
	TextView txt_latitude;
	TextView txt_longitude;
	TextView txt_mode;
	RelativeLayout modeLayout;
	Boolean demoStatus = false;
	/**
	 * True while a new survey is being entered; false when an existing one, named by surveyId, is
	 * being edited, in which case each forward button also passes surveyId and addStatus=false.
	 */
	Boolean addStatus = true;
	String surveyId;
	String gpsMode;
	Button btnMap;
	Button btnGps;
	Button btnReefLocation;
	/**
	 * Read from the intent and passed on unchanged to every screen launched from here.
	 */
	Boolean addReef = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry3);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(false);
		
		Intent i = getIntent();
		demoStatus = i.getBooleanExtra("demoStatus", false);
		addStatus = i.getBooleanExtra("addStatus", true);
		addReef = i.getBooleanExtra("addReef", false);
		
		if(demoStatus != true) setTitle("");
			else setTitle("DEMO");
		surveyId = i.getStringExtra("surveyId");
		// The survey extra is required: its country and reef are read a few lines below with no
		// null check.
		survey = (Survey)i.getSerializableExtra("survey");		
		btnMap = (Button)findViewById(R.id.btn_map);
		final ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		txt_mode = (TextView)findViewById(R.id.txt_mode);
		txt_reef = (TextView)findViewById(R.id.txt_reef);
		txt_country = (TextView)findViewById(R.id.txt_country);
		txt_latitude = (TextView)findViewById(R.id.txt_latitude);
		txt_longitude = (TextView)findViewById(R.id.txt_longitude);
		
		// Looks up the stored reef by the country and reef name already on the survey. Its
		// latitude and longitude are copied into the survey, so every screen launched from here
		// starts from the reef's coordinates.
		Reef reef = new Reef(getApplicationContext());
		reef.getData(survey.getCountry(), survey.getReef());
		survey.setLatitude(reef.getLatitude());
		survey.setLongtitude(reef.getLongitude());
		
		txt_reef.setText(reef.getReefName());
		txt_country.setText(reef.getCountry());
		txt_latitude.setText(reef.getLatitude());
		txt_longitude.setText(reef.getLongitude());
		
		modeLayout = (RelativeLayout)findViewById(R.id.footer);
		// Connectivity is sampled once, at creation. Helper.mode is a shared static, so later
		// screens see this value until something else sets it. A null NetworkInfo means there is
		// no active network and counts as offline.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			Helper.mode = 1;
			txt_mode.setText(getString(R.string.entry3_online_mode));
			modeLayout.setBackgroundResource(R.color.online_mode_text_background);
	    } 
		else {
			Helper.mode = 0;
			txt_mode.setText(getString(R.string.entry3_offline_mode));
			modeLayout.setBackgroundResource(R.color.offline_mode_text_background);
		}
		
		// The map needs a connection, so its button only works online; offline the GPS and
		// reef-location buttons still work.
		if(Helper.mode == 1) btnMap.setEnabled(true);
			else btnMap.setEnabled(false);
		
		btnMap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Helper.mode is read at click time rather than captured, so the branch follows
				// its current value. The offline branch opens the GPS screen with gpsMode "gps",
				// exactly as btnGps does.
				if(Helper.mode == 1) {
					Intent intent = new Intent(getApplicationContext(), EntryMapActivity.class);
					intent.putExtra("survey", survey);
					intent.putExtra("demoStatus", demoStatus);
					intent.putExtra("addReef", addReef);
					// Only edit mode forwards the survey id; in add mode neither extra is sent.
					if(addStatus != true) {
						intent.putExtra("surveyId", surveyId);
						intent.putExtra("addStatus", false);
					}
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), EntryGpsActivity.class);
					intent.putExtra("survey", survey);
					intent.putExtra("demoStatus", demoStatus);
					intent.putExtra("addReef", addReef);
					intent.putExtra("gpsMode", "gps");
					if(addStatus != true) {
						intent.putExtra("surveyId", surveyId);
						intent.putExtra("addStatus", false);
					}
					startActivity(intent);
				}	
			}
		});
		
		btnGps = (Button)findViewById(R.id.btn_gps);		
		btnGps.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				Intent intent = new Intent(getApplicationContext(), EntryGpsActivity.class);
				intent.putExtra("survey", survey);
				intent.putExtra("demoStatus", demoStatus);
				intent.putExtra("addReef", addReef);
				intent.putExtra("gpsMode", "gps");
				if(addStatus != true) {
					intent.putExtra("surveyId", surveyId);
					intent.putExtra("addStatus", false);
				}
				startActivity(intent);				
			}
		});
		
		btnReefLocation = (Button)findViewById(R.id.btn_reeflocation);		
		btnReefLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				// Skips the map and GPS steps and goes straight to the result screen, carrying the
				// reef coordinates copied into the survey in onCreate.
				Intent intent = new Intent(getApplicationContext(), EntryMapResultActivity.class);
				intent.putExtra("survey", survey);
				intent.putExtra("demoStatus", demoStatus);
				intent.putExtra("addReef", addReef);
				// gpsMode marks the position as the reef's stored coordinates ("reef") rather than
				// a GPS fix ("gps"); no screen reads it.
				intent.putExtra("gpsMode", "reef");
				if(addStatus != true) {
					intent.putExtra("surveyId", surveyId);
					intent.putExtra("addStatus", false);
				}
				startActivity(intent);				
			}
		});
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entry, menu);
        MenuItem nextItem = menu.findItem(R.id.action_next);
        // The shared entry menu carries a Next item; this screen hides it, so moving forward goes
        // through the three buttons.
        nextItem.setVisible(false);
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
            // CLEAR_TOP finishes the activities above an existing MainActivity on the back stack
            // instead of stacking another copy.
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
			if(Helper.mode == 1) {
				Intent intent = new Intent(getApplicationContext(), EntryMapActivity.class);
				intent.putExtra("survey", survey);
				intent.putExtra("demoStatus", demoStatus);
				intent.putExtra("addReef", addReef);
				if(addStatus == true) {
					intent.putExtra("surveyId", surveyId);
					intent.putExtra("addStatus", false);
				}
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(), EntryGpsActivity.class);
				intent.putExtra("survey", survey);
				intent.putExtra("demoStatus", demoStatus);
				intent.putExtra("addReef", addReef);
				if(addStatus == true) {
					intent.putExtra("surveyId", surveyId);
					intent.putExtra("addStatus", false);
				}
				startActivity(intent);
			}	        
            return true;
        }
        case android.R.id.home: {
			// The action-bar up arrow behaves like the back key and returns to the previous
			// screen.
			super.onBackPressed();
			return true;
        }
        default:
			return super.onOptionsItemSelected(item);
		}
    }
	
	/**
	 * Runs one HttpPost off the main thread. doInBackground stores the status line, headers and
	 * cookies in fields, and onPostExecute, which runs afterwards on the main thread, reads them
	 * back.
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
				// Only the first request is sent. With no argument the index throws, the catch
				// below absorbs it, and onPostExecute then sees a null statusLine.
				HttpResponse response = client.execute(requests[0]);
				statusLine = response.getStatusLine();				
				headers = response.getAllHeaders();
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();                            

				HttpEntity httpEntity = response.getEntity();
				InputStream inputStream = httpEntity.getContent();

				// Decodes the body as ISO-8859-1 with an 8-character buffer. readLine drops line
				// breaks, so a multi-line body is joined into one string; JSON parsing does not
				// depend on those breaks.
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
			// 204 No Content means the logout succeeded. Both the in-memory JSESSIONID and the
			// persisted session are cleared before returning to MainActivity.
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
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
