/*
 * Walks the user through seven tutorial layouts, tracking the visible one in currscreen (0 to 6)
 * and swapping the content view through openScreen whenever the action bar's Next item, the Up
 * arrow or the Back key moves that index. Every openScreen call invalidates the options menu, so
 * onCreateOptionsMenu runs again: it relabels Next on the last screen and shows the profile item
 * only while a stored session exists. The sixth screen's button leaves the tutorial for
 * ConnectionStatusActivity. LogoutTask is an AsyncTask that posts a given logout request, clears
 * the saved session on a 204 reply and toasts server error messages on a 400.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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

public class TutorialActivity extends Activity {

	TextView txt_tutorial_text1, txt_tutorial_text7;

	Button btn_entry;

	/**
	 * Index of the tutorial screen on show: 0 maps to tutorial1 and 6 to tutorial7, and the
	 * navigation handlers keep it within that range.
	 */
	int currscreen = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial1);

		txt_tutorial_text1 = (TextView) findViewById(R.id.txt_tutorial_text1);
		String tutorial1 = txt_tutorial_text1.getText().toString();
		// The layout's text holds HTML markup, so it is read back and re-rendered through
		// Html.fromHtml; openScreen repeats this whenever screen 0 is inflated again.
		txt_tutorial_text1.setText(Html.fromHtml(tutorial1));
		this.setTitle(this.getString(R.string.tutorial_title));
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tutorial, menu);
		Preference pref = new Preference(this.getApplicationContext());

		// An empty stored session means nobody is signed in, so the profile entry is hidden; this
		// check reruns after every openScreen because that call invalidates the menu.
		if (pref.getSession().equals("")) {
			menu.findItem(R.id.action_profile).setVisible(false);
		} else {
			menu.findItem(R.id.action_profile).setVisible(true);
		}
		// the last screen's Next item finishes the tutorial
		if (currscreen == 6) {
			menu.findItem(R.id.action_next).setTitle(this.getString(R.string.tutorial_finish));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_home: {

			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return true;
		}
		case R.id.action_info: {
			startActivity(new Intent(this.getApplicationContext(), AboutActivity.class));
			return true;
		}
		case R.id.action_profile: {
			startActivity(new Intent(this.getApplicationContext(), ProfileActivity.class));
			return true;
		}
		case R.id.action_next: {

			// Example: on screen 5, Next raises currscreen to 6 and shows tutorial7, whose rebuilt
			// menu labels Next as finish; pressing it there finishes the activity, and
			// openScreen(6) still redraws the same screen as it closes.
			if (currscreen < 6) {
				currscreen++;
				item.setTitle(">");
			} else {
				item.setTitle(this.getString(R.string.tutorial_finish));
				TutorialActivity.this.finish();
			}

			openScreen(currscreen);

			return true;
		}

		case android.R.id.home: {

			// Up steps back one screen; on the first screen it finishes instead, and openScreen(0)
			// then inflates that screen once more while the activity closes.
			if (currscreen > 0) {
				currscreen--;
			} else {
				TutorialActivity.this.finish();
			}
			openScreen(currscreen);

			return true;
		}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// Same stepping as the Up arrow, so the Back key walks backwards through the screens
		// rather than leaving at once.
		if (currscreen > 0) {
			currscreen--;
		} else {
			TutorialActivity.this.finish();
		}

		openScreen(currscreen);

	}

	void openScreen(int position) {
		// Invalidating first makes the framework call onCreateOptionsMenu again, which then reads
		// the updated currscreen.
		invalidateOptionsMenu();

		switch (position) {
		case 1: {
			setContentView(R.layout.tutorial2);
			break;
		}
		case 2: {
			setContentView(R.layout.tutorial3);
			break;
		}

		case 3: {
			setContentView(R.layout.tutorial4);
			break;
		}
		case 4: {
			setContentView(R.layout.tutorial5);
			break;
		}
		case 5: {
			setContentView(R.layout.tutorial6);
			// Only tutorial6 holds the data-entry button; its listener is attached each time this
			// screen is inflated, and it finishes the tutorial after launching
			// ConnectionStatusActivity.
			btn_entry = (Button) findViewById(R.id.btn_enter_data);
			btn_entry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(TutorialActivity.this.getApplicationContext(),
							ConnectionStatusActivity.class);
					TutorialActivity.this.startActivity(intent);
					TutorialActivity.this.finish();
				}
			});

			break;
		}
		case 6: {
			setContentView(R.layout.tutorial7);

			break;
		}
		default: {
			// Position 0 and any value outside 1 to 6 land here; the fresh inflation restores the
			// raw markup text, so it must be rendered again.
			setContentView(R.layout.tutorial1);

			txt_tutorial_text1 = (TextView) findViewById(R.id.txt_tutorial_text1);
			String tutorial1 = txt_tutorial_text1.getText().toString();
			txt_tutorial_text1.setText(Html.fromHtml(tutorial1));
		}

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
		 * These fields are filled on the background thread by doInBackground and read afterwards
		 * by onPostExecute; statusLine stays null if the request threw before a response arrived.
		 */
		private String HttpContent;
		private List<Cookie> cookies;
		private org.apache.http.Header[] headers;
		private StatusLine statusLine;

		@Override
		protected String doInBackground(HttpPost... arg0) {

			try {
				HttpClient client = new DefaultHttpClient();

				// Only the first HttpPost passed to execute is sent, and a fresh DefaultHttpClient
				// is made per run, so the cookies read below are those of this exchange alone.
				HttpResponse response = client.execute(arg0[0]);

				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();

				InputStream in = response.getEntity().getContent();
				// The body is decoded as ISO-8859-1 and its lines are joined with no separators,
				// which leaves a JSON body intact for the 400 branch.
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

				// On failure HttpContent keeps whatever it held, which is null if the read never
				// finished.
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

			// A 204 reply means logout succeeded: the in-memory session id and the stored session
			// are both cleared before returning to MainActivity, where CLEAR_TOP drops the
			// activities above it.
			if (responseStatus == HttpStatus.SC_NO_CONTENT) {
				Helper.JSESSIONID = null;
				
				Preference pref = new Preference(TutorialActivity.this.getApplicationContext());

				pref.setSession("");
				Intent intent = new Intent(TutorialActivity.this.getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TutorialActivity.this.startActivity(intent);
				return;
			} else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				// A 400 reply carries an errors array whose message values are joined one per line
				// into a single toast; a malformed body only prints the JSONException.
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
