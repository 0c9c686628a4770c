/*
 * Runs the login screen: it checks connectivity, validates the form, posts the credentials and
 * acts on the HTTP status of the reply. onCreate inflates the layout once into loginView, sets
 * Helper.mode and styles the button, sign-up link and footer for online or offline, then wires the
 * click handlers. A valid click swaps in a progress layout and starts LoginTask, whose
 * onPostExecute either stores session, credentials and user ID and opens LoginProcessActivity, or
 * reattaches loginView with the error text. The demoStatus extra sets the title and is passed on
 * after a successful login.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreren.coralwatch.R;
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
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity  extends Activity implements Animation.AnimationListener{

	EditText txt_username, txt_password;
	Button btnLogin;
	TextView txt_signup;
	TextView txt_info;
	TextView txt_error_message, txt_error_message_label;
	LinearLayout error_box;

	RelativeLayout modeLayout;
	TextView txt_mode;
	ImageView img_icon;
	Animation blink;

    TextView txt_forgot_password;

	Boolean demoStatus;
	/**
	 * Kept so every error path can reattach this same view; the fields found in onCreate belong to
	 * it, so their typed text and references stay valid while login_process is showing.
	 */
	View loginView;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		loginView = getLayoutInflater().inflate(R.layout.login, null);
		setContentView(loginView);

		demoStatus = false;
		// Defaults to false when the launching Intent carries no demoStatus extra.
		demoStatus = getIntent().getBooleanExtra("demoStatus", false);

		if (!demoStatus){
			setTitle("");
		}else{
			setTitle("DEMO");
		}

		txt_username = (EditText)findViewById(R.id.txt_email);
		txt_password = (EditText)findViewById(R.id.txt_password);

		error_box = (LinearLayout)findViewById(R.id.error_box);
		error_box.setVisibility(View.GONE);
		txt_error_message = (TextView)findViewById(R.id.txt_error_message);
		txt_error_message.setVisibility(View.GONE);
		txt_error_message_label = (TextView)findViewById(R.id.txt_error_message_label);
		txt_error_message_label.setVisibility(View.GONE);

		txt_signup = (TextView)findViewById(R.id.txt_signup);

        txt_forgot_password = (TextView)findViewById(R.id.txt_forgot_password);
        String url = "<html><a href=\"https://www.reef-portal.example/web/guest/survey?p_p_id=loginportlet_WAR_reefportal_INSTANCE_AnE9&p_p_lifecycle=0&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_pos=1&p_p_col_count=3&_loginportlet_WAR_reefportal_INSTANCE_AnE9_cmd=reset\">Forgot Password</a></html>";
        txt_forgot_password.setText(Html.fromHtml(url));
        txt_forgot_password.setMovementMethod(LinkMovementMethod.getInstance());

		btnLogin = (Button)findViewById(R.id.btn_login);

		// When blink ends, onAnimationEnd hides img_icon.
		blink = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.blink);
		blink.setAnimationListener(this);

		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		txt_mode = (TextView) findViewById(R.id.txt_mode); 
		img_icon = (ImageView) findViewById(R.id.img_icon);
		img_icon.setAnimation(blink);
		modeLayout = (RelativeLayout)findViewById(R.id.footer); 

		// Offline, the login button is greyed and disabled and sign-up is hidden, so no request
		// can start from this screen state.
		if (activeNetwork != null && activeNetwork.isConnected()){

			Helper.mode = 1; // online
			 btnLogin.setBackgroundResource(R.drawable.button_blue);
			 btnLogin.setEnabled(true);
			 txt_mode.setText(getString(R.string.login_online_mode));
			 modeLayout.setBackgroundResource(R.color.online_mode_text_background);
			 
			 img_icon.setImageResource(R.drawable.ic_action_accept);

			 txt_signup.setVisibility(View.VISIBLE);
		}else{
			Helper.mode = 0; // offline

			btnLogin.setBackgroundResource(R.drawable.button_grey);
			btnLogin.setEnabled(false);
			txt_mode.setText(getString(R.string.login_offline_mode));
			modeLayout.setBackgroundResource(R.color.offline_mode_text_background);
			img_icon.setImageResource(R.drawable.ic_action_warning);
			
			txt_signup.setVisibility(View.GONE);
		}

		txt_signup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivity(i);
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// validation form
				String errorMessage = "";
				boolean noerror = true;
				
				// Only an exactly empty field counts as blank, so one holding spaces passes; both
				// checks run so one click can report both blanks on two lines.
				if (txt_username.getText().toString().equals("")){
					errorMessage +=  getString(R.string.login_error_email_blank) + "\n";
					noerror = false;
				}

				if (txt_password.getText().toString().equals("")){
					errorMessage +=  getString(R.string.login_error_password_blank) + "\n";
					noerror = false;
				}

				if (!noerror){
					// display error message
					error_box.setVisibility(View.VISIBLE);
					txt_error_message.setVisibility(View.VISIBLE);
					txt_error_message.setText(errorMessage);
				}else{

					error_box.setVisibility(View.GONE);
					txt_error_message.setVisibility(View.GONE);
					// The try exists for UrlEncodedFormEntity, whose constructor declares
					// UnsupportedEncodingException.
					try {

						// check connection first

						ConnectivityManager conMgr = (ConnectivityManager)
								getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

						// Rechecked at click time because connectivity may have changed since
						// onCreate.
						if (activeNetwork != null && activeNetwork.isConnected()){

							// Replacing the content detaches loginView but keeps it and its fields
							// alive, so LoginTask can still read the typed email and password and
							// later restore this view.
							setContentView(R.layout.login_process);

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("email", txt_username.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("password", txt_password.getText().toString()));

							HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/login");
							httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

							// Form-encodes the pairs, e.g. email ab and password x y become
							// email=ab&password=x+y.
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

							new LoginTask().execute(httpPost);

							error_box.setVisibility(View.GONE);
							txt_error_message.setVisibility(View.GONE);
						
						}else {
							
							// show error message for no connection
							error_box.setVisibility(View.VISIBLE);
							txt_error_message.setVisibility(View.VISIBLE);
							txt_error_message.setText("No internet connection");
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}


			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back
			super.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts the login form and keeps the response's status line and cookie list for onPostExecute.
	 */
	public class LoginTask extends AsyncTask<HttpPost, String, String>{

		private String HttpContent;
		private StatusLine statusLine;
		private Header[] headers;
		private List<Cookie> cookies ;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(HttpPost... params) {
			try{
				// A new client starts with an empty cookie store, so the cookies read below come
				// only from this exchange.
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
					// Lines are joined with no separator, so a one-line numeric body such as 42
					// reaches Integer.parseInt without a trailing newline; multi-line bodies lose
					// their breaks.
					sb.append(line);
				}
				instream.close();

				HttpContent = sb.toString();

			}catch(Exception e){
				e.printStackTrace();
			}

			// Null when execute or reading threw; if the response arrived but its body could not
			// be read, statusLine is set while this is null.
			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// request failed before any response arrived
			if (statusLine == null) {
				// Brings back the form in place of the progress layout, with no error text.
				setContentView(loginView);
				return;
			}

			if (statusLine.getStatusCode() == HttpStatus.SC_OK){

				error_box.setVisibility(View.GONE);
				txt_error_message.setVisibility(View.GONE);

				// Keeps the value of the last JSESSIONID cookie; with none, Helper.JSESSIONID
				// keeps whatever it held before and that value is saved.
				for(Cookie cookie : cookies){
					if (cookie.getName().equals("JSESSIONID")){
						Helper.JSESSIONID = cookie.getValue();
					}
				}

				Preference session = new Preference(getApplicationContext());
				session.setSession(Helper.JSESSIONID);
				session.setUsername(txt_username.getText().toString());
				session.setPassword(txt_password.getText().toString());
				// The body must be a plain integer; anything else makes parseInt throw
				// NumberFormatException here.
				Helper.userId = Integer.parseInt(result); // user ID

				// Finishing here keeps the login form off the back stack once LoginProcessActivity
				// opens.
				LoginActivity.this.finish();
				Intent i = new Intent(getApplicationContext(),LoginProcessActivity.class);
				i.putExtra("demoStatus", demoStatus);
				startActivity(i);

			}else if(statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST){
				setContentView(loginView);

				try {
					// Expects a body like {"errors":[{"message":"..."}]}; messages are joined one
					// per line, so two entries give m1, newline, m2, newline. Any other shape
					// throws JSONException and the form returns with no message.
					JSONObject jo = new JSONObject(HttpContent);
					JSONArray jsonArray = jo.getJSONArray("errors");
					String errorMessage = "";
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);

						errorMessage += c.getString("message")+ "\n";
					}

					error_box.setVisibility(View.VISIBLE);
					txt_error_message.setVisibility(View.VISIBLE);
					txt_error_message.setText(errorMessage);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else {
				// Any other status shows the raw response body as the error text, which is null if
				// the body could not be read.
				setContentView(loginView);
				error_box.setVisibility(View.VISIBLE);
				txt_error_message.setVisibility(View.VISIBLE);
				txt_error_message.setText(result);

			}


		}
	} // end login task

	@Override
	public void onAnimationEnd(Animation animation) {

		// The listener is registered only on blink, and the identity check keeps any other
		// animation from hiding the icon.
		if (animation == blink){
			img_icon.setVisibility(View.GONE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
