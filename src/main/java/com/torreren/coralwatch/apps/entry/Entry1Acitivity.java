/*
 * First data-entry screen, collecting the group name and the participant role before moving on to
 * Entry2Activity. When launched with addStatus false it edits an existing survey: onResume loads
 * that row by surveyId and fills both fields, and Next writes the edits straight back to storage.
 * When adding, Next instead builds a fresh unsaved Survey that travels on as an intent extra.
 * Validation errors appear in an error box that is hidden on create. LogoutTask posts a given
 * logout request, clears the saved session on a 204 reply and toasts server error messages on a
 * 400.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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

public class Entry1Acitivity extends Activity {

	EditText txt_group;
	Spinner spn_participan;
	LinearLayout error_box;
	TextView txt_error_message, txt_error_message_label, txt_entry1_info1, txt_entry1_info2;

	/**
	 * Loaded in onResume only when editing; in add mode it stays null until Next creates one.
	 */
	Survey survey;
	Boolean demoStatus = false;
	/**
	 * False means an existing row named by surveyId is edited; the flag is forwarded to
	 * Entry2Activity only on that path.
	 */
	Boolean addStatus = true;
	String surveyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry1);
		Intent intent = this.getIntent();

		demoStatus = intent.getBooleanExtra("demoStatus", false);
		addStatus = intent.getBooleanExtra("addStatus", true);

		// The title is left blank for real entries and reads DEMO for demo runs; demoStatus itself
		// is forwarded unchanged to the next screen.
		if (demoStatus == false)
			setTitle("");
		else
			setTitle("DEMO");

		surveyId = intent.getStringExtra("surveyId");

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		this.getActionBar().setDisplayUseLogoEnabled(false);

		txt_group = (EditText) findViewById(R.id.txt_group);
		spn_participan = (Spinner) findViewById(R.id.spn_participan);

		// Position 0 of the participant spinner counts as no choice, which Next rejects.
		spn_participan.setSelection(0);

		error_box = (LinearLayout) findViewById(R.id.error_box);
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView) findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.GONE);
		txt_error_message_label = (TextView) findViewById(R.id.txt_error_message_label);
		txt_error_message_label.setVisibility(View.GONE);

		txt_entry1_info1 = (TextView) findViewById(R.id.txt_entry1_info1);
		txt_entry1_info2 = (TextView) findViewById(R.id.txt_entry1_info2);

		txt_entry1_info2.setText(Html.fromHtml(this.getString(R.string.entry1_group_name_info)));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_info: {

			startActivity(new Intent(this.getApplicationContext(), AboutActivity.class));
			return true;
		}
		case R.id.action_profile: {
			startActivity(new Intent(this.getApplicationContext(), ProfileActivity.class));
			return true;
		}
		case R.id.action_home: {

			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		case R.id.action_next: {

			String error_message = "";
			Boolean validated = true;

			// Each failed check appends a dashed line to error_message, so with both fields empty
			// the box shows two lines and the screen does not advance.
			if (txt_group.getText().toString().equals("")) {
				error_message += "- please fill Group name fields." + '\n';
				validated = false;

			}

			if (spn_participan.getSelectedItemPosition() == 0) {
				error_message += "- please fill Participant As fields.\n";
				validated = false;
			}

			if (!validated) {
				txt_error_message_label.setVisibility(View.VISIBLE);
				error_box.setVisibility(View.VISIBLE);
				txt_error_message.setVisibility(View.VISIBLE);

				txt_error_message.setText(error_message);
				return true;
			}

			txt_error_message.setVisibility(View.GONE);
			txt_error_message_label.setVisibility(View.VISIBLE);
			error_box.setVisibility(View.GONE);
			Intent intent = new Intent(getApplicationContext(), Entry2Activity.class);

			if (addStatus == false) {
				survey.setGroup(txt_group.getText().toString());
				// Editing path: the spinner position is mapped through Helper.participant_value
				// before storing, the row is updated in place, and the context is dropped before
				// the object is put into the intent.
				survey.setParticipan(Helper.participant_value[spn_participan.getSelectedItemPosition()]);
				intent.putExtra("surveyId", surveyId);
				intent.putExtra("addStatus", false);
				survey.update(Long.parseLong(surveyId));
				survey.setContext(null);
			} else {
				survey = new Survey();
				survey.setGroup(txt_group.getText().toString());
				// Adding path: the new unsaved Survey stores the spinner's displayed item text as
				// the participant value rather than a Helper.participant_value entry.
				survey.setParticipan(spn_participan.getSelectedItem().toString());
			}
			intent.putExtra("survey", survey);
			intent.putExtra("demoStatus", demoStatus);

			startActivity(intent);
			return true;
		}
		case android.R.id.home:
			// app icon in action bar clicked; go back.
			super.onBackPressed();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first after onCreate, so in edit mode the fields are
		// reloaded from storage each time the user returns and any unsaved typing is replaced.
		if (addStatus == false) {
			survey = new Survey(this.getApplicationContext());
			survey.getData(Long.parseLong(surveyId));

			txt_group.setText(survey.getGroup());
			// The stored participant text is looked up among the adapter's items;
			// ArrayAdapter.getPosition returns -1 when it is not found.
			int spinnerPosition = ((ArrayAdapter) spn_participan.getAdapter()).getPosition(survey.getParticipan());
			spn_participan.setSelection(spinnerPosition);
		}
	}

	/**
	 * Asynchronous task that posts a logout request and clears the stored
	 * session on success.
	 */
	public class LogoutTask extends AsyncTask<HttpPost, String, String> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute; statusLine
		 * stays null when the request throws before any response.
		 */
		private String HttpContent;
		private List<Cookie> cookies;
		private org.apache.http.Header[] headers;
		private StatusLine statusLine;

		@Override
		protected String doInBackground(HttpPost... arg0) {

			try {
				HttpClient client = new DefaultHttpClient();

				// Only the first request handed to execute is sent, through a new client made for
				// this run.
				HttpResponse response = client.execute(arg0[0]);

				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();

				InputStream in = response.getEntity().getContent();
				// Lines are joined without separators after ISO-8859-1 decoding, which keeps a
				// JSON error body parseable below.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				HttpContent = str.toString();

			} catch (Exception e) {
				e.printStackTrace();

				// After an exception the result is whatever HttpContent held, null if reading
				// never completed.
				return HttpContent;
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String Content) {
			// request failed before any response arrived
			if (statusLine == null) {
				return;
			}
			int responseStatus = statusLine.getStatusCode();

			String errMsg = "";

			if (responseStatus == HttpStatus.SC_NO_CONTENT) {
				// 204 means the logout went through: the in-memory session id and the stored
				// session are cleared, then MainActivity is brought forward with CLEAR_TOP
				// removing the screens above it.
				Helper.JSESSIONID = null;

				Preference pref = new Preference(getApplicationContext());

				pref.setSession("");
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return;
			} else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST && HttpContent != null) {
				try {
					JSONObject content_jObj = new JSONObject(HttpContent);
					JSONArray errorList = content_jObj.getJSONArray("errors");

					for (int i = 0; i < errorList.length(); i++) {
						JSONObject objErr = errorList.getJSONObject(i);

						errMsg += objErr.getString("message") + "\n";

					}
					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}

}
