/*
 * Second step of survey entry: the user picks a country and one of its reefs, can add a new reef
 * through a dialog, and the choice is checked before the survey moves on to Entry3Activity.
 * Choosing a country refills the reef spinner from Reef.getReefList, and the add-reef dialog does
 * the same after saving the new name. When addStatus is false the activity edits a stored survey:
 * onResume loads it by surveyId and preselects both spinners, and Next writes the changes back
 * with Survey.update. LogoutTask posts a request off the UI thread and, on a 204 reply, clears the
 * stored session.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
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

public class Entry2Activity extends Activity {
	/**
	 * Filled from Helper.country_list; its selection decides which reef names spn_reef shows.
	 */
	Spinner spn_country;
	/**
	 * Its adapter is replaced whenever the country changes, a reef is added, or onResume loads a
	 * stored survey; position 0 is rejected by the Next check.
	 */
	Spinner spn_reef;
	
	// ADD NEW REEF
	String reefName;
	/**
	 * Opens the add-reef dialog for the selected country.
	 */
	Button btn_add_reef;
	
	// ERROR MESSAGE
	LinearLayout error_box;
	/**
	 * Shown only when the Next check fails, with one line per missing field.
	 */
	TextView txt_error_message;
	TextView txt_error_message_label;
	
	/**
	 * Comes from the intent; country and reef are written into it before it is passed to
	 * Entry3Activity.
	 */
	Survey survey;
	/**
	 * Parsed with Long.parseLong only in edit mode, in onResume and on Next.
	 */
	String surveyId;
	
	/**
	 * Read from the intent and forwarded unchanged; it only changes the title here.
	 */
	Boolean demoStatus = false;
	
	/**
	 * True means a new survey; false switches onResume and Next to loading and updating the stored
	 * survey.
	 */
	Boolean addStatus = true;
	
	// ENTRY 2 INFO
	TextView txt_entry2_info1;
	TextView txt_entry2_info2;
	
	/**
	 * Set once a reef has been added through the dialog, then forwarded to Entry3Activity as
	 * "addReef".
	 */
	Boolean addReef = false;
	/**
	 * Lets the country listener skip its first callback, so the reef adapter that onResume builds
	 * in edit mode is not replaced by it.
	 */
	Boolean initReef = true;	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry2);		
		
		// Up navigation in the action bar, without logo.
		final ActionBar actionBar = getActionBar();
		// Home-as-up sends the home item through onOptionsItemSelected, which goes back.
		actionBar.setDisplayHomeAsUpEnabled(true);				
		actionBar.setDisplayUseLogoEnabled(false);
		
		Intent intent = getIntent();		
		// Both extras fall back to defaults, so a plain launch means a new, non-demo survey.
		demoStatus = intent.getBooleanExtra("demoStatus",false);
		addStatus = intent.getBooleanExtra("addStatus", true);
		
		if (!demoStatus) {
            setTitle("");
        } else {
            setTitle("DEMO");
        }
		
		surveyId = intent.getStringExtra("surveyId");
		
		survey = (Survey) intent.getSerializableExtra("survey");
			
		// SPINNER COUNTRY LIST
		spn_country = (Spinner) findViewById(R.id.spn_country);
						
		Reef country = new Reef(getApplicationContext());
		
		String[] cList = Helper.country_list;
		
		ArrayAdapter<String> spinnerArrayAdapt = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cList);
		spinnerArrayAdapt
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_country.setAdapter(spinnerArrayAdapt);
		// Position 0 counts as "no country" in the Next check, so the screen starts unfilled.
		spn_country.setSelection(0);
		spn_country
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						
						// the first selection event only clears the init flag
						if(!initReef)
						{							
							// The reef list is looked up by the country's display text, so stored
							// reefs are keyed by that text.
							String cString = spn_country.getSelectedItem()
									.toString();
							
							Reef reefObj = new Reef(getApplicationContext());
							List<String> list = new ArrayList<String>();
							list = reefObj.getReefList(cString);

							
							
							// Uses R.layout.spinner_item for the closed spinner and overrides only
							// the drop-down rows.
							ArrayAdapter<String> spinnerArrayAdapt =
									new ArrayAdapter<String>(Entry2Activity.this, R.layout.spinner_item,
											android.R.id.text1, list)
									{
				
				            @Override
				            public View getDropDownView(int position, View convertView,
				                    ViewGroup parent) {
				                View v = super.getDropDownView(position, convertView, parent);
				                // The post defers the change to the UI message queue, so it runs
				                // after the row has been handed back to the spinner.
				                v.post(new Runnable() {
				                    @Override
				                    public void run() {
				                        // let long reef names wrap
				                    	final TextView tv = (TextView)v.findViewById(android.R.id.text1);
				                        tv.setSingleLine(false);
				                    }
				                });
				                return v;
				            }
				            
				            
								};
							spinnerArrayAdapt
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// spn_reef is assigned further down in onCreate, which has finished
							// before any selection callback can run.
							spn_reef.setAdapter(spinnerArrayAdapt);
							// Resetting to 0 stops a reef of the previous country from staying
							// selected; 0 fails the Next check, so the user must choose again.
							spn_reef.setSelection(0);
						}
						else
						{
							initReef = false;
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// SPINNER LIST
		spn_reef = (Spinner) findViewById(R.id.spn_reef);
		
		// ADD REEF BUTTON
		btn_add_reef = (Button) findViewById(R.id.btn_add_reef);
		btn_add_reef.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String countryString = spn_country.getSelectedItem().toString();								
				
				// Without a usable country the new reef would have no list to join, so that branch
				// only shows a prompt to select one.
				if (!countryString.equals("")) {														
					
					LayoutInflater li = LayoutInflater.from(Entry2Activity.this);
				   View promptsView = li.inflate(R.layout.alert_add_reef, null);
				   
				   AlertDialog.Builder builder = new AlertDialog.Builder(Entry2Activity.this);
				   
				   builder.setTitle(getString(R.string.entry2_add_new_reef));					  	   
				   builder.setView(promptsView);
				   
				   final EditText input = (EditText) promptsView.findViewById(R.id.edittext);					   
					   
					  // set dialog buttons
					  builder
						.setPositiveButton(getString(R.string.entry2_ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
									reefName = input.getText().toString();
									
									Reef reefObj = new Reef(getApplicationContext());
									// The new name is saved first, so the reload just below
									// already includes it.
									reefObj.addReefName(spn_country.getSelectedItem().toString(), reefName);
								
									String cString = spn_country.getSelectedItem()
											.toString();
									
									List<String> list = new ArrayList<String>();
									list = reefObj.getReefList(cString);
		
									ArrayAdapter<String> spinnerArrayAdapt =
										new ArrayAdapter<String>(Entry2Activity.this, R.layout.spinner_item,
												android.R.id.text1, list)
													{
										
										@Override
							            public View getDropDownView(int position, View convertView,
							                    ViewGroup parent) {
							                View v = super.getDropDownView(position, convertView, parent);
							                v.post(new Runnable() {
							                    @Override
							                    public void run() {
							                        // let long reef names wrap
							                    	final TextView tv = (TextView)v.findViewById(android.R.id.text1);
							                        tv.setSingleLine(false);
							                    }
							                });
							                return v;
							            }
				
									};
									spinnerArrayAdapt
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spn_reef.setAdapter(spinnerArrayAdapt);
									// Selection goes back to 0 rather than to the new reef, so the
									// user still has to pick it before Next passes.
									spn_reef.setSelection(0);
									
									addReef = true;
									
									LayoutInflater li = LayoutInflater.from(Entry2Activity.this);
								   // A second, information-only dialog follows the add; its single
								   // button just closes it.
								   View promptsView = li.inflate(R.layout.alert_add_reef_confirm, null);
								   
								   AlertDialog.Builder builder = new AlertDialog.Builder(Entry2Activity.this);
								   
								   builder.setTitle(getString(R.string.entry2_information));	
								   
								   builder.setView(promptsView);																	  
								   
								   
								// set dialog button
									  builder
										.setNegativeButton(getString(R.string.entry2_ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
									  // show it
									  builder.show();
								   
								   
							}
						  })
						.setNegativeButton(getString(R.string.entry2_cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								
							}
						});
					 
					  // show it
					  builder.show();		
				} else {
			
					// set title		
					AlertDialog.Builder builder = new AlertDialog.Builder(Entry2Activity.this);
					builder.setTitle("Opps");
					builder.setMessage(getString(R.string.entry2_please_select_country));
					//Add the buttons
					builder.setPositiveButton(getString(R.string.entry2_ok), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		                   // User clicked OK button
		    			dialog.cancel();
		               }
		});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();	
		  }
			}			
		});

		error_box = (LinearLayout) findViewById(R.id.error_box);
		// The error box starts hidden; the label inside it stays visible, so showing the box shows
		// the label as well.
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView) findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.GONE);
		txt_error_message_label = (TextView) findViewById(R.id.txt_error_message_label);		
		txt_error_message_label.setVisibility(View.VISIBLE);
		error_box.setVisibility(View.GONE);
		
		// ENTRY 2		
		txt_entry2_info1 = (TextView) findViewById(R.id.txt_entry2_info1);
		txt_entry2_info2 = (TextView) findViewById(R.id.txt_entry2_info2);
		// The info string contains HTML markup, so it is parsed instead of shown as raw text.
		txt_entry2_info2.setText(Html.fromHtml(getString(R.string.entry2_info)));
	}

	/** ACTION BAR **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home: {
			// app icon in action bar clicked; go back
			super.onBackPressed();
			return true;
		}
		case R.id.action_info: {
			Intent intent = new Intent(getApplicationContext(),
					AboutActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.action_next: {
			String error = "";		
			boolean proceed = true;
			
			// Using <= 0 catches both -1 (no item, such as an empty reef list) and the first
			// entry.
			if(spn_reef.getSelectedItemPosition() <= 0)
			{
				// Messages build up line by line, so with neither spinner set the box shows two
				// lines, reef first.
				error += "" + 
							"- please fill in reef name\u2019." +
							'\n';
				proceed = false;
			}
			
			if(spn_country.getSelectedItemPosition() == 0)
			{
				error += "- please fill Country fields.\n";
				proceed = false;
			}		
			
			if (proceed) {
				txt_error_message.setVisibility(View.GONE);
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.GONE);
			} else {
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.VISIBLE);
				txt_error_message.setVisibility(View.VISIBLE);
				txt_error_message.setText(error);
				// Returning here keeps the user on this screen with the errors shown.
				return true;
			}		
			
			Intent intent = new Intent(getApplicationContext(),
					Entry3Activity.class);
			// The spinners' display strings become the survey's stored country and reef.
			survey.setCountry(spn_country.getSelectedItem().toString());
			survey.setReef(spn_reef.getSelectedItem().toString());
			
			// UPDATE
			if(!addStatus)
			{
				intent.putExtra("surveyId", surveyId);
				intent.putExtra("addStatus", false);
				
				// surveyId must be numeric here, otherwise parseLong throws NumberFormatException.
				long sId = Long.parseLong(surveyId);
				survey.update(sId);
				// The context is cleared before the survey goes into the intent; onResume sets it
				// again before the next getData.
				survey.setContext(null);
			}		
			
			intent.putExtra("survey", survey);			
			intent.putExtra("demoStatus",demoStatus);
			intent.putExtra("addReef", addReef);
			startActivity(intent);
			return true;
		}
		case R.id.action_home: {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			// CLEAR_TOP drops the entry screens above an existing MainActivity instead of stacking
			// a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		case R.id.action_profile: {
			Intent intent = new Intent(getApplicationContext(),
					ProfileActivity.class);
			startActivity(intent);
			return true;
		}
		}

		// Items not handled above go to the default handling.
		return super.onOptionsItemSelected(item);		
	}	
	
	@Override
    protected void onResume() {
        super.onResume();		
						
		// get saved data if not add status
		if(!addStatus)
		{
			survey.setContext(getApplicationContext());
			long sId = Long.parseLong(surveyId);
			// Fills the survey's fields from storage, including the country and reef read next.
			survey.getData(sId);
			
			// COUNTRY
			int pos = ((ArrayAdapter) spn_country.getAdapter()).getPosition(survey.getCountry());			
			// setSelection alone does not refill the reef list, because the listener ignores its
			// first call; the list is built below instead.
			spn_country.setSelection(pos);
			
			// load reef by country
			String cString = spn_country.getSelectedItem().toString();			
			Reef reef = new Reef(getApplicationContext());			
			List<String> list = new ArrayList<String>();			
			list = reef.getReefList(cString);

			ArrayAdapter<String> spinnerArrayAdapt =
					new ArrayAdapter<String>(Entry2Activity.this, R.layout.spinner_item,
							android.R.id.text1, list)
							{

				@Override
	            public View getDropDownView(int position, View convertView,
	                    ViewGroup parent) {
	                View v = super.getDropDownView(position, convertView, parent);
	                v.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        // let long reef names wrap
	                    	final TextView tv = (TextView)v.findViewById(android.R.id.text1);
	                        tv.setSingleLine(false);
	                    }
	                });
	                return v;
	            }
			};
					
			spinnerArrayAdapt
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spn_reef.setAdapter(spinnerArrayAdapt);						
			
			// REEF
			pos = spinnerArrayAdapt.getPosition(survey.getReef());			
			spn_reef.setSelection(pos);					
		}
	}
	
	/**
	 * Sends one HttpPost in the background; on 204 it clears the stored session and returns to
	 * MainActivity, and on 400 it toasts the server's error messages.
	 */
	public class LogoutTask extends AsyncTask<HttpPost, String, String> {

		/**
		 * These fields are written by doInBackground and read by onPostExecute, which runs after
		 * it on the UI thread.
		 */
		private String HttpContent;
		private StatusLine statusLine;
		private Header[]headers;
		private List<Cookie> cookies;
		
		@Override
		protected void onPreExecute(){		
			
		}
		
		@Override
		protected String doInBackground(HttpPost... params) {

			try {
				HttpClient client = new DefaultHttpClient();				
			
				// Launch Post Request
				HttpResponse response = client.execute(params[0]);
				
				// Get Response Code
				statusLine = response.getStatusLine();
				
				headers = response.getAllHeaders();
				
				// Get Cookies
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
										
				InputStream instream = response.getEntity().getContent();
				// The body is decoded as ISO-8859-1, and readLine drops line breaks, so a body
				// "a\nb" becomes "ab".
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		        instream.close();
				
		        HttpContent = sb.toString();		       				
				
			} catch (Exception e) 
			{
				// Any failure is only logged; if execute itself failed, statusLine stays null and
				// the null content is returned.
				e.printStackTrace();									
			}	
			
			return HttpContent;
		}
		
		@Override
		protected void onProgressUpdate(String... progress){
			
			super.onProgressUpdate(progress);				
		}
		
		@Override
		protected void onPostExecute(String results) {			
			
			String errorMessage = "";			
			
			// request failed before any response arrived
			if(statusLine == null)
			{
				// A null statusLine means no response arrived, so nothing is cleared or shown.
				return;
			}
			
			// 204 is treated as a successful logout: the session is removed from memory and from
			// preferences.
			if(statusLine.getStatusCode() == HttpStatus.SC_NO_CONTENT)
			{
				// remove sessionId from helper
				Helper.JSESSIONID = null;						
												
				// clear session in preferences
				Preference pref = new Preference(getApplicationContext());					
				pref.setSession("");
								
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				startActivity(intent);
			}
			else if(statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST && HttpContent != null)
			{
				try
				{
					JSONObject jObject = new JSONObject(HttpContent);
	    			// The body must hold an "errors" array of objects with a "message" string;
	    			// each message becomes one line of the toast.
	    			JSONArray jErrorArray = jObject.getJSONArray("errors");
	    			
	    			for(int i = 0; i < jErrorArray.length(); i++)
	    			{
	    				JSONObject jError = jErrorArray.getJSONObject(i);    					
	    				errorMessage += jError.getString("message") + "\n";
	    			}
	    			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
				catch(JSONException e)
				{
					// Malformed JSON is only logged, and no toast is shown.
					e.printStackTrace();
				}
			}
		}		
	}
}
