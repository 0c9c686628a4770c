/*
 * Shows a survey's latitude and longitude in two editable fields, lets the user change them, and
 * passes the survey on to the next entry step. The survey, a demo flag, an add-or-edit flag and an
 * id all arrive as extras on the launching intent. When the user moves on, the edited text is
 * written back into the survey. In edit mode, the survey's update is called with the parsed id
 * before the next screen starts. An inner AsyncTask sends a logout POST off the main thread, reads
 * the response body, and then reacts to status 204 or 400 back on the UI thread.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class EntryMapResultActivity extends Activity {
    /**
     * Read from the intent in onCreate and used right away, so the launching intent must carry a
     * "survey" extra or the setText calls throw.
     */
    Survey survey;

    EditText txt_degrees_latitude;
    EditText txt_degrees_longtitude;
    Boolean demoStatus=false;
    /**
     * True means a new survey; false means an existing one is being edited, which makes the next
     * action call update before leaving.
     */
    Boolean addStatus=true;
    /**
     * Only parsed when addStatus is false, and then it must hold text Long.parseLong accepts, or
     * the menu handler throws NumberFormatException.
     */
    String surveyId;

    LinearLayout error_box;
    TextView txt_error_message_label;
    TextView txt_error_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);
        setTitle("");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(false);
        final Intent mIntent= getIntent();

        // Missing extras fall back to the same defaults as the field initializers: not demo, and
        // adding.
        demoStatus=mIntent.getBooleanExtra("demoStatus", false);
        addStatus=mIntent.getBooleanExtra("addStatus", true);

        if(!demoStatus) setTitle("");
        else setTitle("DEMO");

        surveyId = mIntent.getStringExtra("surveyId");
        survey = (Survey) mIntent.getSerializableExtra("survey");

        txt_degrees_latitude = (EditText) findViewById(R.id.txt_degrees_latitude);
        txt_degrees_longtitude = (EditText) findViewById(R.id.txt_degrees_longtitude);

        txt_degrees_latitude.setText(survey.getLatitude());
        txt_degrees_longtitude.setText(survey.getLongtitude());

        error_box = (LinearLayout) findViewById(R.id.error_box);
        error_box.setVisibility(View.GONE);

        // The box, message and label start hidden or shown here, so making error_box visible later
        // shows only the label until the message itself is made visible.
        txt_error_message = (TextView) findViewById(R.id.txt_error_message);
        txt_error_message.setVisibility(View.GONE);
        txt_error_message_label = (TextView) findViewById(R.id.txt_error_message_label);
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
        switch (item.getItemId()) {
            case R.id.action_profile:
                Intent mIntent= new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(mIntent);
                return true;
            case R.id.action_next:
                Intent mIntent4= new Intent(getApplicationContext(), Entry4Activity.class);
                // The raw field text is stored without parsing or range checks, so any text the
                // user typed is carried forward.
                survey.setLatitude(txt_degrees_latitude.getText().toString());
                survey.setLongtitude(txt_degrees_longtitude.getText().toString());
                if(!addStatus) {
                    // The application context is attached only around the update call and cleared
                    // before the survey is placed into the intent.
                    survey.setContext(this.getApplicationContext());
                    survey.update(Long.parseLong(surveyId));
                    survey.setContext(null);
                    mIntent4.putExtra("surveyId", surveyId);
                    mIntent4.putExtra("addStatus", false);
                }
                // For a new survey, only the survey and the demo flag are sent; the surveyId and
                // addStatus extras are added only in edit mode.
                mIntent4.putExtra("survey", survey);
                mIntent4.putExtra("demoStatus", demoStatus);
                startActivity(mIntent4);
                return true;
            case R.id.action_info:
                Intent mIntentInfo= new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(mIntentInfo);
                return true;
            case android.R.id.home:
                // Up acts like back and returns to whatever activity launched this one.
                super.onBackPressed();   // This is the system "up" button
                return true;

            case R.id.action_home:
                Intent mIntentMain = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP removes every activity above an existing MainActivity in the task, so
                // the whole entry flow is unwound.
                mIntentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntentMain);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
	 * Sends the logout request to the server in background
	 */
    public class LogoutTask extends AsyncTask<HttpPost, String, String> {

        /**
         * These fields are filled by doInBackground and read by onPostExecute; sl stays null if
         * the request throws before a response arrives.
         */
        private HttpResponse response;
        private StatusLine sl;
        private Header[] headers;
        private String HttpContent;
        private List<Cookie> cookies;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final HttpPost... params) {
            try {

                final HttpClient httpClient = new DefaultHttpClient();

                // Only the first HttpPost passed to execute is sent.
                response = httpClient.execute(params[0]);
                sl = response.getStatusLine();
                headers = response.getAllHeaders();
                cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();

                final HttpEntity entity = response.getEntity();

                final InputStream inputStream = entity.getContent();
                // Each line is appended without its line break, so a body of "a\nb" is stored as
                // "ab".
                final BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream, "iso-8859-1"), 8);
                final StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();

                HttpContent = sb.toString();
                return HttpContent;
            } catch (final Exception e) {
                e.printStackTrace();

            }
            return HttpContent;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(final String result) {
            // No status line when the request itself failed
            if (sl == null) {
                return;
            }
            // Only 204 and 400 are handled; any other status code leads to no action.
            int statusCode = sl.getStatusCode();
            String ErrorText = "";

            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                // A 204 reply means logout succeeded: the in-memory session id and the stored
                // session are both cleared before returning to the main screen.
                Helper.JSESSIONID = null;
                Preference mPreference = new Preference(getApplicationContext());
                mPreference.setSession("");
                Intent mIntent= new Intent(getApplicationContext(), MainActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
            } else if (sl.getStatusCode() == HttpStatus.SC_BAD_REQUEST && HttpContent != null) {
                final JSONObject jResponse;
                try {
                    // The body is expected to be a JSON object with an "errors" array of objects
                    // that each carry a "message". For example, the messages "A" and "B" produce
                    // the toast text "A\nB\n".
                    jResponse = new JSONObject(HttpContent);


                    JSONArray jErrors = jResponse.getJSONArray("errors");

                    for (int i = 0; i < jErrors.length(); i++) {
                        JSONObject jError = jErrors.getJSONObject(i);
                        ErrorText += jError.getString("message") + "\n";
                    }
                    Toast.makeText(getApplicationContext(), ErrorText, Toast.LENGTH_LONG).show();


                } catch (JSONException e) {
                    // Malformed JSON or a missing key is only printed, so no toast is shown.
                    e.printStackTrace();
                }

            }


        }

    }
}
