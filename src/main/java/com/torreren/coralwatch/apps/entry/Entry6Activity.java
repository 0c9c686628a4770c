/*
 * Collects a free-text comment for the survey carried in the launching intent and, when the submit
 * button is pressed, either saves the survey or passes it to ConfirmActivity. The route depends on
 * addStatus from the intent and on Helper.mode: a mode of 1 sends the survey to ConfirmActivity,
 * and any other value saves it here. In edit mode, onResume reloads the survey from storage by
 * surveyId and shows its stored comment. LogoutTask handles requests the same way as the one in
 * Entry5Activity, acting on a 204 or 400 reply.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torreren.coralwatch.apps.AboutActivity;
import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.ProfileActivity;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.apps.SurveyActivity;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;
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

public class Entry6Activity extends Activity {
	Boolean demoStatus = false;
	Boolean addStatus = true; // status for add new record
	
	Survey survey;
	String surveyId;
	EditText txt_comment;
	Button btn_submit;
	
	TextView txt_error_message;
	TextView txt_error_message_label;
	LinearLayout error_box;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.entry6);
        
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
        // When this screen is reached from Entry5Activity in edit mode, that step has already
        // saved the record, so the reload in onResume brings back the same depth, temperature and
        // activity.
        survey = (Survey) intent.getSerializableExtra("survey");
        
        txt_comment = (EditText) findViewById(R.id.txt_comment);
  
        error_box = (LinearLayout) findViewById(R.id.error_box);
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView)findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.INVISIBLE);
		
		txt_error_message_label = (TextView)findViewById(R.id.txt_error_message_label);
		txt_error_message_label.setVisibility(View.INVISIBLE);
		
		btn_submit = (Button) findViewById(R.id.btn_submit);	
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The comment is copied from the field before any branch, so every path carries
				// the current text, even an empty one.
				survey.setComment(txt_comment.getText().toString());

				// In edit mode the record is updated in storage on both paths before leaving,
				// using the context that onResume attached.
				if (!addStatus) {
					// With mode 1 the edited survey is saved and then also handed to
					// ConfirmActivity together with its id and addStatus false.
					if (Helper.mode == 1) {
						Intent  intent = new Intent(getApplicationContext(), ConfirmActivity.class);
						
						if (!addStatus) {
							intent.putExtra("surveyId", surveyId);
							intent.putExtra("addStatus", false);
							
			          		survey.update(Long.parseLong(surveyId));
			          		
			          		survey.setContext(null);

						}
						
						intent.putExtra("survey", survey);
						// send value demoStatus
						intent.putExtra("demoStatus", demoStatus);
						startActivity(intent);
						
					} else {
						// With any other mode the survey is saved and SurveyActivity is opened
						// with only the id and prev set to edit; the survey object itself is not
						// passed.
						survey.update(Long.parseLong(surveyId));
						
						survey.setContext(null);

						Intent intent = new Intent(getApplicationContext(), SurveyActivity.class);
						intent.putExtra("surveyId", surveyId);
						intent.putExtra("prev", "edit");
						intent.putExtra("demoStatus", demoStatus);
						startActivity(intent);	
					}
				} else {
					// In add mode with mode 1, nothing is stored here; the survey goes to
					// ConfirmActivity without an id.
					if (Helper.mode == 1) {
						Intent intent = new Intent(getApplicationContext(), ConfirmActivity.class);
						intent.putExtra("survey", survey);
						intent.putExtra("demoStatus", demoStatus);
						startActivity(intent);
						
					} else {
						
						// In add mode onResume never attaches a context, so it is set here before
						// add.
						survey.setContext(getApplicationContext());

						long id = survey.add();

						// Only an id above -1 moves on to EntryRecordActivity, passing the id as
						// text and prev set to confirm; otherwise the user stays on this screen
						// and nothing is shown.
						if (id > -1) {
							Intent intent = new Intent(getApplicationContext(), EntryRecordActivity.class);
							intent.putExtra("demoStatus", demoStatus);
							intent.putExtra("surveyId", Long.toString(id));
							intent.putExtra("prev", "confirm");
							startActivity(intent);
						} 
					}
				}
			}
		});
		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {        
        // case when back home to the title bar
        case android.R.id.home:    
        	// The up arrow acts like the back key and returns to the previous activity in the
        	// stack.
        	super.onBackPressed();
        	return true;

        case R.id.action_profile:
            startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
            return true;
        
        case R.id.action_home:
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP closes the activities above an existing MainActivity in the task,
            // including these entry steps.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
            
        case R.id.action_info:
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            return true;
    
        default:
            return super.onOptionsItemSelected(item);
        }
    }	
	
	
    @Override
    protected void onResume() {
    	super.onResume();
    	if (!this.addStatus) {
    		  		
    		// In edit mode each resume reloads the record by id and puts the stored comment in the
    		// field, so text typed but not yet submitted is replaced when the screen comes back.
    		survey.setContext(this.getApplicationContext());
    		survey.getData(Long.parseLong(surveyId));
    		
    		txt_comment.setText(survey.getComment());
    		   		
    	}
    }
    
    /**
     * Handles the request and response the same way as the task in Entry5Activity, using this
     * activity's context for the toast and navigation.
     */
    public class LogoutTask extends AsyncTask<HttpPost, String, String> {
    	private StatusLine statusLine;
        private Header[] headers;
        private String HttpContent;
        private List<Cookie> cookies;
    	
		@Override
		protected String doInBackground(HttpPost... params) {
			// A new client for each run, so its cookie store holds only cookies from this request.
			DefaultHttpClient httpClient = new DefaultHttpClient();
						
			try {
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(params[0]);
	            
				this.statusLine = response.getStatusLine();
	            this.headers = response.getAllHeaders();
	            this.cookies = httpClient.getCookieStore().getCookies();
	            
	            InputStream is = response.getEntity().getContent();
	            // ISO-8859-1 decoding with an 8-character buffer; lines are joined without
	            // separators.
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
				// Failures are only logged; HttpContent is still null when it is returned here.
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
	    	
	    	// A 204 clears the in-memory and stored session and goes to MainActivity; statuses
	    	// other than 204 and 400 are ignored.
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
					// Each message from the errors array of a 400 body goes on its own line of a
					// long toast; a body of any other shape only logs the JSONException.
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
