/*
 * Sends a logout POST on a background thread and acts on the reply on the UI thread.
 * doInBackground runs the request passed to execute and keeps the status line, headers, cookies
 * and body in fields that onPostExecute then reads. A 204 reply clears the session in
 * Helper.JSESSIONID and Preference and starts a copy of the stored Intent. A 400 reply shows the
 * server's error messages in a toast, and other codes do nothing.
 */
package com.torreren.coralwatch.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class LogoutTask extends AsyncTask<HttpPost, String, String> {

	// web service return
	private StatusLine statusLine;
	private Header[] headers;
	private List<Cookie> cookies;
	private String HttpContent;
	// page to go after log out
	private Intent intent;
	private Context context;

	public LogoutTask() {

	}

	public LogoutTask(Intent newIntent, Context c) {
		this.setIntent(newIntent);
		this.setContext(c);
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	@Override
	protected String doInBackground(HttpPost... params) {
		try {
			HttpClient client = new DefaultHttpClient();
			// Only the first request is used, so execute must receive at least one.
			HttpResponse response = client.execute(params[0]);
			statusLine = response.getStatusLine();
			headers = response.getAllHeaders();
			// The cast holds because DefaultHttpClient extends AbstractHttpClient.
			cookies = ((AbstractHttpClient) client).getCookieStore()
					.getCookies();

			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();

			HttpContent = sb.toString();

		} catch (Exception e) {
			// Any failure is only printed; the result is null unless the body was read, and
			// statusLine stays null if no response arrived.
			e.printStackTrace();
		}

		return HttpContent;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

	}

	@Override
	protected void onPostExecute(String result) {
		// no response was received
		if (statusLine == null) {
			return;
		}
		String message = "";
		if (statusLine.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
			try {
				// clear the session
				Helper.JSESSIONID = null;
				Preference preference = new Preference(this.context);
			    preference.setSession("");
			    
				// start a new activity
				Intent intent = new Intent(this.intent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    this.context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// return 400 --- Bad Request...
		else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
			try {
				// Expects a body like {"errors":[{"message":...}]}; two messages a and b give a
				// toast of a and b on separate lines, and a malformed body throws JSONException,
				// which is only printed.
				JSONObject jsonE = new JSONObject(HttpContent);
				JSONArray errorItems = jsonE.getJSONArray("errors");
				for (int i = 0; i < errorItems.length(); i++) {
					JSONObject errorI = errorItems.getJSONObject(i);
					message += errorI.getString("message") + "\n";
				}
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
