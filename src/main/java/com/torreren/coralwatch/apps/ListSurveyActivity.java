/*
 * Lists the surveys stored on the device, opens one on tap, deletes several through a multi-select
 * action mode, and uploads them all to the server. The sync action posts the first survey in data
 * with SurveyTask. A 201 reply saves the Location header in location and starts RecordTask, which
 * posts one record at a time, deletes each uploaded record, and when none remain deletes the
 * survey and posts the next. A 403 reply runs LoginSurveyTask or LoginRecordTask, which store a
 * fresh session cookie and resume at the same step. The tasks share data, surveyId, recordId,
 * location, dialog and menuUpload.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torreren.coralwatch.apps.entry.Entry1Acitivity;
import com.torreren.coralwatch.model.Info;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSurveyActivity extends Activity implements Animation.AnimationListener {

	/**
	 * Row maps for the list, replaced on every reload from the local store. The upload chain
	 * always takes the survey at index 0 next.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	ListSurveyAdapter adapter;
	ListView list;
	String userId;
	Survey survey;
	TextView txt_info;
	/**
	 * surveyId, recordId and location carry the upload position between callbacks. location holds
	 * the server path of the survey just created, and records are posted to Helper.host + location
	 * + "/record".
	 */
	String surveyId, recordId, pesan, location;
	AlertDialog.Builder builder;
	AlertDialog actions;
	String deleteCode;
	TextView txt_mode, txt_online_link, txt_online_info;
	ImageView img_icon;
	Animation blink;
	/**
	 * Taken from the "prev" intent extra; the value "entry" adds the upload reminder text to the
	 * online header.
	 */
	String prev = "";
	RelativeLayout modeLayout;
	LinearLayout headerLayout;
	/**
	 * The one progress dialog shared by the sync action and all four tasks. Each branch that ends
	 * the upload chain dismisses it if showing.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listsurvey);
		dialog = new ProgressDialog(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(false);
		setTitle(getString(R.string.list_survey_title));

		Preference preference = new Preference(getApplicationContext());
		// The user id is put into the link shown in the online header.
		userId = preference.getUserId();

		list = (ListView) findViewById(R.id.list);
		txt_info = (TextView) findViewById(R.id.txt_info);

		survey = new Survey(getApplicationContext());
		// Loads the local surveys; an empty list shows the no-data message instead of the
		// ListView.
		data = survey.getSurveyList();

		// Persiapkan Animasi
		blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
		// With the activity as listener, onAnimationEnd runs once the blink finishes and replaces
		// the icon with the last upload date.
		blink.setAnimationListener(this);

		if (data.size() > 0) {
			// The key names tell the adapter which map entries to show in each row.
			adapter = new ListSurveyAdapter(this, data, "id", "datesurvey", "timesurvey", "country", "reef");
			list.setAdapter(adapter);
			txt_info.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			txt_info.setVisibility(View.VISIBLE);
			txt_info.setText(getString(R.string.list_survey_no_data));
			list.setVisibility(View.GONE);
		}

		// A long press starts an action mode with the survey menu, offering delete and select all
		// for the checked rows.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			// nr counts checked rows for the action mode title. select_mode toggles select all: 0
			// means the next press checks every row, 1 means it unchecks them.
			private int nr = 0;
			private int select_mode = 0;

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_delete:
					try{
						AlertDialog.Builder alert = new AlertDialog.Builder(ListSurveyActivity.this);
						alert.setTitle(getString(R.string.list_survey_confirmation));
						alert.setMessage(getString(R.string.list_survey_delete_this_survey));

						alert.setPositiveButton(getString(R.string.list_survey_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// getCheckedItemPositions can keep entries whose value is false,
								// so only entries with valueAt true are deleted. Each key is a row
								// position in the adapter's data.
								SparseBooleanArray checked = list.getCheckedItemPositions();
								// Reads the rows from the adapter so the checked positions index
								// the same list that is on screen.
								data = adapter.getData();
								for (int i = 0; i < checked.size(); i++) {
									if (checked.valueAt(i)) {
										int pos = checked.keyAt(i);
										HashMap<String, String> offlineMap = data.get(pos);
										surveyId = offlineMap.get("id");

										Survey surveyToDelete = new Survey(getApplicationContext());
										surveyToDelete.delete(surveyId);
									}

								}

								// Reload the survey list
								survey = new Survey(getApplicationContext());
								data = survey.getSurveyList();

								adapter = new ListSurveyAdapter(ListSurveyActivity.this, data, "id", "datesurvey", "timesurvey", "country", "reef");
								list.setAdapter(adapter);

								if (data.size() > 0) {
									adapter = new ListSurveyAdapter(ListSurveyActivity.this, data, "id", "datesurvey", "timesurvey", "country", "reef");
									list.setAdapter(adapter);
									txt_info.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									// menuUpload is set by onCreateOptionsMenu, so it must already
									// exist here. The upload item shows only in online mode, and
									// only while rows remain.
									menuUpload.setVisible(Helper.mode == 1);
								} else {
									txt_info.setVisibility(View.VISIBLE);
									txt_info.setText(getString(R.string.list_survey_no_data));
									list.setVisibility(View.GONE);
									menuUpload.setVisible(false);
								}
							}
						});

						alert.setNegativeButton(getString(R.string.list_survey_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
								dialog.cancel();
							}
						});

						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.action_select_all:
					// Checking or unchecking each row goes through onItemCheckedStateChanged,
					// which updates nr.
					if (select_mode == 0) {
						item.setTitle(getString(R.string.list_survey_deselect_all));
						nr = 0;
						for (int i = 0; i < list.getCount(); i++) {
							list.setItemChecked(i, true);
						}
						mode.setTitle(nr + getString(R.string.list_survey_selected));
						select_mode = 1;
					} else {
						item.setTitle(getString(R.string.list_survey_select_all));
						for (int i = 0; i < list.getCount(); i++) {
							list.setItemChecked(i, false);
						}
						nr = 0;
						mode.setTitle(nr + " selected");
						select_mode = 0;
					}
					return false;
				default:
					break;
				}
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// The count restarts at zero each time a new action mode begins.
				nr = 0;
				mode.getMenuInflater().inflate(R.menu.survey, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// nr moves by one for each row. Checking three rows and then unchecking one gives
				// nr 2 and the title "2" followed by the selected text.
				if (checked) {
					nr++;
				} else {
					nr--;
				}
				mode.setTitle(nr + getString(R.string.list_survey_selected));
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as the index into the adapter's data, so this relies on
				// ListSurveyAdapter giving row ids equal to row positions.
				data = adapter.getData();
				HashMap<String, String> surveyMap = data.get((int) id);
				String surveyId = surveyMap.get("id");
				Intent intent = new Intent(getApplicationContext(), SurveyActivity.class);
				// SurveyActivity gets the survey id and prev "list", with demoStatus false.
				intent.putExtra("surveyId", surveyId);
				intent.putExtra("prev", "list");
				intent.putExtra("demoStatus", false);
				startActivity(intent);
			}
		});
		
		// Connectivity is read once here. It decides Helper.mode, the footer style and whether the
		// header with the web link is shown.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		
		txt_mode = (TextView) findViewById(R.id.txt_mode);
		txt_online_link = (TextView) findViewById(R.id.txt_online_link);
		txt_online_info = (TextView) findViewById(R.id.txt_online_info);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		img_icon.setAnimation(blink);
		modeLayout = (RelativeLayout) findViewById(R.id.footer);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		
		// Handling Statuses
		prev = "";
		// getExtras returns null when the activity starts without extras. prev then stays "" so
		// the equals checks below still work.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.getString("prev") != null){
				prev = bundle.getString("prev");
			}
		}
		
		if (prev.equals("entry")) {

		}
		
		// Online: Helper.mode is set to 1, which also lets onCreateOptionsMenu and the delete
		// handler show the upload item.
		if (netInfo != null && netInfo.isConnected()) {
			Helper.mode = 1;
			txt_mode.setText(getString(R.string.list_survey_online_mode));
			modeLayout.setBackgroundResource(R.color.online_mode_text_background);
			img_icon.setImageResource(R.drawable.ic_action_accept);
			headerLayout.setVisibility(View.VISIBLE);
			
			if (prev.equals("entry")) {
				txt_online_info.setText("You have entered your data, don’t forget to upload it onto the global CoralWatch database by pressing the upload arrow in the top right when you are connected to the internet." +
						"\n" + "Your data will than disappear from your phone but can always be viewed on the website – follow the link below.");
				// The link text is parsed as HTML, and LinkMovementMethod makes the anchor open
				// when tapped.
				txt_online_link.setText(Html.fromHtml("<html><a href=\"http://reefsurvey.example/web/guest/survey?p_p_id=surveyportlet_WAR_reefsurvey&_surveyportlet_WAR_reefsurvey_userId=" + userId + "\">See All My Online Survey Data</a></html>"));
		        txt_online_link.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				txt_online_link.setText(Html.fromHtml("<html><a href=\"http://reefsurvey.example/web/guest/survey?p_p_id=surveyportlet_WAR_reefsurvey&_surveyportlet_WAR_reefsurvey_userId=" + userId + "\">See All My Online Survey Data</a></html>"));
				txt_online_link.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			// Offline: Helper.mode 0 hides the header, and the upload item stays hidden.
			Helper.mode = 0;
			headerLayout.setVisibility(View.GONE);
			txt_mode.setText(getString(R.string.list_survey_offline_mode));
			modeLayout.setBackgroundResource(R.color.offline_mode_text_background);
			img_icon.setImageResource(R.drawable.ic_action_warning);
		}
		dialog = new ProgressDialog(this);
	}

	/**
	 * menuUpload is set in onCreateOptionsMenu, and the delete handler and the upload tasks use it
	 * to change the sync item's visibility.
	 */
	private MenuItem refreshMenuItem, menuUpload;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listsurvey, menu);
		mMenu = menu;
		menuUpload = mMenu.findItem(R.id.action_sync);
		if (Helper.mode == 1 && data.size() > 0) {
			menuUpload.setVisible(true);
		} else {
			menuUpload.setVisible(false);
		}

		return true;
	}

	private Menu mMenu;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), com.torreren.coralwatch.apps.MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		case R.id.action_home:
			intent = new Intent(getApplicationContext(), com.torreren.coralwatch.apps.MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.action_add:
			intent = new Intent(getApplicationContext(), Entry1Acitivity.class);
			intent.putExtra("demoStatus", false);
			startActivity(intent);
			return true;
		case R.id.action_sync:
			try {
				// The dialog cannot be cancelled and is shown before the connectivity check. The
				// else branch below dismisses it when nothing is sent.
				pesan = getString(R.string.list_survey_upload_survey);
				dialog.setCancelable(false);
				dialog.setMessage(pesan);
				dialog.show();

				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
				// Connectivity is checked again at press time, since it may have changed since
				// onCreate, and at least one survey must be present.
				if (netInfo != null && netInfo.isConnected() && data.size() > 0) {
					Survey uploadSurvey = new Survey(getApplicationContext());
					// Always uploads the survey at index 0. Once it is deleted after success, the
					// next reload moves the following survey to index 0.
					HashMap<String, String> surveyMap = data.get(0);
					surveyId = surveyMap.get("id");
					uploadSurvey.getData(Long.parseLong(surveyId));

					// Configure HttpParams to wait a maximum of
					// [CONN_TIMEOUT] for the connection to establish
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, Helper.CONN_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, Helper.CONN_TIMEOUT);

					
					// The capacity of 2 is only the starting size; the list grows to hold all
					// thirteen form fields.
					List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
					pairs.add(new BasicNameValuePair("groupName", uploadSurvey.getGroup()));
					pairs.add(new BasicNameValuePair("participatingAs", uploadSurvey.getParticipan()));
					pairs.add(new BasicNameValuePair("country", uploadSurvey.getCountry()));
					pairs.add(new BasicNameValuePair("reefName", uploadSurvey.getReef()));
					pairs.add(new BasicNameValuePair("latitude", uploadSurvey.getLatitude()));
					pairs.add(new BasicNameValuePair("longitude", uploadSurvey.getLongtitude()));
					pairs.add(new BasicNameValuePair("date", uploadSurvey.getDate()));
					pairs.add(new BasicNameValuePair("time", uploadSurvey.getTime()));
					pairs.add(new BasicNameValuePair("lightCondition", uploadSurvey.getLight()));
					pairs.add(new BasicNameValuePair("depth", uploadSurvey.getDepth()));
					pairs.add(new BasicNameValuePair("waterTemperature", uploadSurvey.getTemperatur()));
					pairs.add(new BasicNameValuePair("activity", uploadSurvey.getActivity()));
					pairs.add(new BasicNameValuePair("comments", uploadSurvey.getComment()));
					HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/survey");
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					Preference preference = new Preference(getApplicationContext());
					// The session id saved in preferences is sent as a cookie. An expired session
					// shows up as a 403, which SurveyTask handles by logging in again.
					httpPost.setHeader("Cookie", "JSESSIONID=" + preference.getSession() + ";");
					// UrlEncodedFormEntity declares UnsupportedEncodingException. The catch below
					// dismisses the dialog so the screen is not left blocked.
					httpPost.setEntity(new UrlEncodedFormEntity(pairs));
					httpPost.setParams(httpParameters);

					// The activity argument is not kept; the task gets the survey id it should
					// mark or delete.
					SurveyTask surveyTask = new SurveyTask(ListSurveyActivity.this, surveyId);
					surveyTask.execute(new HttpPost[] { httpPost });
				} else if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts one survey on a background thread, then in onPostExecute on the UI thread picks the
	 * next step from the status code. Its fields carry the response from doInBackground to
	 * onPostExecute.
	 */
	public class SurveyTask extends AsyncTask<HttpPost, String, String> {

		private HttpResponse response;
		private StatusLine statusLine;
		private Header[] headers;
		private String HttpContent;
		/**
		 * This field shadows the activity's surveyId, so this task's status updates and deletes
		 * use the id it was built with.
		 */
		private String surveyId;

		public SurveyTask(ListSurveyActivity activity, String surveyId) {
			this.surveyId = surveyId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(HttpPost... httpPosts) {
			try {
				HttpClient client = new DefaultHttpClient();
				// If execute or reading the body throws, statusLine stays null and onPostExecute
				// stops the chain.
				response = client.execute(httpPosts[0]);
				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				InputStream inputStream = response.getEntity().getContent();
				// The body is decoded as ISO-8859-1 and rebuilt line by line, with "\n" after each
				// line.
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr + "\n");
				inputStream.close();

				HttpContent = responseStrBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// No response was received
			if (statusLine == null) {
				// No status means the request never completed. Local data is left as it was and
				// the dialog is closed.
				if (dialog.isShowing())
					dialog.dismiss();
				return;
			}
			// 201: the survey has been created online
			if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {					
				// The Location header gives the path of the new survey on the server. It is kept
				// in the activity field because RecordTask and LoginRecordTask build record URLs
				// from it.
				location = response.getFirstHeader("Location").getValue();

				Record record = new Record(getApplicationContext());				
				ArrayList<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();;
				// Only the first record is posted here; each RecordTask posts the next one after
				// its own success.
				recordList = record.getRecordList(surveyId);
				// Now we upload the records, one at a time
				if (recordList.size() > 0) {
					HashMap<String, String> recordMap = recordList.get(0);
					// recordId is kept in the activity field because RecordTask deletes that
					// record once the server returns 201.
					recordId = recordMap.get("id");
					String coralType = recordMap.get("coralType");
					String light = recordMap.get("lightest");
					String dark = recordMap.get("darkest");
					try {
						ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
						if (netInfo != null && netInfo.isConnected()) {
							List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
							pairs.add(new BasicNameValuePair("coralType", coralType));
							pairs.add(new BasicNameValuePair("lightest", light));
							pairs.add(new BasicNameValuePair("darkest", dark));
							HttpPost httpPost = new HttpPost(Helper.host + location + "/record");
							httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
							Preference preference = new Preference(getApplicationContext());
							httpPost.setHeader("Cookie", "JSESSIONID=" + preference.getSession() + ";");
							httpPost.setEntity(new UrlEncodedFormEntity(pairs));

							RecordTask recordTask = new RecordTask(recordId);
							recordTask.execute(new HttpPost[] { httpPost });
						} else {
							// No Internet Connection
							survey.updateStatus(surveyId, "2");
							if (dialog.isShowing())
								dialog.dismiss();
						}

					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					// No records, so the local survey can be deleted
					survey.delete(surveyId);
					data = survey.getSurveyList();

					if (data.size() > 0) {
						// Upload the next local survey
						onOptionsItemSelected(menuUpload);
					} else {
						menuUpload.setVisible(false);
						txt_info.setVisibility(View.VISIBLE);
						// Once every survey is uploaded, the list is hidden and a thank-you
						// message is shown.
						txt_info.setText("Thank You!\n\rYour data has been successfully uploaded.");
						list.setVisibility(View.GONE);
						if (dialog.isShowing())
							dialog.dismiss();

						Info info = new Info(getApplicationContext());
						// The sync date is stored as yyyy-MM-dd, for example 2024-03-05, and shown
						// in the footer after the last-upload label.
						info.setLastSync(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
						info.updateInfo();
						txt_mode.setText(getString(R.string.list_survey_last_upload) + info.getLastSync());
					}
				}
			} else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				// 400, 401, 504 and 408 each mark the survey with status "2" and end the chain, so
				// it stays on the device.
				survey.updateStatus(surveyId, "2");
				
				if (dialog.isShowing())
					dialog.dismiss();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				survey.updateStatus(surveyId, "2");
				
				if (dialog.isShowing())
					dialog.dismiss();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT) {
				survey.updateStatus(surveyId, "2");
				
				if (dialog.isShowing())
					dialog.dismiss();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
				survey.updateStatus(surveyId, "2");
				
				if (dialog.isShowing())
					dialog.dismiss();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {

				// Could not record to the online server
				// Unauthorize
				// Redo Login
				try {
					ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

						Preference preference = new Preference(getApplicationContext());
						pairs.add(new BasicNameValuePair("email", preference.getUsername()));
						pairs.add(new BasicNameValuePair("password", preference.getPassword()));
						HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/login");

						httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
						httpPost.setEntity(new UrlEncodedFormEntity(pairs));

						LoginSurveyTask loginTask = new LoginSurveyTask();
						loginTask.execute(new HttpPost[] { httpPost });
					} else {
						survey.updateStatus(surveyId, "2");

						if (dialog.isShowing())
							dialog.dismiss();
					}
				} catch (UnsupportedEncodingException e) {
					survey.updateStatus(surveyId, "2");
					
					if (dialog.isShowing())
						dialog.dismiss();
					e.printStackTrace();
				}

			} else {
				// Any other status code also marks the survey with status "2" and ends the chain.
				survey.updateStatus(surveyId, "2");

				if (dialog.isShowing())
					dialog.dismiss();
			}
		}
	}

	/**
	 * Posts one record of the current survey. On 201 it deletes that record and starts the next
	 * RecordTask. When no records remain it deletes the survey and starts a SurveyTask for the
	 * next one. It reads the activity's recordId, surveyId and location, so only one step of the
	 * chain can be in flight at a time.
	 */
	public class RecordTask extends AsyncTask<HttpPost, String, String> {

		private HttpResponse response;
		private StatusLine statusLine;
		private Header[] headers;
		private String HttpContent;
		private String id;

		public RecordTask(String id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(HttpPost... httpPosts) {
			try {
				HttpClient client = new DefaultHttpClient();
				response = client.execute(httpPosts[0]);
				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr + "\n");
				inputStream.close();

				HttpContent = responseStrBuilder.toString();
			} catch (Exception e) {
				// A failure leaves statusLine null, and onPostExecute then only dismisses the
				// dialog.
				e.printStackTrace();
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// No response was received
			if (statusLine == null) {
				if (dialog.isShowing())
					dialog.dismiss();
				return;
			}
			// 201: the record has been created online
			if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
				// Delete the uploaded record, and upload the next one
				Record record = new Record(getApplicationContext());
				// Deletes the record named by the activity's recordId, which was set just before
				// this task was started.
				record.delete(recordId);

				ArrayList<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();;
				// The activity's surveyId is used here. It was set by the sync action,
				// LoginSurveyTask or the previous RecordTask before the survey was posted.
				recordList = record.getRecordList(surveyId);																

				// Each remaining record goes to the same location as the one before it. Taking
				// index 0 works because the uploaded record was just deleted.
				if (recordList.size() > 0) {
					HashMap<String, String> recordMap = recordList.get(0);
					recordId = recordMap.get("id");
					String coralType = recordMap.get("coralType");
					String light = recordMap.get("lightest");
					String dark = recordMap.get("darkest");

					try {
						ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
						if (netInfo != null && netInfo.isConnected()) {
							List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
							pairs.add(new BasicNameValuePair("coralType", coralType));
							pairs.add(new BasicNameValuePair("lightest", light));
							pairs.add(new BasicNameValuePair("darkest", dark));
							HttpPost httpPost = new HttpPost(Helper.host + location + "/record");
							httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
							Preference preference = new Preference(getApplicationContext());
							httpPost.setHeader("Cookie", "JSESSIONID=" + preference.getSession() + ";");
							httpPost.setEntity(new UrlEncodedFormEntity(pairs));

							RecordTask recordTask = new RecordTask(recordId);
							recordTask.execute(new HttpPost[] { httpPost });
						} else if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					try {
						// All records are uploaded, so the local survey can be deleted
						survey.delete(surveyId);

						data = survey.getSurveyList();

						if (data.size() > 0) {
							// Upload the next local survey
							Survey uploadSurvey = new Survey(getApplicationContext());
							HashMap<String, String> surveyMap = data.get(0);
							surveyId = surveyMap.get("id");
							uploadSurvey.getData(Long.parseLong(surveyId));

							// Builds the same thirteen survey fields as the sync action, for the
							// new index-0 survey.
							List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
							pairs.add(new BasicNameValuePair("groupName", uploadSurvey.getGroup()));
							pairs.add(new BasicNameValuePair("participatingAs", uploadSurvey.getParticipan()));
							pairs.add(new BasicNameValuePair("country", uploadSurvey.getCountry()));
							pairs.add(new BasicNameValuePair("reefName", uploadSurvey.getReef()));
							pairs.add(new BasicNameValuePair("latitude", uploadSurvey.getLatitude()));
							pairs.add(new BasicNameValuePair("longitude", uploadSurvey.getLongtitude()));
							pairs.add(new BasicNameValuePair("date", uploadSurvey.getDate()));
							pairs.add(new BasicNameValuePair("time", uploadSurvey.getTime()));
							pairs.add(new BasicNameValuePair("lightCondition", uploadSurvey.getLight()));
							pairs.add(new BasicNameValuePair("depth", uploadSurvey.getDepth()));
							pairs.add(new BasicNameValuePair("waterTemperature", uploadSurvey.getTemperatur()));
							pairs.add(new BasicNameValuePair("activity", uploadSurvey.getActivity()));
							pairs.add(new BasicNameValuePair("comments", uploadSurvey.getComment()));
							HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/survey");
							httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
							Preference preference = new Preference(getApplicationContext());
							httpPost.setHeader("Cookie", "JSESSIONID=" + preference.getSession() + ";");
							httpPost.setEntity(new UrlEncodedFormEntity(pairs));

							SurveyTask surveyTask = new SurveyTask(ListSurveyActivity.this, surveyId);
							surveyTask.execute(new HttpPost[] { httpPost });

							// The upload item stays visible while surveys remain to be sent.
							menuUpload.setVisible(true);
						} else {

							// The list is reloaded and given a new adapter so the screen shows the
							// emptied store.
							survey = new Survey(getApplicationContext());
							data = survey.getSurveyList();

							adapter = new ListSurveyAdapter(ListSurveyActivity.this, data, "id", "datesurvey", "timesurvey", "country", "reef");
							list.setAdapter(adapter);

							if (dialog.isShowing())
								dialog.dismiss();

							menuUpload.setVisible(false);

							txt_info.setVisibility(View.VISIBLE);
							txt_info.setText("Thank You!\n\rYour data has been successfully uploaded.");
							list.setVisibility(View.GONE);
							
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
							Date myDate = new Date();
							
							Info info = new Info(getApplicationContext());
							info.setLastSync(format.format(myDate));
							info.updateInfo();
							
							txt_mode.setText(getString(R.string.list_survey_last_upload) + info.getLastSync());
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}

			} else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				if (dialog.isShowing())
					dialog.dismiss();

			} else if (statusLine.getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT) {
				if (dialog.isShowing())
					dialog.dismiss();

			} else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
				if (dialog.isShowing())
					dialog.dismiss();
			} else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {

				// Could not record to the online server
				// Unauthorize
				// Redo Login
				try {
					ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

						Preference preference = new Preference(getApplicationContext());
						pairs.add(new BasicNameValuePair("email", preference.getUsername()));
						pairs.add(new BasicNameValuePair("password", preference.getPassword()));
						HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/login");

						httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
						httpPost.setEntity(new UrlEncodedFormEntity(pairs));

						LoginRecordTask loginTask = new LoginRecordTask();
						loginTask.execute(new HttpPost[] { httpPost });
					} else if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (UnsupportedEncodingException e) {
					if (dialog.isShowing())
						dialog.dismiss();
					e.printStackTrace();
				}

			} else {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		}
	}

	/**
	 * Logs in after a 403 on a survey post. On 200 it saves the JSESSIONID cookie in Helper and in
	 * preferences, then posts the survey at index 0 again.
	 */
	public class LoginSurveyTask extends AsyncTask<HttpPost, String, String> {

		private HttpResponse response;
		private StatusLine statusLine;
		private Header[] headers;
		private String HttpContent;
		private List<Cookie> cookies;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(HttpPost... httpPosts) {
			try {
				HttpClient client = new DefaultHttpClient();
				response = client.execute(httpPosts[0]);
				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				// The cookie store is read after execute, so it holds the cookies set by the login
				// response.
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);
				inputStream.close();

				HttpContent = responseStrBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute(String result) {
			// No response was received
			if (statusLine == null) {
				if (dialog.isShowing())
					dialog.dismiss();
				return;
			}
			// 200: successful login
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// if success, update the cookie
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals("JSESSIONID")) {
						Helper.JSESSIONID = cookie.getValue();
					}
				}
				String cookieValue = Helper.JSESSIONID;
				Preference preference = new Preference(getApplicationContext());
				preference.setSession(Helper.JSESSIONID);

				// Now we upload the data again
				try {
					Survey uploadSurvey = new Survey(getApplicationContext());
					// Relies on data still holding the survey that got the 403 at index 0.
					HashMap<String, String> surveyMap = data.get(0);
					surveyId = surveyMap.get("id");
					uploadSurvey.getData(Long.parseLong(surveyId));

					// Configure HttpParams to wait a maximum of
					// [CONN_TIMEOUT] for the connection to establish
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, Helper.CONN_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, Helper.CONN_TIMEOUT);

					List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
					pairs.add(new BasicNameValuePair("groupName", uploadSurvey.getGroup()));
					pairs.add(new BasicNameValuePair("participatingAs", uploadSurvey.getParticipan()));
					pairs.add(new BasicNameValuePair("country", uploadSurvey.getCountry()));
					pairs.add(new BasicNameValuePair("reefName", uploadSurvey.getReef()));
					pairs.add(new BasicNameValuePair("latitude", uploadSurvey.getLatitude()));
					pairs.add(new BasicNameValuePair("longitude", uploadSurvey.getLongtitude()));
					pairs.add(new BasicNameValuePair("date", uploadSurvey.getDate()));
					pairs.add(new BasicNameValuePair("time", uploadSurvey.getTime()));
					pairs.add(new BasicNameValuePair("lightCondition", uploadSurvey.getLight()));
					pairs.add(new BasicNameValuePair("depth", uploadSurvey.getDepth()));
					pairs.add(new BasicNameValuePair("waterTemperature", uploadSurvey.getTemperatur()));
					pairs.add(new BasicNameValuePair("activity", uploadSurvey.getActivity()));
					pairs.add(new BasicNameValuePair("comments", uploadSurvey.getComment()));
					HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/survey");
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					// The new cookie value goes straight into the header; it matches what was just
					// written to preferences.
					httpPost.setHeader("Cookie", "JSESSIONID=" + cookieValue + ";");
					httpPost.setEntity(new UrlEncodedFormEntity(pairs));
					httpPost.setParams(httpParameters);

					SurveyTask surveyTask = new SurveyTask(ListSurveyActivity.this, surveyId);
					surveyTask.execute(new HttpPost[] { httpPost });
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				try {
					// A 400 body is read as JSON with an "errors" array, and each message goes on
					// its own line of a toast. Two errors "a" and "b" give "a\nb\n".
					JSONObject jsonObject = new JSONObject(HttpContent);
					JSONArray jsonArray = jsonObject.getJSONArray("errors");
					String hasil = "";
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonData = jsonArray.getJSONObject(i);
						hasil += jsonData.getString("message") + "\n";
					}
					Toast.makeText(getApplicationContext(), hasil, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					// A body that is not valid JSON shows no toast, but the dialog below is still
					// dismissed.
					e.printStackTrace();
				}
				if (dialog.isShowing())
					dialog.dismiss();
			} else {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		}
	}

	/**
	 * Logs in after a 403 on a record post. On 200 it stores the new session cookie and resumes by
	 * posting the first remaining record of the current survey to location.
	 */
	public class LoginRecordTask extends AsyncTask<HttpPost, String, String> {

		private HttpResponse response;
		private StatusLine statusLine;
		private Header[] headers;
		private String HttpContent;
		private List<Cookie> cookies;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(HttpPost... httpPosts) {
			try {
				HttpClient client = new DefaultHttpClient();
				response = client.execute(httpPosts[0]);
				statusLine = response.getStatusLine();
				headers = response.getAllHeaders();
				cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);
				inputStream.close();

				HttpContent = responseStrBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return HttpContent;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute(String result) {
			// 200: successful login
			if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// if success, update the cookie
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals("JSESSIONID")) {
						Helper.JSESSIONID = cookie.getValue();
					}
				}
				String cookieValue = Helper.JSESSIONID;
				Preference preference = new Preference(getApplicationContext());
				preference.setSession(Helper.JSESSIONID);

				try {
					Survey currentSurvey = new Survey(getApplicationContext());

					HashMap<String, String> surveyMap = data.get(0);

					Record record = new Record(getApplicationContext());
					ArrayList<HashMap<String, String>> recordList = null;
					// Records are looked up by the activity's surveyId, which still names the
					// survey whose record got the 403.
					recordList = record.getRecordList(surveyId);
					// Now we upload the data
					if (recordList.size() > 0) {
						HashMap<String, String> recordMap = recordList.get(0);
						recordId = recordMap.get("id");
						String coralType = recordMap.get("coralType");
						String light = recordMap.get("lightest");
						String dark = recordMap.get("darkest");

						List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
						pairs.add(new BasicNameValuePair("coralType", coralType));
						pairs.add(new BasicNameValuePair("lightest", light));
						pairs.add(new BasicNameValuePair("darkest", dark));
						HttpPost httpPost = new HttpPost(Helper.host + location + "/record");
						httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
						httpPost.setHeader("Cookie", "JSESSIONID=" + cookieValue + ";");
						httpPost.setEntity(new UrlEncodedFormEntity(pairs));

						// Only the first remaining record is posted here; RecordTask continues
						// with the rest and with the following surveys.
						RecordTask recordTask = new RecordTask(recordId);
						recordTask.execute(new HttpPost[] { httpPost });
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == blink) {
			img_icon.setVisibility(View.GONE);
			Info info = new Info(getApplicationContext());
			// getData loads the stored info so that getLastSync returns the saved date and not an
			// empty value.
			info.getData();
			txt_mode.setText(getString(R.string.list_survey_last_upload) + info.getLastSync());
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
