/*
 * Collects a new user's sign-up details and posts them as a form to the server's user endpoint. On
 * success it logs the same user straight in and hands over to LoginProcessActivity. The click
 * listener builds the registration request and runs RegisterTask. On a 201 reply, RegisterTask
 * keeps the session cookie, swaps in a progress layout and runs LoginTask with the same email and
 * password. On a 200 reply, LoginTask saves the session and credentials in Preference, sets
 * Helper.userId from the reply body and starts the next screen; on any other outcome it puts the
 * kept form view back. Both tasks report connection and server errors in the shared error box.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    // global variable
    Button btn_register;
    /**
     * Form inputs read when the request is built; field names match the form keys sent to the
     * server, except txt_fistName, which supplies firstName.
     */
    EditText txt_email1, txt_email2, txt_password1, txt_password2,
            txt_fistName, txt_lastName, txt_displayName, txt_addressLine1, txt_addressLine2;
    Spinner spn_country;

    /**
     * Read from the launching intent and passed on unchanged to LoginProcessActivity after a
     * successful login.
     */
    Boolean demoStatus = false;

    /**
     * error_box, txt_error_message and txt_error_message_label make up the error area; every
     * failure path makes the box and message visible and then sets the message text.
     */
    LinearLayout error_box;
    TextView txt_error_message, txt_error_message_label;
    /**
     * Kept so LoginTask can put the form back with setContentView after RegisterTask replaced it
     * with the progress layout; the widget fields point into this tree, so text the user typed is
     * still there after the swap.
     */
    View registerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating by hand, rather than passing the layout id to setContentView, gives a
        // reference to the view tree that can be stored and restored later.
        registerView = getLayoutInflater().inflate(R.layout.register, null);
        setContentView(registerView);

        demoStatus = getIntent().getBooleanExtra("demoStatus", false);

        if(demoStatus == false) {
            setTitle("");
        } else {
            setTitle("DEMO");
        }

        setTitle(getString(R.string.register_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        txt_email1 = (EditText) findViewById(R.id.txt_email1);
        txt_email2 = (EditText) findViewById(R.id.txt_email2);
        txt_password1 = (EditText) findViewById(R.id.txt_password1);
        txt_password2 = (EditText) findViewById(R.id.txt_password2);
        txt_fistName = (EditText) findViewById(R.id.txt_firstName);
        txt_lastName = (EditText) findViewById(R.id.txt_lastName);
        txt_displayName = (EditText) findViewById(R.id.txt_displayName);
        txt_addressLine1 = (EditText) findViewById(R.id.txt_addressLine1);
        txt_addressLine2 = (EditText) findViewById(R.id.txt_addressLine2);
        spn_country = (Spinner) findViewById(R.id.spn_country);

        error_box = (LinearLayout) findViewById(R.id.error_box);
        // The error area starts hidden and only appears once a request fails or there is no
        // network.
        error_box.setVisibility(View.GONE);

        txt_error_message = (TextView) findViewById(R.id.txt_error_message);
        txt_error_message.setVisibility(View.GONE);
        txt_error_message_label = (TextView) findViewById(R.id.txt_error_message_label);
        txt_error_message_label.setVisibility(View.VISIBLE);

        error_box.setVisibility(View.GONE);

        Reef reef = new Reef(getApplicationContext());

        // Helper.country_list supplies the spinner entries; the first entry is selected by
        // default, and the selected string is sent as the country field.
        String []item = Helper.country_list;

        // setup spinner country
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_country.setAdapter(dataAdapter);
        spn_country.setSelection(0);

        btn_register = (Button) findViewById(R.id.btn_register);

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    // A request is only built when there is an active, connected network;
                    // otherwise the message is shown locally and nothing is sent.
                    if (netInfo != null && netInfo.isConnected()) {

                        // Ten form fields are added; the initial capacity of 2 only sizes the
                        // list, which grows as needed.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("email",
                                txt_email1.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("email2",
                                txt_email2.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("password",
                                txt_password1.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("password2",
                                txt_password2.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("displayName",
                                txt_displayName.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("firstName",
                                txt_fistName.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("lastName",
                                txt_lastName.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("addressLine1",
                                txt_addressLine1.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("addressLine2",
                                txt_addressLine2.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("country",
                                spn_country.getSelectedItem().toString()));
                        HttpPost httppost = new HttpPost(Helper.host + "/coralwatch/api/user");
                        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        // UrlEncodedFormEntity can throw UnsupportedEncodingException; it is
                        // caught below, and in that case nothing is sent and nothing is shown to
                        // the user.
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        // The request runs off the UI thread; its result comes back in
                        // RegisterTask.onPostExecute on the UI thread, where the views may be
                        // touched.
                        new RegisterTask().execute(httppost);

                    } else {
                        txt_error_message_label.setVisibility(View.VISIBLE);
                        error_box.setVisibility(View.VISIBLE);
                        txt_error_message.setVisibility(View.VISIBLE);
                        txt_error_message.setText("No internet connection");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the registration POST in the background and stores the status line, headers, cookies
     * and body in fields, which onPostExecute then reads to decide between login, field errors or
     * a raw error message.
     */
    public class RegisterTask extends AsyncTask<HttpPost, String, String> {

        private String HttpContent;
        private StatusLine statusLine;
        private Header[] headers;
        private List<Cookie> cookies;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(HttpPost... params) {
            try {
                // A new client per task starts with an empty cookie store, so the cookies read
                // below come only from this request.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(params[0]);
                statusLine = response.getStatusLine();
                headers = response.getAllHeaders();
                cookies = httpclient.getCookieStore().getCookies();
                HttpEntity entity = response.getEntity();
                InputStream instream = entity.getContent();

                // The body is decoded as ISO-8859-1 through an 8-character buffer; each line gets
                // a trailing newline, so the stored text ends in a newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        instream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                instream.close();
                HttpContent = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return HttpContent;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @SuppressWarnings("static-access")
        @Override
        protected void onPostExecute(final String result) {
            JSONArray errors;
            String message;
            // request failed before any response arrived
            if (statusLine == null) {
                // Nothing is shown to the user in this case, and the form stays as it was.
                return;
            }
            // 201 Created means the account exists, so the app logs in right away with the same
            // credentials.
            if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                txt_error_message_label.setVisibility(View.INVISIBLE);
                txt_error_message.setVisibility(View.INVISIBLE);
                // login process, get access to this app
                // get cookies
                for (Cookie cookie : cookies) {
                    String cookieName = cookie.getName();
                    // Only the JSESSIONID cookie is kept, in the shared Helper.JSESSIONID; if
                    // there are several such cookies, the last one wins.
                    if (cookieName.equals("JSESSIONID")) {
                        Helper.JSESSIONID = cookie.getValue();
                    }
                }

                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.isConnected()) {
                        // The progress layout replaces the form on screen, but the form widgets
                        // live on in registerView, so the email and password below are still read
                        // from what the user typed.
                        setContentView(R.layout.login_process);

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("email", txt_email1.getText().toString()));
                        // Login sends only the first email and password fields, not the
                        // confirmation copies.
                        nameValuePairs.add(new BasicNameValuePair("password", txt_password1.getText().toString()));

                        HttpPost httppost = new HttpPost(Helper.host + "/coralwatch/api/login");
                        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        // run async process
                        LoginTask loginTask = new LoginTask();
                        loginTask.execute(httppost);
                        // end run async process
                        error_box.setVisibility(View.GONE);
                        txt_error_message.setVisibility(View.GONE);
                    } else {
                        error_box.setVisibility(View.VISIBLE);
                        txt_error_message.setVisibility(View.VISIBLE);
                        txt_error_message.setText(getString(R.string.register_no_internet));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                try {
                    // Expects a body shaped like {"errors":[{"message":"A"},{"message":"B"}]}; the
                    // loop joins the messages into "A\nB\n". A body of any other shape only prints
                    // the JSONException and shows nothing.
                    JSONObject content = new JSONObject(HttpContent);
                    errors = content.getJSONArray("errors");
                    message = "";
                    for (int i = 0; i < errors.length(); i++) {
                        message = message + errors.getJSONObject(i).getString("message") + "\n";
                    }

                    txt_error_message_label.setVisibility(View.VISIBLE);
                    error_box.setVisibility(View.VISIBLE);
                    txt_error_message.setVisibility(View.VISIBLE);
                    txt_error_message.setText(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other status shows the raw reply body, including its trailing newline; if
                // reading failed, result is null.
                error_box.setVisibility(View.VISIBLE);
                txt_error_message.setVisibility(View.VISIBLE);
                txt_error_message.setText(result);
            }

        }
    }

    /**
     * Same background request flow as RegisterTask, but for the login POST, and its success path
     * finishes this screen. Its body lines are joined without newlines so that the reply can be
     * parsed as a number.
     */
    public class LoginTask extends AsyncTask<HttpPost, String, String> {

        private String HttpContent;
        private StatusLine statusLine;
        private Header[] headers;
        private List<Cookie> cookies;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(HttpPost... params) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(params[0]);
                statusLine = response.getStatusLine();
                headers = response.getAllHeaders();
                cookies = httpclient.getCookieStore().getCookies();
                HttpEntity entity = response.getEntity();
                InputStream instream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        instream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // For example, a reply body "42" stays "42" here; with RegisterTask's newline
                    // it would become "42\n", which Integer.parseInt rejects.
                    sb.append(line);
                }
                instream.close();
                HttpContent = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return HttpContent;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @SuppressWarnings("static-access")
        @Override
        protected void onPostExecute(final String result) {
            JSONArray errors;
            String message;
            // request failed before any response arrived
            if (statusLine == null) {
                // Restores the form because RegisterTask had replaced it with the progress layout;
                // without this the user would be left on the progress screen.
                setContentView(registerView);
                return;
            }
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                error_box.setVisibility(View.GONE);
                txt_error_message.setVisibility(View.GONE);
                // get cookies
                for (Cookie cookie : cookies) {
                    String cookieName = cookie.getName();
                    if (cookieName.equals("JSESSIONID")) {
                        // Takes the session id from the login reply, replacing the one stored
                        // after registration.
                        Helper.JSESSIONID = cookie.getValue();
                    }
                }
                // end get cookies
                Preference pref = new Preference(getApplicationContext());
                // Saves the session id together with the email and password taken from the form
                // fields.
                pref.setSession(Helper.JSESSIONID);
                pref.setUsername(txt_email1.getText().toString());
                pref.setPassword(txt_password1.getText().toString());
                // Integer.parseInt needs the whole body to be a number: a body "42" gives userId
                // 42, while any other body throws NumberFormatException here, before the next
                // screen starts.
                Helper.userId = Integer.parseInt(result);

                finish();

                Intent intent = new Intent(getApplicationContext(), LoginProcessActivity.class);
                // Carries the demo flag received from the launching intent on to the next screen.
                intent.putExtra("demoStatus", demoStatus);
                startActivity(intent);
                finish();
            } else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                // The form is put back first so that the messages, built the same way as in
                // RegisterTask, appear on a visible screen.
                setContentView(registerView);

                try {
                    JSONObject content = new JSONObject(HttpContent);
                    errors = content.getJSONArray("errors");
                    message = "";
                    for (int i = 0; i < errors.length(); i++) {
                        message = message + errors.getJSONObject(i).getString("message") + "\n";
                    }

                    error_box.setVisibility(View.VISIBLE);
                    txt_error_message.setVisibility(View.VISIBLE);
                    txt_error_message.setText(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other status restores the form and shows the raw body, or null if the reply
                // could not be read.
                setContentView(registerView);

                error_box.setVisibility(View.VISIBLE);
                txt_error_message.setVisibility(View.VISIBLE);
                txt_error_message.setText(result);
            }
        }
    }
}
