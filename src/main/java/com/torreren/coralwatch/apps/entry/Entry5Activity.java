/*
 * Collects the activity, depth and temperature for a survey object passed in through the launching
 * intent, then forwards that survey to Entry6Activity when the Next action is chosen. The intent
 * extras demoStatus, addStatus, surveyId and survey are read once in onCreate and kept in fields
 * that the menu handler and onResume share. In edit mode (addStatus false), onResume reloads the
 * survey from storage by its id and fills the form, and Next writes the changes back with update
 * before moving on; in add mode nothing is stored here. LogoutTask posts a request off the main
 * thread and reacts to the response status back on it.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import com.torreren.coralwatch.utils.Local;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry5Activity extends Activity {
	/**
	 * Both flags are overwritten from intent extras in onCreate, so these defaults apply only when
	 * the launching intent lacks them.
	 */
	Boolean demoStatus = false;
	Boolean addStatus = true; // status for add new record
	
	Survey survey;
	/**
	 * Row id of the stored survey as text; it is read only in edit mode, where it is parsed with
	 * Long.parseLong and so must then hold a number.
	 */
	String surveyId;
	EditText txt_depth;	
	EditText txt_temperature;
	CheckBox chk_no_depth;
	CheckBox chk_no_temperature;
	Spinner spn_activity;
	Spinner spn_depth;
	Spinner spn_temperature;
	
	TextView txt_error_message;
	TextView txt_error_message_label;
	LinearLayout error_box;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.entry5);
        
        // back action
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        getActionBar().setDisplayUseLogoEnabled(false);
           
        //	get selected survey
        Intent intent = getIntent();
        
        // status demo application
        this.demoStatus = intent.getBooleanExtra("demoStatus", false);
        // status add new record
        this.addStatus = intent.getBooleanExtra("addStatus", true);
        
        // change title page when mode demo
        if (!this.demoStatus) {
			setTitle("");
		} else {
			setTitle("DEMO");
		}   
        
        // survey id and data passed from the previous step
        surveyId = intent.getStringExtra("surveyId");
        // Edits to this object travel forward as the survey extra put into the next intent on
        // Next, and in edit mode also through the update call.
        survey = (Survey) intent.getSerializableExtra("survey");
        
        txt_depth = (EditText) findViewById(R.id.txt_depth);
        txt_depth.setText("");
        txt_temperature = (EditText) findViewById(R.id.txt_temperature);
        txt_temperature.setText("");
        chk_no_depth = (CheckBox) findViewById(R.id.chk_no_depth);
        chk_no_temperature = (CheckBox) findViewById(R.id.chk_no_temperature);
        spn_activity = (Spinner) findViewById(R.id.spn_activity);
        // Position 0 of the activity spinner counts as nothing chosen in the Next validation, so
        // starting there forces the user to pick an activity.
        spn_activity.setSelection(0);
        spn_depth = (Spinner) findViewById(R.id.spn_depth);
        spn_temperature = (Spinner) findViewById(R.id.spn_temperature);
        
        error_box = (LinearLayout) findViewById(R.id.error_box);
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView)findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.GONE);
		
		txt_error_message_label = (TextView)findViewById(R.id.txt_error_message_label);
		txt_error_message_label.setVisibility(View.VISIBLE);
		
		error_box.setVisibility(View.GONE);
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.entry, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {        
        // case when back home to the title bar
        case android.R.id.home:    
        	// The up arrow behaves like the back key, returning to whichever activity is below
        	// this one in the stack rather than to a fixed parent.
        	super.onBackPressed();
        	return true;

        case R.id.action_profile:
            startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
            return true;
        
        case R.id.action_home:
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // If MainActivity is already in the task, CLEAR_TOP closes the activities above it,
            // which drops these unfinished entry steps.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
            
        case R.id.action_info:
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            return true;
    
        case R.id.action_next:
        	// Errors build up as dash-prefixed lines so further checks can add to one message;
        	// only the activity spinner is checked here.
        	String error = "";
        	Boolean status = true;
        	// validation
			if (spn_activity.getSelectedItemPosition() == 0) {
				status = false;
				error+= "- please fill Activity fields." + '\n';
			}
        	
        	if (status) {
        		txt_error_message.setVisibility(View.GONE); 
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.GONE);
			} else {
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.VISIBLE);
				txt_error_message.setVisibility(View.VISIBLE);					
				txt_error_message.setText(error);				
				// Returning true keeps the user on this step with the message shown; no survey
				// field has been changed yet.
				return true;				
			}
        	
        	// depth
        	if (spn_depth.getSelectedItemPosition() == 0) {
        		// if Meter
        		survey.setDepth(txt_depth.getText().toString());
        		
        	} else if (!chk_no_depth.isChecked()) {
        		// if feet
        		survey.setDepth(Local.feetToMeter(Double.parseDouble(txt_depth.getText().toString())));      		
        	} 
        	
        	// A checked box skips the conversion above and stores "0" whatever was typed.
        	if (chk_no_depth.isChecked()) {
        		survey.setDepth("0");
        	}
        	
        	
        	// temperature
        	if (spn_temperature.getSelectedItemPosition() == 0) {
        		// if Celcius
        		survey.setTemperatur(txt_temperature.getText().toString());
        	} else if (!chk_no_temperature.isChecked()) {
        		// if Ferenheit
        		survey.setTemperatur(Local.ferenheitToCelcius(Double.parseDouble(txt_temperature.getText().toString())));
        	}
        	
        	// A checked box skips the conversion above and stores "0" whatever was typed.
        	if (chk_no_temperature.isChecked()) {
        		survey.setTemperatur("0");
        	}
        	
        	// activity
        	survey.setActivity(Helper.activity_value[spn_activity.getSelectedItemPosition()]);

        	
        	// By now the activity has been set from Helper.activity_value at the chosen spinner
        	// position, so that array is indexed in the spinner's order; the survey then goes to
        	// Entry6Activity with the demo flag.
        	intent = new Intent(getApplicationContext(), Entry6Activity.class);

        	// save update
        	if (!this.addStatus) {
        		// In edit mode the id and addStatus false are passed on, so Entry6Activity also
        		// reloads and updates this same record.
        		intent.putExtra("surveyId", this.surveyId);
        		intent.putExtra("addStatus", false);
        		
				// The form values are written to storage now, using the application context that
				// onResume attached in edit mode; that context is cleared afterwards, before the
				// survey is put into the intent.
				survey.update(Long.parseLong(surveyId));
				survey.setContext(null);
			}
        	
        	intent.putExtra("survey", this.survey);
        	// send value demoStatus
        	intent.putExtra("demoStatus", this.demoStatus);
            startActivity(intent);
            
            
            return true;
    
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }	
	
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// In edit mode each resume reloads the survey from storage, replacing what the form shows.
    	// Depth and temperature come back as stored, which is meters and Celsius after the
    	// conversion done on Next, so the unit spinners are set back to meters and Celsius.
    	if (!this.addStatus) {
    		  		
    		survey.setContext(this.getApplicationContext());
    		survey.getData(Long.parseLong(surveyId));
    		
    		txt_depth.setText(survey.getDepth());
    		spn_depth.setSelection(0);
    		
    		txt_temperature.setText(survey.getTemperatur());
    		spn_temperature.setSelection(0);
    		
    		ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) this.spn_activity.getAdapter();
    		// ArrayAdapter.getPosition looks the stored activity up among the adapter's items by
    		// equals and returns -1 when none matches.
    		int position = adapter.getPosition(survey.getActivity());
    		spn_activity.setSelection(position);
    		   		
    	}
    }
    
    /**
     * Runs one HttpPost on a background thread and handles the response status on the main thread.
     * As an inner class it uses this activity's context and startActivity. Only the first request
     * given to execute is sent.
     */
    public class LogoutTask extends AsyncTask<HttpPost, String, String> {
    	private StatusLine statusLine;
        private Header[] headers;
        private String HttpContent;
        private List<Cookie> cookies;
    	
		@Override
		protected String doInBackground(HttpPost... params) {
			// A new client is made for each run, so its cookie store holds only cookies set during
			// this request.
			DefaultHttpClient httpClient = new DefaultHttpClient();
						
			try {
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(params[0]);
	            
				this.statusLine = response.getStatusLine();
	            this.headers = response.getAllHeaders();
	            this.cookies = httpClient.getCookieStore().getCookies();
	            
	            InputStream is = response.getEntity().getContent();
	            // The body is decoded as ISO-8859-1 with an 8-character buffer, and its lines are
	            // joined without separators, so line breaks in the response are lost.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(
	            		is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            is.close();
	            this.HttpContent = sb.toString();
	            
	            return this.HttpContent; 
	            
			} catch (Exception e) {
				// Any failure, such as a network error, is only logged, and the method returns
				// HttpContent, which is still null at that point.
				e.printStackTrace();
			} 
			
			return this.HttpContent; 
			
		}
		
		@Override
	    protected void onProgressUpdate(String... values) {
	        super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// request failed before any response arrived
	    	if (statusLine == null) {
	    		return;
	    	}
	    	
	    	String message = "";
	    	// 204 No Content when logout
	    	int status = this.statusLine.getStatusCode();
	    	
	    	// A 204 clears both the in-memory session id and the stored session, then returns to
	    	// MainActivity with CLEAR_TOP; statuses other than 204 and 400 are ignored.
	    	if (status == HttpURLConnection.HTTP_NO_CONTENT) {
				// remove cookie
				Helper.JSESSIONID = null;
				
				// flush session
    			Preference pref = new Preference(getApplicationContext());
				pref.setSession("");
				
				// to main menu
				Intent i = new Intent(getApplicationContext(), MainActivity.class);	
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else if (statusLine.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
	    		
	    		// get errors from request server
	    		JSONObject json_data;
	    		try {
					// A 400 body is expected to be an object with an errors array whose items each
					// carry a message; the messages are shown one per line in a long toast. A body
					// of any other shape only logs the JSONException and shows nothing.
					json_data = new JSONObject(this.HttpContent);
					
					JSONArray errors = json_data.getJSONArray("errors");
					for (int i = 0; i < errors.length(); i++) {
						JSONObject obj = errors.getJSONObject(i);
						message+= obj.getString("message")+"\n";
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
	    		}
	    } 
	    
	    @Override
	    protected void onPreExecute() {
	        
	    }    	
    	
    }    
}
