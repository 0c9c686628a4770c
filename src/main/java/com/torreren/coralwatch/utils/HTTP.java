/*
 * Runs one POST request off the main thread and broadcasts the response body as a string.
 * doInBackground executes the request and reads the whole body into text. onPostExecute then puts
 * that text in an Intent under the extra key given to the constructor, with the constructor's
 * action, and sends it through the stored context.
 */
package com.torreren.coralwatch.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTP extends AsyncTask<HttpPost, Void, String> {
	private String data;
	public final static String HTTP_RESPONSE = "httpResponse";
	private Context mContext;
	private String mResponse;
	private String mAction;

	// response(broadcast receiving variable).

	public HTTP(Context context, String action, String response) {
		mContext = context;
		mAction = action;
		mResponse = response;

	}

	protected String doInBackground(HttpPost... requests) {
		try {

			HttpClient client = new DefaultHttpClient();

			// Only the first request is executed; any others passed to execute are ignored.
			HttpPost request = requests[0];
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// The body is decoded as ISO-8859-1 with an 8-character buffer.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets a trailing newline, including the last, so "a\nb" comes back as
				// "a\nb\n".
				sb.append(line + "\n");
			}
			is.close();
			data = sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception this returns whatever data already holds, which is null if it was
		// never assigned.
		return data;
	}

	protected void onPostExecute(String data) {
		Intent i = new Intent(mAction);
		i.putExtra(mResponse, data);
		mContext.sendBroadcast(i);

	}

}
