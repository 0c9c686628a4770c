/*
 * Walks the survey entry screens (six steps, map and GPS, confirmation and the record screen) the
 * way a user fills them in, and checks what each step stores in the Survey, Record and Reef
 * tables. Every screen is opened with go, which first sends the intent through a Parcel, so every
 * extra, including the Survey object, must survive a parcel round trip as it would on a device.
 * expect, menu and click each assert which screen started next and return its intent for the next
 * go. steps1and2 and steps4to6 hold the shared parts of a walk, so tests differ in how the
 * position is set, whether the device is online and whether a survey is new or edited. Before each
 * test the real spinner behaviour is turned on and two Australian reefs are imported.
 */
package com.torreren.coralwatch.apps.entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torreren.coralwatch.AppTestSupport;
import com.torreren.coralwatch.R;
import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.SurveyActivity;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EntryTest extends AppTestSupport {

	// Spinners select as on a device: onItemSelected comes from layout, once, not from each
	// setSelection call (Robolectric's default), which Entry2's country listener relies on.
	@Before
	public void realSpinnersAndReefs() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Two reefs for one country give the country and reef spinners entries to pick. Heron
		// Island's stored latitude -23.442 shows up again in later checks.
		new Reef(app()).importData(new JSONArray("[{reef:'Heron Island',country:'Australia',lng:'151.914',lat:'-23.442'},"
				+ "{reef:'Ningaloo Reef',country:'Australia',lng:'113.670',lat:'-22.690'}]"));
	}

	@After
	public void defaultSpinners() {
		// Clearing the property keeps the real spinner behaviour from leaking into other test
		// classes.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens the screen that an intent names, its extras sent through a parcel as on a device. */
	private static Activity go(Intent intent) throws Exception {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The parcel must be rewound to 0 before it is read back; otherwise reading starts at the
		// end of what was written.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// The screen's class is found from the copied intent's component name, so the target comes
		// from the intent and not from the caller.
		return open(Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class), copy);
	}

	/**
	 * Takes the next started intent, fails unless it targets the given screen, and returns it so
	 * that go can open it.
	 */
	private static Intent expect(Class<?> screen) {
		Intent i = nextScreen();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Intent menu(Activity a, int item, Class<?> screen) {
		shadowOf(a).clickMenuItem(item);
		return expect(screen);
	}

	private static Intent click(Activity a, int button, Class<?> screen) {
		a.findViewById(button).performClick();
		return expect(screen);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Spinner pick(Activity a, int spinner, int position) {
		Spinner s = a.findViewById(spinner);
		s.setSelection(position);
		idle();
		return s;
	}

	private static Spinner pick(Activity a, int spinner, String text) {
		Spinner s = a.findViewById(spinner);
		@SuppressWarnings("unchecked")
		int position = ((ArrayAdapter<String>) s.getAdapter()).getPosition(text);
		assertTrue(text, position > 0);
		return pick(a, spinner, position);
	}

	/** Next is refused: no screen starts; returns the list of missing fields shown. */
	private static String refused(Activity a) {
		shadowOf(a).clickMenuItem(R.id.action_next);
		idle();
		// Null means Next started no screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(View.VISIBLE, a.findViewById(R.id.error_box).getVisibility());
		return text(a, R.id.txt_error_message);
	}

	private static Survey stored(long id) {
		Survey s = new Survey(app());
		s.getData(id);
		return s;
	}

	private static List<HashMap<String, String>> surveys() {
		return new Survey(app()).getSurveyList();
	}

	/** Entry1 and Entry2 filled as a surveyor does; returns the intent for Entry3. */
	private static Intent steps1and2(Intent entry1, String reef) throws Exception {
		Activity a = go(entry1);
		type(a, R.id.txt_group, "Reef Rangers");
		// Participant and group are exactly the two fields Entry1 requires, as shown by the
		// validation test below.
		pick(a, R.id.spn_participan, "Diver");
		a = go(menu(a, R.id.action_next, Entry2Activity.class));
		pick(a, R.id.spn_country, "Australia");
		pick(a, R.id.spn_reef, reef);
		return menu(a, R.id.action_next, Entry3Activity.class);
	}

	/** Entry4 to Entry6 filled; returns the intent that Submit starts. */
	private static Intent steps4to6(Intent entry4, String depth, int depthUnit, String temp, int tempUnit,
			Class<?> then) throws Exception {
		Activity a = go(entry4);
		type(a, R.id.txt_date, "2024-03-01");
		type(a, R.id.txt_time, "09:30");
		pick(a, R.id.spn_light, "Broken cloud");
		a = go(menu(a, R.id.action_next, Entry5Activity.class));
		type(a, R.id.txt_depth, depth);
		pick(a, R.id.spn_depth, depthUnit);
		type(a, R.id.txt_temperature, temp);
		pick(a, R.id.spn_temperature, tempUnit);
		pick(a, R.id.spn_activity, "Snorkelling");
		a = go(menu(a, R.id.action_next, Entry6Activity.class));
		type(a, R.id.txt_comment, "calm sea");
		// The started screen differs: EntryRecordActivity when offline, ConfirmActivity when
		// online, so the caller passes the expected one.
		return click(a, R.id.btn_submit, then);
	}

	/** Picks a coral type and two shades, then saves. */
	private static void record(Activity a, String type, int first, int second) {
		pick(a, R.id.spn_coralType, type);
		a.findViewById(first).performClick();
		a.findViewById(second).performClick();
		a.findViewById(R.id.btn_save).performClick();
	}

	private static List<HashMap<String, String>> records(String surveyId) {
		return new Record(app()).getRecordList(surveyId);
	}

	@Test
	public void offlineSurveyIsSavedAtOnceAndItsFirstRecordOpensTheSurvey() throws Exception {
		// Offline from the start, so the map button is disabled and Submit saves the survey
		// without confirmation.
		offline();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity e3 = go(steps1and2(new Intent(app(), Entry1Acitivity.class), "Heron Island"));
		assertEquals("Heron Island", text(e3, R.id.txt_reef));
		// The latitude comes from the picked reef's stored data.
		assertEquals("-23.442", text(e3, R.id.txt_latitude));
		assertFalse(e3.findViewById(R.id.btn_map).isEnabled());

		// GPS: no fix yet, so the screen waits for one
		go(click(e3, R.id.btn_gps, EntryGpsActivity.class));
		// With no fix yet, no screen is started until a location arrives.
		assertNull(shadowOf(app()).getNextStartedActivity());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-23.45);
		fix.setLongitude(151.92);
		fix.setTime(System.currentTimeMillis());
		// Delivering a fix moves the GPS screen on to the result screen with that position.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Activity result = go(expect(EntryMapResultActivity.class));
		assertEquals("-23.45", text(result, R.id.txt_degrees_latitude));
		assertEquals("151.92", text(result, R.id.txt_degrees_longtitude));

		// depth in feet and temperature in °F are stored as metres and °C; Submit saves offline
		Intent first = steps4to6(menu(result, R.id.action_next, Entry4Activity.class), "33", 1, "77", 1,
				EntryRecordActivity.class);
		String id = first.getStringExtra("surveyId");
		Survey s = stored(Long.parseLong(id));
		// 33 ft × 0.3048 = 10.06, stored as 10.1; (77 − 32) × 5 / 9 = 25.
		assertEquals("Reef Rangers|Diver|Australia|Heron Island|-23.45|151.92|2024-03-01|09:30|Broken cloud|10.1|25|Snorkelling|calm sea",
				String.join("|", s.getGroup(), s.getParticipan(), s.getCountry(), s.getReef(), s.getLatitude(),
						s.getLongtitude(), s.getDate(), s.getTime(), s.getLight(), s.getDepth(), s.getTemperatur(),
						s.getActivity(), s.getComment()));

		// the first record is added, then the survey screen opens on its Data tab
		Activity rec = go(first);
		record(rec, "Branching", R.id.btn_lightest_d2, R.id.btn_lightest_d4);
		Intent survey = expect(SurveyActivity.class);
		assertEquals(id, survey.getStringExtra("surveyId"));
		assertEquals("record", survey.getStringExtra("prev"));
		// tabPosition 1 is the Data tab; prev "record" is what lets the survey screen show Done.
		assertEquals(1, survey.getIntExtra("tabPosition", 0));
		assertTrue(rec.isFinishing());
		assertEquals(1, records(id).size());
		assertEquals("Branching", records(id).get(0).get("coralType"));
		go(survey);
	}

	@Test
	public void onlineSurveyIsPlacedOnTheMapAndSavedOnlyWhenConfirmed() throws Exception {
		// Online, the map button is enabled for the reef picked in Entry2.
		Activity e3 = go(steps1and2(new Intent(app(), Entry1Acitivity.class), "Ningaloo Reef"));
		assertTrue(e3.findViewById(R.id.btn_map).isEnabled());
		FragmentActivity map = (FragmentActivity) go(click(e3, R.id.btn_map, EntryMapActivity.class));
		tap(map, -22.7, 113.68);
		Activity result = go(menu(map, R.id.action_next, EntryMapResultActivity.class));
		assertEquals("-22.7", text(result, R.id.txt_degrees_latitude));
		assertEquals("113.68", text(result, R.id.txt_degrees_longtitude));

		Intent confirm = steps4to6(menu(result, R.id.action_next, Entry4Activity.class), "5", 0, "27", 0,
				ConfirmActivity.class);
		// Nothing is stored before the confirmation screen is confirmed.
		assertTrue(surveys().isEmpty());
		FragmentActivity c = (FragmentActivity) go(confirm);
		// A tap on the confirmation map moves the position once more, and the stored survey takes
		// this last position.
		tap(c, -22.71, 113.69);
		Intent first = menu(c, R.id.action_confirm, EntryRecordActivity.class);
		assertEquals("confirm", first.getStringExtra("prev"));
		Survey s = stored(Long.parseLong(first.getStringExtra("surveyId")));
		assertEquals("Ningaloo Reef", s.getReef());
		assertEquals("-22.71", s.getLatitude());
		assertEquals("113.69", s.getLongtitude());
		assertEquals("5", s.getDepth());
		assertEquals("27", s.getTemperatur());
		assertEquals(1, surveys().size());
	}

	/**
	 * Calls the click listener the screen set on its map with the given point. The assertions
	 * after each call rely on the callback having run by the time tap returns.
	 */
	private static void tap(FragmentActivity a, double lat, double lng) {
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(m -> m.getOnMapClickListener().onMapClick(new LatLng(lat, lng)));
	}

	@Test
	public void eachStepListsWhatIsMissingAndEntry2AddsAReef() throws Exception {
		Activity a = go(new Intent(app(), Entry1Acitivity.class));
		assertEquals(View.GONE, a.findViewById(R.id.error_box).getVisibility());
		// With both fields empty, both are listed, each on its own line in field order.
		assertEquals("- please fill Group name fields.\n- please fill Participant As fields.\n", refused(a));
		type(a, R.id.txt_group, "Reef Rangers");
		assertEquals("- please fill Participant As fields.\n", refused(a));
		pick(a, R.id.spn_participan, "Student");

		a = go(menu(a, R.id.action_next, Entry2Activity.class));
		assertTrue(refused(a).contains("- please fill Country fields.\n"));
		// Adding a reef before a country is chosen only shows a dialog asking for a country.
		a.findViewById(R.id.btn_add_reef).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.entry2_please_select_country),
				shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(a, R.id.spn_country, "Australia");
		// With the country chosen, only the reef is missing.
		assertEquals("- please fill in reef name\u2019.\n", refused(a));

		// a new reef for the country
		a.findViewById(R.id.btn_add_reef).performClick();
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edittext)).setText("Coral Garden");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The reef typed in the dialog is stored under the chosen country.
		assertTrue(new Reef(app()).getReefList("Australia").contains("Coral Garden"));
		pick(a, R.id.spn_reef, "Coral Garden");
		Activity e3 = go(menu(a, R.id.action_next, Entry3Activity.class));
		assertEquals("Coral Garden", text(e3, R.id.txt_reef));

		// placed on the map, the new reef keeps that position
		FragmentActivity map = (FragmentActivity) go(click(e3, R.id.btn_map, EntryMapActivity.class));
		tap(map, -23.1, 150.2);
		a = go(menu(map, R.id.action_next, EntryMapResultActivity.class));
		Reef placed = new Reef(app());
		placed.getData("Australia", "Coral Garden");
		// A position placed on the map for this reef is written back to the reef's own row.
		assertEquals("-23.1|150.2", placed.getLatitude() + "|" + placed.getLongitude());
		a = go(menu(a, R.id.action_next, Entry4Activity.class));
		assertEquals("- please fill Observation date fields.\n- please fill Time fields.\n"
				+ "- please fill Light Condition fields.\n", refused(a));
		type(a, R.id.txt_date, "2024-03-01");
		type(a, R.id.txt_time, "09:30");
		pick(a, R.id.spn_light, "Cloudy");
		a = go(menu(a, R.id.action_next, Entry5Activity.class));
		type(a, R.id.txt_depth, "5");
		type(a, R.id.txt_temperature, "27");
		// Depth and temperature are filled in, so only the activity is missing.
		assertEquals("- please fill Activity fields.\n", refused(a));
		pick(a, R.id.spn_activity, "Diving");
		menu(a, R.id.action_next, Entry6Activity.class);

		// the next survey there takes the reef's location and reaches its confirmation
		a = go(click(go(steps1and2(new Intent(app(), Entry1Acitivity.class), "Coral Garden")),
				R.id.btn_reeflocation, EntryMapResultActivity.class));
		go(steps4to6(menu(a, R.id.action_next, Entry4Activity.class), "5", 0, "27", 0, ConfirmActivity.class));
	}

	@Test
	public void recordIsValidatedAndTheLowerShadeBecomesLightest() throws Exception {
		Survey s = new Survey(app());
		s.setGroup("g");
		// A survey with only a group is enough for the record screen.
		String id = Long.toString(s.add());
		// as the Data tab's Add opens it: no prev, so Save just closes the screen
		Activity a = go(new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", id)
				.putExtra("recordNumber", 1));
		Button save = a.findViewById(R.id.btn_save);
		save.performClick();
		// Both the coral type and the shades are missing.
		assertEquals("- please fill Coral Type fields.\n- please fill Lightest fields.\n",
				text(a, R.id.txt_error_message));
		assertEquals(View.VISIBLE, a.findViewById(R.id.error_box).getVisibility());
		pick(a, R.id.spn_coralType, "Plate");
		a.findViewById(R.id.btn_lightest_c5).performClick();
		save.performClick();
		// With one shade picked, Lightest is still listed, so both shades must be picked before
		// saving.
		assertEquals("- please fill Lightest fields.\n", text(a, R.id.txt_error_message));
		assertTrue(records(id).isEmpty());

		// C5 then B2: the lower shade number (2) is lightest, whatever the colour row
		a.findViewById(R.id.btn_lightest_b2).performClick();
		save.performClick();
		assertEquals(View.GONE, a.findViewById(R.id.error_box).getVisibility());
		HashMap<String, String> r = records(id).get(0);
		assertEquals("Plate", r.get("coralType"));
		assertEquals("B2", r.get("lightest"));
		assertEquals("C5", r.get("darkest"));
		// Saving with no prev closes the screen and starts nothing.
		assertTrue(a.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// lower shade picked first, and two of the same shade: the newest is lightest
		a = go(new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", id));
		// E1 then D6: shade 1 is lower than 6, so E1 is lightest even though it was picked first.
		record(a, "Soft", R.id.btn_lightest_e1, R.id.btn_lightest_d6);
		a = go(new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", id));
		// B3 then E3: the shade numbers are equal, so the newer pick, E3, becomes lightest.
		record(a, "Soft", R.id.btn_lightest_b3, R.id.btn_lightest_e3);
		List<HashMap<String, String>> all = records(id);
		assertEquals("E1 D6", all.get(1).get("lightest") + " " + all.get(1).get("darkest"));
		assertEquals("E3 B3", all.get(2).get("lightest") + " " + all.get(2).get("darkest"));
	}

	@Test
	public void recordGivenARecordIdIsRestoredAndUpdated() throws Exception {
		Survey s = new Survey(app());
		s.setGroup("g");
		String id = Long.toString(s.add());
		new Record(app()).add("Boulder", "B2", "C5", Long.parseLong(id));
		String recordId = records(id).get(0).get("id");
		Activity a = go(new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", id)
				.putExtra("recordId", recordId).putExtra("recordNumber", 1));
		// A recordId extra turns Save into Update and preloads the stored type.
		assertEquals("Update", text(a, R.id.btn_save));
		assertEquals("Boulder", ((Spinner) a.findViewById(R.id.spn_coralType)).getSelectedItem());
		// the stored pair counts as the last two picks: D6 and then E1 replace both
		record(a, "Branching", R.id.btn_lightest_d6, R.id.btn_lightest_e1);
		assertTrue(a.isFinishing());
		List<HashMap<String, String>> all = records(id);
		assertEquals(1, all.size());
		// E1 beats D6 because 1 < 6, and updating keeps a single record.
		assertEquals("Branching E1 D6", all.get(0).get("coralType") + " " + all.get(0).get("lightest") + " "
				+ all.get(0).get("darkest"));

		// a record of one shade, made by tapping the same button twice, opens and updates too
		String surveyId = Long.toString(s.add());
		new Record(app()).add("Soft", "B3", "B3", Long.parseLong(surveyId));
		a = go(new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", surveyId)
				.putExtra("recordId", records(surveyId).get(0).get("id")).putExtra("recordNumber", 1));
		// The stored pair B3, B3 is replaced by C2 then B1; B1 is lightest because 1 < 2.
		record(a, "Plate", R.id.btn_lightest_c2, R.id.btn_lightest_b1);
		all = records(surveyId);
		assertEquals("Plate B1 C2", all.get(0).get("coralType") + " " + all.get(0).get("lightest") + " "
				+ all.get(0).get("darkest"));
	}

	/**
	 * In edit mode each Next writes that step's changes to the stored survey at once, which the
	 * checks after each step confirm.
	 */
	@Test
	public void editWalksTheStepsRestoringAndSavingTheStoredSurvey() throws Exception {
		Survey s = new Survey(app());
		s.setGroup("Reef Rangers");
		s.setParticipan("Diver");
		s.setCountry("Australia");
		s.setReef("Ningaloo Reef");
		s.setLatitude("-22.690");
		s.setLongtitude("113.670");
		s.setDate("2024-03-01");
		s.setTime("09:30");
		s.setLight("Cloudy");
		s.setDepth("12");
		s.setTemperatur("26");
		s.setActivity("Diving");
		s.setComment("calm sea");
		long id = s.add();
		String sid = Long.toString(id);

		// opened as the survey list opens it
		Activity a = go(new Intent(app(), SurveyActivity.class).putExtra("surveyId", sid).putExtra("prev", "list"));
		// Idling lets the survey screen's tabs build before the edit button is looked up.
		idle();
		a = go(click(a, R.id.btn_edit, Entry1Acitivity.class));
		assertEquals("Reef Rangers", text(a, R.id.txt_group));
		assertEquals("Diver", ((Spinner) a.findViewById(R.id.spn_participan)).getSelectedItem());
		type(a, R.id.txt_group, "Reef Keepers");
		pick(a, R.id.spn_participan, "Student");
		a = go(menu(a, R.id.action_next, Entry2Activity.class));
		assertEquals("Reef Keepers|Student", stored(id).getGroup() + "|" + stored(id).getParticipan());

		idle();
		assertEquals("Australia", ((Spinner) a.findViewById(R.id.spn_country)).getSelectedItem());
		assertEquals("Ningaloo Reef", ((Spinner) a.findViewById(R.id.spn_reef)).getSelectedItem());
		pick(a, R.id.spn_reef, "Heron Island");
		a = go(menu(a, R.id.action_next, Entry3Activity.class));
		assertEquals("Heron Island", stored(id).getReef());

		// GPS with a last known fix
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-23.5);
		fix.setLongitude(151.9);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		go(click(a, R.id.btn_gps, EntryGpsActivity.class));
		a = go(expect(EntryMapResultActivity.class));
		a = go(menu(a, R.id.action_next, Entry4Activity.class));
		// The last known fix goes straight to the result screen, and Next stores it.
		assertEquals("-23.5|151.9", stored(id).getLatitude() + "|" + stored(id).getLongtitude());

		assertEquals("2024-03-01", text(a, R.id.txt_date));
		assertEquals("09:30", text(a, R.id.txt_time));
		assertEquals("Cloudy", ((Spinner) a.findViewById(R.id.spn_light)).getSelectedItem());
		pick(a, R.id.spn_light, "Full sunshine");
		a = go(menu(a, R.id.action_next, Entry5Activity.class));
		assertEquals("Full sunshine", stored(id).getLight());

		assertEquals("12", text(a, R.id.txt_depth));
		assertEquals("26", text(a, R.id.txt_temperature));
		assertEquals("Diving", ((Spinner) a.findViewById(R.id.spn_activity)).getSelectedItem());
		type(a, R.id.txt_depth, "8");
		pick(a, R.id.spn_activity, "Reef walking");
		a = go(menu(a, R.id.action_next, Entry6Activity.class));
		assertEquals("8|Reef walking", stored(id).getDepth() + "|" + stored(id).getActivity());

		assertEquals("calm sea", text(a, R.id.txt_comment));
		type(a, R.id.txt_comment, "some bleaching");
		a = go(click(a, R.id.btn_submit, ConfirmActivity.class));
		assertEquals("some bleaching", stored(id).getComment());
		// Confirming an edit goes back to the survey screen with prev "edit", and the survey is
		// updated, not added a second time.
		Intent back = menu(a, R.id.action_confirm, SurveyActivity.class);
		assertEquals(sid, back.getStringExtra("surveyId"));
		assertEquals("edit", back.getStringExtra("prev"));
		assertEquals(1, surveys().size());
	}

	@Test
	public void demoSurveyRunsTheEntryFlowAndIsDeletedOnDone() throws Exception {
		Activity home = go(new Intent(app(), MainActivity.class));
		Intent e1 = click(home, R.id.btn_demo, Entry1Acitivity.class);
		// The demo flow marks each entry screen with the title "DEMO".
		assertEquals("DEMO", go(e1).getTitle().toString());
		Activity e3 = go(steps1and2(e1, "Heron Island"));
		assertEquals("DEMO", e3.getTitle().toString());
		Activity result = go(click(e3, R.id.btn_reeflocation, EntryMapResultActivity.class));
		assertEquals("-23.442", text(result, R.id.txt_degrees_latitude));
		Intent confirm = steps4to6(menu(result, R.id.action_next, Entry4Activity.class), "5", 0, "27", 0,
				ConfirmActivity.class);
		Intent first = menu(go(confirm), R.id.action_confirm, EntryRecordActivity.class);
		String id = first.getStringExtra("surveyId");
		assertEquals("-23.442", stored(Long.parseLong(id)).getLatitude());
		record(go(first), "Boulder", R.id.btn_lightest_b2, R.id.btn_lightest_b4);
		Intent survey = expect(SurveyActivity.class);
		// The record screen passes demoStatus on, which makes Done on the survey screen delete the
		// survey.
		assertTrue(survey.getBooleanExtra("demoStatus", false));
		assertEquals(1, records(id).size());

		Activity done = go(survey);
		Intent main = menu(done, R.id.action_done, MainActivity.class);
		assertTrue(surveys().isEmpty());
		assertTrue(records(id).isEmpty());
		assertTrue(done.isFinishing());
		// Home is started with FLAG_ACTIVITY_CLEAR_TOP set, checked by masking that bit.
		assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void editInFeetAndFahrenheitConvertsOnceAndCheckedBoxesStoreZero() throws Exception {
		Survey s = new Survey(app());
		s.setActivity("Diving");
		long id = s.add();
		// A controller keeps one Entry5 instance, so pausing and resuming simulates returning from
		// Entry6 to the same screen.
		ActivityController<Entry5Activity> c = Robolectric.buildActivity(Entry5Activity.class,
				new Intent(app(), Entry5Activity.class).putExtra("surveyId", Long.toString(id))
						.putExtra("addStatus", false).putExtra("survey", new Survey(app()))).setup();
		Activity a = c.get();
		type(a, R.id.txt_depth, "33");
		pick(a, R.id.spn_depth, 1);
		type(a, R.id.txt_temperature, "77");
		pick(a, R.id.spn_temperature, 1);
		menu(a, R.id.action_next, Entry6Activity.class);
		// back from Entry6 and Next again: the stored metres and °C are not converted again
		c.pause().resume();
		menu(a, R.id.action_next, Entry6Activity.class);
		// A second conversion would turn 10.1 into 3.1 (10.1 × 0.3048). The unchanged 10.1 shows
		// the stored metres are converted only once.
		assertEquals("10.1|25", stored(id).getDepth() + "|" + stored(id).getTemperatur());

		// back again; no depth and no temperature checked, fields left empty, in feet and °F
		c.pause().resume();
		type(a, R.id.txt_depth, "");
		type(a, R.id.txt_temperature, "");
		((CheckBox) a.findViewById(R.id.chk_no_depth)).setChecked(true);
		((CheckBox) a.findViewById(R.id.chk_no_temperature)).setChecked(true);
		pick(a, R.id.spn_depth, 1);
		pick(a, R.id.spn_temperature, 1);
		menu(a, R.id.action_next, Entry6Activity.class);
		// The checked boxes store 0 for depth and temperature, whatever the units spinner says.
		assertEquals("0|0", stored(id).getDepth() + "|" + stored(id).getTemperatur());
	}

	@Test
	public void editedPositionIsSavedFromTheResultScreenAndTheConfirmMap() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Survey s = new Survey(app());
		s.setCountry("Australia");
		s.setReef("Heron Island");
		s.setLatitude("-23.442");
		s.setLongtitude("151.914");
		long id = s.add();
		// The context is cleared before the survey goes into an intent that go sends through a
		// parcel.
		s.setContext(null);
		// both screens as the edit flow opens them
		Intent edit = new Intent().putExtra("survey", s).putExtra("surveyId", Long.toString(id))
				.putExtra("addStatus", false);
		Activity a = go(new Intent(edit).setClass(app(), EntryMapResultActivity.class));
		type(a, R.id.txt_degrees_latitude, "-23.45");
		type(a, R.id.txt_degrees_longtitude, "151.92");
		menu(a, R.id.action_next, Entry4Activity.class);
		// The edited result screen writes the typed position when Next is tapped.
		assertEquals("-23.45|151.92", stored(id).getLatitude() + "|" + stored(id).getLongtitude());

		FragmentActivity c = (FragmentActivity) go(new Intent(edit).setClass(app(), ConfirmActivity.class));
		((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> {
			try {
				// The map's private myLocationEnabled field is read by reflection, because
				// location permission was granted at the start of the test.
				Field on = GoogleMap.class.getDeclaredField("myLocationEnabled");
				on.setAccessible(true);
				assertTrue(on.getBoolean(m));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		tap(c, -23.46, 151.93);
		menu(c, R.id.action_confirm, SurveyActivity.class);
		// The confirmation map's tap is the position stored when the edit is confirmed.
		assertEquals("-23.46|151.93", stored(id).getLatitude() + "|" + stored(id).getLongtitude());
	}

	@Test
	public void pickersOpenAcrossARotationFillTheFields() {
		ActivityController<Entry4Activity> e4 = Robolectric.buildActivity(Entry4Activity.class,
				new Intent(app(), Entry4Activity.class).putExtra("survey", new Survey())).setup();
		e4.get().findViewById(R.id.txt_date).performClick();
		e4.get().findViewById(R.id.txt_time).performClick();
		idle();
		// Recreating the screen simulates a rotation, so both picker dialogs must come back
		// through their fragment tags.
		Activity a = e4.recreate().get();
		for (String tag : new String[] {"datePicker", "timePicker"}) {
			((AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog())
					.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		// Only the formats are checked, because the pickers start at the current date and time.
		assertTrue(text(a, R.id.txt_date).matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(text(a, R.id.txt_time).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void logoutTaskThatGetsNoReplyLeavesTheScreenUp() throws Exception {
		// Port 1 on localhost gets no reply, so every logout task ends without a response.
		Helper.host = "http://localhost:1";
		HttpPost post = new HttpPost(Helper.host + "/coralwatch/api/logout");
		Survey s = new Survey();
		s.setCountry("Australia");
		s.setReef("Heron Island");
		Intent step = new Intent().putExtra("survey", s);
		Entry1Acitivity e1 = (Entry1Acitivity) go(new Intent(app(), Entry1Acitivity.class));
		Entry3Activity e3 = (Entry3Activity) go(new Intent(step).setClass(app(), Entry3Activity.class));
		Entry4Activity e4 = (Entry4Activity) go(new Intent(step).setClass(app(), Entry4Activity.class));
		Entry5Activity e5 = open(Entry5Activity.class);
		Entry6Activity e6 = open(Entry6Activity.class);
		EntryRecordActivity rec = open(EntryRecordActivity.class,
				new Intent(app(), EntryRecordActivity.class).putExtra("surveyId", "1"));
		// An instance of each screen's inner LogoutTask is run against the same request, and each
		// is awaited until it finishes.
		for (AsyncTask<?, ?, ?> t : new AsyncTask<?, ?, ?>[] {e1.new LogoutTask().execute(post),
				e3.new LogoutTask().execute(post), e4.new LogoutTask().execute(post),
				e5.new LogoutTask().execute(post), e6.new LogoutTask().execute(post),
				rec.new LogoutTask().execute(post)}) {
			await(() -> t.getStatus() == AsyncTask.Status.FINISHED);
		}
		assertNull(shadowOf(app()).getNextStartedActivity());
		for (Activity a : new Activity[] {e1, e3, e4, e5, e6, rec}) {
			// A logout with no reply must leave each screen open and start no other screen.
			assertFalse(a.isFinishing());
		}
	}
}
