/*
 * Collects one coral record for a survey and saves it through Record: a coral type chosen in a
 * spinner, and a lightest and darkest shade picked from a grid of 24 colour buttons. onCreate
 * reads the survey, record and origin from the launching intent, then paints and tags the grid and
 * wires the save and cancel buttons. Grid clicks go through LightestClickListener, which keeps the
 * two latest picks in selected_color and turns them into the lightest and darkest shade names that
 * save later validates and stores. When an existing record is edited, onResume reloads it and
 * rebuilds the same selection state, so save then updates the record instead of adding one.
 * LogoutTask sends a POST off the main thread and handles its status on the UI thread.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.apps.SurveyActivity;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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

public class EntryRecordActivity extends Activity {  
    
	Spinner spn_coralType;
	Button btn_save;
	Record record;
	Survey survey;
	TextView txt_error_message;
	TextView txt_error_message_label;
	TextView txt_record_title;
	LinearLayout error_box;
	
	ScrollView view_scroll;
	
	/**
	 * Shade names are taken from the text of the chosen buttons, and coralType from
	 * Helper.coral_type_value. All three start empty, and an empty lightest makes save refuse the
	 * record.
	 */
	String coralType, darkest, lightest;
	/**
	 * recordId 0 means a new record. Any positive id switches save to update mode and makes
	 * onResume load that record.
	 */
	long surveyId, recordId;
	int recordNumber;
	/**
	 * Only the value "confirm" matters: it makes a successful add reopen SurveyActivity before
	 * this screen closes.
	 */
	String prev = "";
	
	/**
	 * These hold the shade numbers 1..6 read from the tags of the lightest and darkest buttons.
	 */
	int lightestValue, darkestValue;
	
	Button darkestValueIndex, lightestValueIndex;
	
	Boolean demoStatus = false;
	
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Slot 0 holds the newest pick and slot 1 the one before it. Slot 1 is null after the very
	 * first click.
	 */
	ArrayList<Button> selected_color = new ArrayList<Button>();
	
	/**
	 * The three arrays are parallel, so index i refers to the same button, name and colour in
	 * each. That gives four rows of six shades.
	 */
	int[] button_lightest = {R.id.btn_lightest_b1, R.id.btn_lightest_b2, R.id.btn_lightest_b3, R.id.btn_lightest_b4, R.id.btn_lightest_b5, R.id.btn_lightest_b6, R.id.btn_lightest_c1, R.id.btn_lightest_c2, R.id.btn_lightest_c3, R.id.btn_lightest_c4, R.id.btn_lightest_c5, R.id.btn_lightest_c6, R.id.btn_lightest_d1, R.id.btn_lightest_d2, R.id.btn_lightest_d3, R.id.btn_lightest_d4, R.id.btn_lightest_d5, R.id.btn_lightest_d6, R.id.btn_lightest_e1, R.id.btn_lightest_e2, R.id.btn_lightest_e3, R.id.btn_lightest_e4, R.id.btn_lightest_e5, R.id.btn_lightest_e6};
    String[] coralText = {"B1", "B2", "B3", "B4", "B5", "B6", "C1", "C2", "C3", "C4", "C5", "C6", "D1", "D2", "D3", "D4", "D5", "D6", "E1", "E2", "E3", "E4", "E5", "E6"};
	/**
	 * This is the resting background of each button. It is reapplied whenever the highlight is
	 * cleared.
	 */
	String[] coralColor = {"#f6f9e8", "#f0f4c1", "#e5ea8e", "#c2cb4e", "#979d39", "#617633", "#f8eeec", "#f4c9c0", "#ea9d8b", "#c96148", "#9a3f2c", "#741b13", "#f7ede3", "#f6dabf", "#eabc8c", "#d09559", "#985d25", "#753d1a", "#f7f4e3", "#f5e9c1", "#ebd38c", "#cfad54", "#9b7e2e", "#775923",};
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.entry_record);
        getActionBar().setDisplayUseLogoEnabled(false);
        
        view_scroll = (ScrollView) findViewById(R.id.view_scroll);
        
        Intent extras = getIntent();
        demoStatus = extras.getBooleanExtra("demoStatus", false);
        recordNumber = extras.getIntExtra("recordNumber", 1);
        // The caller must pass surveyId as a decimal string. If the extra is missing,
        // Long.parseLong throws and the activity cannot start.
        surveyId = Long.parseLong(extras.getStringExtra("surveyId"));
        
        record = new Record(getApplicationContext());
        
        record.setSurveyId(surveyId);
        
        // Stored records for this survey are loaded here, but the count is only used again after
        // an update.
        data = record.getRecordList(String.valueOf(surveyId));
        
        if(extras.getStringExtra("prev") != null){
	        prev = extras.getStringExtra("prev");
		}
        if(extras.getStringExtra("recordId") != null){
	        recordId = Long.parseLong(extras.getStringExtra("recordId"));
		}
        else{
        	// With no recordId extra, the screen works in add mode.
        	recordId = 0;
        }
        
        
        coralType = "";
        lightest = "";
        darkest = "";
        
        getActionBar().setTitle("Record #"+Integer.toString(recordNumber));
		if(!demoStatus){
			setTitle("");
		}
		else
		{
			setTitle("DEMO");
		}
        
        spn_coralType = (Spinner) findViewById(R.id.spn_coralType);
        spn_coralType.setSelection(0);
        
        // tags number the shades 1..6 within each colour row
        int tag_number = 1;
        
        try{
        	// Tags restart at 1 for every row of six. For example, i=11 (C6) gets tag 6, so
        	// tag_number becomes 7, which resets to 1 at i=12 (D1), and i=13 (D2) gets tag 2.
        	for(int i=0; i< button_lightest.length; i++){
        		if(tag_number == 7){
        			tag_number = 1;
        		}
        		final Button button = (Button)findViewById(button_lightest[i]);
        		
        		button.setBackgroundColor(Color.parseColor(coralColor[i]));
        		button.setOnClickListener(new LightestClickListener());
        		button.setTag(Integer.toString(tag_number));
        		
        		tag_number++;
        		
    		}
        }
        catch(Exception e)
        {
        	// The exception is swallowed, so any buttons after the failing index get no colour, no
        	// listener and no tag.
        	e.getMessage();
        }
        
        btn_save = (Button) findViewById(R.id.btn_save);
        
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Record record;
            	Intent intent;
            	String errorMessages = "";
            	boolean validated = true;
            	
            	// Update mode. Both branches validate the same way, but they differ in the Record
            	// call and in what happens after it.
            	if(recordId > 0)
            	{
            		// Position 0 in the spinner counts as no choice and is rejected just below,
            		// even though it still indexes the value table.
            		coralType = Helper.coral_type_value[spn_coralType.getSelectedItemPosition()];
            		
                	if(spn_coralType.getSelectedItemPosition() == 0){
                		validated = false;
                		errorMessages += "- please fill Coral Type fields.\n";
                	}
                	
                	// Only lightest is checked, because the listener and onResume always set
                	// darkest in the same step as lightest.
                	if(lightest.equals(""))
                	{
                		validated = false;
                		errorMessages += "- please fill Lightest fields.\n";
                	}
                	
                	// On error the box and message are shown and the view scrolls to the top so
                	// they can be seen. Nothing is saved.
                	if(validated == false){
            			txt_error_message_label.setVisibility(View.VISIBLE);
            			error_box.setVisibility(View.VISIBLE);
            			txt_error_message.setVisibility(View.VISIBLE);
            			txt_error_message.setText(errorMessages);
            			
            			view_scroll.scrollTo(0,0);
            			
            			return;
            		}
                	else{
            			txt_error_message.setVisibility(View.GONE);
            			txt_error_message_label.setVisibility(View.VISIBLE);
            			error_box.setVisibility(View.GONE);
            		}
            		
            		record = new Record(getApplicationContext());
            		// update takes darkest before lightest, while add in the other branch takes
            		// lightest first, so keep each call matched to its Record method.
            		record.update(recordId, coralType, darkest, lightest);
            		
            		view_scroll.scrollTo(0,0);
            		
            		txt_error_message_label.setVisibility(View.VISIBLE);
        			error_box.setVisibility(View.GONE);
        			txt_error_message.setVisibility(View.GONE);
        			
        			spn_coralType.setSelection(0);
        			// Repainting every button with its resting colour removes the highlight of the
        			// saved picks.
        			for(int k=0; k< button_lightest.length; k++){
        	        		Button button = (Button)findViewById(button_lightest[k]);
        	        		button.setBackgroundColor(Color.parseColor(coralColor[k]));
        	        		
        	    		}

                	recordNumber += 1;
                	
                	getActionBar().setTitle("Record #"+Integer.toString(recordNumber));
                	
                	coralType = "";
                	lightest = "";
                	darkest = "";
        			
        			data = record.getRecordList(String.valueOf(surveyId));
                	if(data.size() > 0){
                		// The next record number is recomputed from the stored count. For example,
                		// three saved records give 4.
                		recordNumber = data.size() + 1;
                	}
                	else
                	{
                		recordNumber = 1;
                	}
        			
                	
                	finish();
            	}
            	else
            	{
            		
            	coralType = Helper.coral_type_value[spn_coralType.getSelectedItemPosition()];

            	if(spn_coralType.getSelectedItemPosition() == 0){
            		validated = false;
            		errorMessages += "- please fill Coral Type fields.\n";
            	}
            	
            	if(lightest.equals("")){
            		validated = false;
            		errorMessages += "- please fill Lightest fields.\n";
            	}
            	
            	if(validated == false){
        			txt_error_message_label.setVisibility(View.VISIBLE);
        			error_box.setVisibility(View.VISIBLE);
        			txt_error_message.setVisibility(View.VISIBLE);
        			txt_error_message.setText(errorMessages);
        			
        			view_scroll.scrollTo(0,0);
        			
        			return;
        		}
            	else{
        			txt_error_message.setVisibility(View.GONE);
        			txt_error_message_label.setVisibility(View.VISIBLE);
        			error_box.setVisibility(View.GONE);
        		}
            	
                record = new Record(getApplicationContext());

        		// The new record is stored under surveyId with lightest before darkest.
        		record.add(coralType, lightest, darkest, surveyId);
        		
        		view_scroll.scrollTo(0,0);
        		
        		txt_error_message_label.setVisibility(View.VISIBLE);
    			error_box.setVisibility(View.GONE);
    			txt_error_message.setVisibility(View.GONE);
    			
    			spn_coralType.setSelection(0);
    			
    			// The form is reset in the same way as after an update, before the screen closes.
    			for(int i=0; i< button_lightest.length; i++){
    	        		Button button = (Button)findViewById(button_lightest[i]);
    	        		button.setBackgroundColor(Color.parseColor(coralColor[i]));
    	    		}
    			
            	recordNumber += 1;
            	
            	getActionBar().setTitle("Record #"+Integer.toString(recordNumber));
            	
            	coralType = "";
            	lightest = "";
            	darkest = "";
    			
            	
                // The "confirm" origin reopens SurveyActivity on tab 1 with prev set to "record".
                // From any other origin, finish simply returns to the caller.
                if(prev.equals("confirm")){
    				intent = new Intent(getApplicationContext(), SurveyActivity.class);
    				intent.putExtra("surveyId", Long.toString(surveyId));
    				intent.putExtra("prev", "record");
    				intent.putExtra("demoStatus", demoStatus);
    				intent.putExtra("tabPosition", 1);
    				startActivity(intent);
    			}
            	
            	finish();
            	}
            }
        });
        
        // btn_cancel is a field declared below onCreate. Cancel discards the form without saving.
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                {
            		finish();
            	}
            }
        });
        
        // The error views are looked up after the listeners are set up. This works because the
        // handlers only run once onCreate has returned.
        error_box = (LinearLayout) findViewById(R.id.error_box);
        error_box.setVisibility(View.GONE);
        txt_error_message = (TextView) findViewById(R.id.txt_error_message);
        txt_error_message.setVisibility(View.GONE);
        
        txt_error_message_label = (TextView) findViewById(R.id.txt_error_message_label);
        txt_error_message_label.setVisibility(View.VISIBLE);
        error_box.setVisibility(View.GONE);
    }
    
    Button btn_cancel;
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent myIntent;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_home:
        	myIntent = new Intent(getApplicationContext(), MainActivity.class);
        	// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes the
        	// activities above it.
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);
            return true;
        // The action bar's up arrow behaves like the back key.
        case android.R.id.home:
        	super.onBackPressed();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    private final class LightestClickListener
	implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			
			Button btn_lightest = (Button)view;
			
			
			// All buttons are repainted first, so only the current two picks end up highlighted.
			for(int i=0; i< button_lightest.length; i++){
					Button button = (Button)findViewById(button_lightest[i]);
	        		button.setBackgroundColor(Color.parseColor(coralColor[i]));
	    		}

			// the two most recent picks; the lower shade becomes lightest, the higher darkest
			if(selected_color.size() == 0){
				// Slot 1 is set to null so the list has two slots and later clicks can use set. A
				// single click leaves lightest empty, so save refuses until a second pick is made.
				selected_color.add(0, btn_lightest);
				selected_color.add(1, null);
				
				selected_color.get(0).setBackgroundColor(Color.parseColor("#222222"));
				selected_color.get(0).setTextColor(Color.parseColor("#ffffff"));
			}
			else{
				// Picks shift down one slot and the oldest is dropped. For example, C2 then D5
				// puts D5 in slot 0 and C2 in slot 1.
				selected_color.set(1, selected_color.get(0));
				selected_color.set(0, btn_lightest);
				
				selected_color.get(0).setBackgroundColor(Color.parseColor("#222222"));
				selected_color.get(0).setTextColor(Color.parseColor("#ffffff"));
				
				selected_color.get(1).setBackgroundColor(Color.parseColor("#222222"));
				selected_color.get(1).setTextColor(Color.parseColor("#ffffff"));
				
				// Only the shade number within a row is compared, not the row. C2 (tag 2) then D5
				// (tag 5) gives lightest C2 and darkest D5, while B4 then E2 gives lightest E2 and
				// darkest B4. Picking the same button twice gives equal tags, and the else branch
				// makes it both lightest and darkest.
				if(Integer.parseInt(selected_color.get(0).getTag().toString()) > Integer.parseInt(selected_color.get(1).getTag().toString())){
					lightestValue = Integer.parseInt(selected_color.get(1).getTag().toString());
					lightest = selected_color.get(1).getText().toString();
					
					darkestValue = Integer.parseInt(selected_color.get(0).getTag().toString());
					darkest = selected_color.get(0).getText().toString();
				}
				else
				{
					lightestValue = Integer.parseInt(selected_color.get(0).getTag().toString());
					lightest = selected_color.get(0).getText().toString();
					
					darkestValue = Integer.parseInt(selected_color.get(1).getTag().toString());
					darkest = selected_color.get(1).getText().toString();
				}
			}
			
		}
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// This runs only in update mode. Because onResume follows onCreate, the loaded record
		// replaces the defaults set there.
		if(recordId > 0)
		{
			btn_save.setText("Update");
			
			Record record = new Record(getApplicationContext());
			
			record.getData(recordId);
			
			// This assumes the spinner's adapter is an ArrayAdapter<String> and finds the saved
			// coral type by its display text.
			ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spn_coralType.getAdapter();
            int position = myAdap.getPosition(record.getCoralType());
            spn_coralType.setSelection(position);
            
            lightest = record.getLightest();
            darkest = record.getDarkest();
            
            // Buttons are matched by their text, and they are added in layout order rather than
            // pick order. The tag comparison below then decides which one is lightest. A button
            // is added once for lightest and once for darkest, so a one-shade record fills both
            // slots, as picking the same button twice does.
            selected_color.clear();
            for(int i=0; i< button_lightest.length; i++){
				Button button = (Button)findViewById(button_lightest[i]);
				
				String buttonValueStr = button.getText().toString();
				
				if(buttonValueStr.equals(lightest)){
					selected_color.add(button);
				}
				if(buttonValueStr.equals(darkest)){
					selected_color.add(button);
				}
				
    		}
            
            // The grid is repainted to its resting colours before the rebuilt selection is
            // highlighted.
            for(int i=0; i< button_lightest.length; i++){
				Button button = (Button)findViewById(button_lightest[i]);
        		button.setBackgroundColor(Color.parseColor(coralColor[i]));
				
    		}
            
            // Both slots must be filled here, which needs the stored lightest and darkest to match
            // button texts. Fewer than two matches makes get(1) throw.
            selected_color.get(0).setBackgroundColor(Color.parseColor("#222222"));
    		selected_color.get(0).setTextColor(Color.parseColor("#ffffff"));
    		
    		selected_color.get(1).setBackgroundColor(Color.parseColor("#222222"));
    		selected_color.get(1).setTextColor(Color.parseColor("#ffffff"));
    		
    		// This is the same tag comparison the listener uses, so the reloaded names end up
    		// ordered as fresh picks would be.
    		if(Integer.parseInt(selected_color.get(0).getTag().toString()) > Integer.parseInt(selected_color.get(1).getTag().toString())){
				lightestValue = Integer.parseInt(selected_color.get(1).getTag().toString());
				lightest = selected_color.get(1).getText().toString();
				
				darkestValue = Integer.parseInt(selected_color.get(0).getTag().toString());
				darkest = selected_color.get(0).getText().toString();
			}
			else
			{
				lightestValue = Integer.parseInt(selected_color.get(0).getTag().toString());
				lightest = selected_color.get(0).getText().toString();
				
				darkestValue = Integer.parseInt(selected_color.get(1).getTag().toString());
				darkest = selected_color.get(1).getText().toString();
			}
		}
	}
    
    /**
     * Sends the given POST and keeps its status, headers, cookies and body for onPostExecute. A
     * 204 status clears the session and returns to MainActivity. A 400 status shows the server's
     * error messages.
     */
    public class LogoutTask extends AsyncTask<HttpPost, String, String> {
		
		/**
		 * These fields are written in doInBackground and read in onPostExecute. AsyncTask runs the
		 * two in order on different threads.
		 */
		private String HttpContent;
		private List<Cookie> cookies;
		private Header[] headers;
		private StatusLine statusLine;

		@Override
		protected String doInBackground(HttpPost... post) {
			try {
				// A new client is created on every run, so its cookie store holds only the cookies
				// from this one exchange.
				HttpClient httpClient = new DefaultHttpClient();

				// Making HTTP Request
				HttpResponse response = httpClient.execute(post[0]);
				
				statusLine = response.getStatusLine(); 
				headers = response.getAllHeaders();
				// The cast holds because DefaultHttpClient is a subclass of AbstractHttpClient,
				// which exposes the cookie store.
				AbstractHttpClient abstractHttpClient = (AbstractHttpClient) httpClient ;
				cookies =abstractHttpClient.getCookieStore().getCookies();
				
				// read the response body
			    InputStream instream = response.getEntity().getContent();
			    // The body is decoded as ISO-8859-1 with an 8-character buffer. readLine drops
			    // line breaks, so a multi-line body is joined without newlines, which JSON parsing
			    // accepts.
			    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "iso-8859-1"), 8);
			    StringBuilder sb = new StringBuilder();

			    String line = null;
			    while ((line = reader.readLine()) != null)
			    {
			    	sb.append(line);
			    }
			    instream.close();
				
			    HttpContent = sb.toString() ;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return HttpContent;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override 
		protected void onProgressUpdate(String... text) {
			super.onProgressUpdate(text);
		}
		
		@Override
		protected void onPostExecute(String content) {
			// request failed before any response arrived
			if(statusLine == null)
			{
				return;
			}
			// Only 204 and 400 are handled. Any other status ends without any visible feedback.
			int statusCode = statusLine.getStatusCode();
			String errorMessages = "";
	        
			if(statusCode == HttpStatus.SC_NO_CONTENT) {
				Helper.JSESSIONID = null;
				Preference pref = new Preference(getApplicationContext());
				
				// Both the in-memory session id and the stored preference are cleared before
				// returning home.
				pref.setSession("");
				
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else
			{
				if(statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST)
				{
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(HttpContent);
						// Each entry in the errors array adds its message on its own line. For
						// example, two entries give "msg1\nmsg2\n" in one toast.
						JSONArray json = jsonObject.getJSONArray("errors");
						for (int i = 0; i < json.length(); i++) {
							JSONObject errorObject = json.getJSONObject(i);
							errorMessages += errorObject.getString("message") + "\n";
						}
						Toast.makeText(getApplicationContext(), errorMessages, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						// A body that is not JSON, or that lacks "errors" or "message", is only
						// logged and no toast appears.
						e.printStackTrace();
					}
				}
			}
		}
	}
    
}
