/*
 * Acts as a loading screen that picks the app's first real screen, refreshing cached reef data
 * first when a network is available. With an active connection it sets Helper.mode to online and
 * runs ReefTask, which downloads the reef list on a background thread and imports it in
 * onPostExecute unless the response ETag equals the one saved in Preference. Without a connection
 * it sets offline mode and a plain thread waits about a second. Both paths then route the same
 * way: an empty stored session opens LoginActivity, otherwise ListSurveyActivity opens, each with
 * demoStatus false, and this activity finishes.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torreren.coralwatch.R;
import com.torreren.coralwatch.model.Country;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class ConnectionStatusActivity extends Activity{

	Boolean demoStatus = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connectionstatus);

		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		if (activeNetwork != null && activeNetwork.isConnected()){

			// Helper.mode is static, so the flag set here stays visible to later screens until
			// another connectivity check overwrites it, as LoginActivity does.
			Helper.mode = 1 ; // online

			String UrlReef = Helper.host + "/coralwatch/api/reeflocation";
			HttpGet httpGet = new HttpGet(UrlReef);

			// execute runs doInBackground off the UI thread; onCreate returns at once and the
			// loading layout stays up until onPostExecute navigates away.
			new ReefTask().execute(httpGet);

		}else {

			// offline mode
			Helper.mode = 0 ;

			// wait about one second, then leave the loading screen
			new Thread(){
				public void run(){
					// i advances by 10 only after an uninterrupted 100 ms sleep, so ten sleeps (0,
					// 10, ... 90, then 100) give about 1000 ms; an interrupt skips the increment
					// and that slice is slept again.
					for (int i = 0; i < 100; ){
						try {
							sleep(100);
							i = i + 10;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					Preference session = new Preference(getApplicationContext());
					if (session.getSession().equals("")){ // no been login , go to login page
						Intent i = new Intent(getApplicationContext(), LoginActivity.class);
						i.putExtra("demoStatus", false);
						startActivity(i);
						// Finishing removes the loading screen from the back stack, so back from
						// the next screen does not return here.
						finish();
					}else{ // has login
						Intent i = new Intent(getApplicationContext(), ListSurveyActivity.class);
						i.putExtra("demoStatus", false);
						startActivity(i);
						finish();
					}

				}
			}.start();

		}

	}

	/**
	 * Downloads the reef list, storing the response's status, headers, cookies and ETag in fields
	 * that doInBackground fills for onPostExecute, which uses the ETag.
	 */
	public class ReefTask extends AsyncTask<HttpGet, String, String>{

		private String HttpContent;
		private StatusLine statusLine;
		private Header[] headers;
		private List<Cookie> cookies ;
		/**
		 * String form of the response's ETag header object, or null when the server sends none;
		 * compared with the copy saved in Preference.
		 */
		String etag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(HttpGet... params) {
			// Any failure, from connecting to reading, lands in the catch below and leaves
			// HttpContent null, which onPostExecute treats as no data.
			try{
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(params[0]);

				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				Header etagHeader = response.getFirstHeader("ETag");
				etag = etagHeader == null ? null : etagHeader.toString();
				// The cast holds because client was just created as a DefaultHttpClient, which
				// extends AbstractHttpClient and exposes its cookie store.
				AbstractHttpClient aClient = (AbstractHttpClient) client;
				CookieStore cStore = aClient.getCookieStore();
				cookies = cStore.getCookies();

				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				// Bytes are decoded as ISO-8859-1 and read line by line; each line gets a newline
				// appended, so a one-line body [...] becomes [...] followed by one newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				instream.close();

				HttpContent = sb.toString();

			}catch(Exception e){
				e.printStackTrace();
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			Preference session = new Preference(getApplicationContext());

			// A null or empty body skips the import and leaves the saved ETag alone, but
			// navigation below still happens, so the app starts with whatever reef data was stored
			// before.
			if (result != null && !result.equals("")){

				try {
					// only reimport the reefs when the server data changed (or sent no ETag)
					if(etag == null || !etag.equals(session.getEtag())){
						JSONArray jsonArray = new JSONArray(result);
						Reef reefData = new Reef(getApplicationContext());
						reefData.importData(jsonArray);
						// Saved only after importData returns; if parsing or importing throws, the
						// old ETag stays and the next launch tries the import again.
						session.setEtag(etag);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Runs whether or not the download worked: an empty stored session opens
			// LoginActivity, otherwise ListSurveyActivity.
			if (session.getSession().equals("")){

				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("demoStatus", false);
				startActivity(i);
				finish();
			}else{

				Intent i = new Intent(getApplicationContext(), ListSurveyActivity.class);
				i.putExtra("demoStatus", false);
				startActivity(i);
				finish();
			}

		}
	} // end Reef task

	/**
	 * Same download as ReefTask but for the country list and with no ETag check: a non-empty body
	 * is parsed and handed to Country.importData, then it routes to login or the survey list the
	 * same way.
	 */
	public class CountryTask extends AsyncTask<HttpGet, String, String>{

		private String HttpContent;
		private StatusLine statusLine;
		private Header[] headers;
		private List<Cookie> cookies ;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(HttpGet... params) {
			try{
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(params[0]);

				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				AbstractHttpClient aClient = (AbstractHttpClient) client;
				CookieStore cStore = aClient.getCookieStore();
				cookies = cStore.getCookies();

				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				instream.close();

				HttpContent = sb.toString();

			}catch(Exception e){
				e.printStackTrace();
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			Preference session = new Preference(getApplicationContext());

			if (result != null && !result.equals("")){

				try {
					JSONArray jsonArray = new JSONArray(result);
					Country countryData = new Country(getApplicationContext());
					countryData.importData(jsonArray);


				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (session.getSession().equals("")){

				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("demoStatus", false);
				startActivity(i);
				finish();
			}else{

				Intent i = new Intent(getApplicationContext(), ListSurveyActivity.class);
				i.putExtra("demoStatus", false);
				startActivity(i);
				finish();
			}

		}
	} // end country task


}
