/*
 * Drives the survey list, the upload behind its sync menu item and the survey screen's tabs
 * through Robolectric, and checks each result against the stored survey, record and info data as
 * well as the views. Each test seeds rows with the survey and record helpers, opens a screen, acts
 * on it, and then reads the database again through surveyIds, lastUpload or Record lists. Upload
 * tests sign in first. They then tap sync and wait for the progress dialog to close before
 * asserting, because the upload finishes after the click returns. The failure test changes the
 * static Helper.host and Helper.CONN_TIMEOUT, and only the timeout is put back, in a finally
 * block.
 */
package com.torreren.coralwatch.apps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torreren.coralwatch.AppTestSupport;
import com.torreren.coralwatch.apps.entry.*;
import com.torreren.coralwatch.apps.surveyFragment.*;
import com.torreren.coralwatch.model.Info;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.*;

import org.achartengine.GraphicalView;
import org.achartengine.model.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The survey list, the upload and the survey screen. */
public class SurveyListTest extends AppTestSupport {

	@Test
	public void listOpensASurveyAddsOneAndDeletesTheSelectedAfterConfirmation() {
		// Ids are the row ids returned by Survey.add, as strings. The list is expected to show the
		// surveys in insertion order, so row 1 is Beta Reef.
		String a = survey("Alpha Reef"), b = survey("Beta Reef"), c = survey("Coral Bay"), d = survey("Dory Reef");
		ListSurveyActivity screen = open(ListSurveyActivity.class);
		// The same MenuItem object is checked again at the end of the test, so that final check
		// passes only if the screen hides the item it got from this menu.
		MenuItem sync = menu(screen).findItem(R.id.action_sync);
		assertTrue(sync.isVisible());
		ListView list = screen.findViewById(R.id.list);
		assertEquals(4, list.getCount());
		assertEquals("Beta Reef", text(row(list, 1), R.id.txt_reef));

		// A row click must open SurveyActivity and pass the clicked row's id, here b, as surveyId.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		Intent opened = nextScreen();
		assertEquals(SurveyActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(b, opened.getStringExtra("surveyId"));
		shadowOf(screen).clickMenuItem(R.id.action_add);
		assertEquals(Entry1Acitivity.class.getName(), nextScreen().getComponent().getClassName());

		// Rows 0 and 2 are Alpha Reef and Coral Bay, so confirming below must leave only b and d.
		ActionMode mode = select(list, 0, 2);
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		// Cancelling must leave all four surveys. The same action mode is then reused for a second
		// delete.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(a, b, c, d), surveyIds());
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(b, d), surveyIds());
		assertEquals(2, list.getCount());
		mode.finish();

		// After the deletion two rows remain; checking row 0 starts the mode, and Select all must
		// then check both.
		mode = select(list, 0);
		mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
		assertEquals(2, list.getCheckedItemCount());
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(surveyIds().isEmpty());
		// With no surveys left, the info text switches to the no-data message and sync is hidden.
		assertEquals(screen.getString(R.string.list_survey_no_data), text(screen.getWindow().getDecorView(), R.id.txt_info));
		assertFalse(sync.isVisible());
	}

	@Test
	public void uploadSendsEachSurveyThenItsRecordsInOrderAndStoresTheDate() throws Exception {
		String session = signedIn().getSession();
		String a = survey("Upload Alpha"), b = survey("Upload Beta");
		record(a, "Boulder", "C2", "D4");
		record(a, "Plate", "B1", "B3");
		record(b, "Soft", "E5", "E6");

		ListSurveyActivity screen = open(ListSurveyActivity.class);
		String log = upload(screen);

		assertTrue(surveyIds().isEmpty());
		// Expected log order: a survey's own fields, then each of its records, then the next
		// survey.
		String[] order = { "reefName=Upload Alpha", "coralType=Boulder, lightest=C2, darkest=D4",
				"coralType=Plate, lightest=B1, darkest=B3", "reefName=Upload Beta", "coralType=Soft, lightest=E5, darkest=E6" };
		// Each adjacent pair must appear in this order in the log. For example, i = 1 needs the
		// Boulder record after the first occurrence of "reefName=Upload Alpha".
		for (int i = 1; i < order.length; i++) {
			assertTrue(log, log.indexOf(order[i - 1]) >= 0 && log.indexOf(order[i]) > log.indexOf(order[i - 1]));
		}
		assertEquals(session, new Preference(app()).getSession());
		// The date is today's, in yyyy-MM-dd form, which is how lastUpload and the label show it.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, lastUpload());
		// The label is the last-upload string immediately followed by the date.
		assertEquals(screen.getString(R.string.list_survey_last_upload) + today, text(screen.getWindow().getDecorView(), R.id.txt_mode));

		// surveys without records are posted and deleted too: the upload goes on, and ends as above
		survey("Empty Reef");
		survey("Last Reef");
		// Resetting the last sync to "None" lets upload's wait, which needs a value other than
		// "None", tell when this second run is done.
		new Info(app()).updateInfo("None");
		log = upload(open(ListSurveyActivity.class));
		assertTrue(log, log.contains("reefName=Last Reef"));
		assertTrue(surveyIds().isEmpty());
		assertEquals(today, lastUpload());
	}

	@Test
	public void uploadWithAStaleSessionLogsInAgainAndGoesOn() throws Exception {
		Preference preference = signedIn();
		// A session the server will not accept must make the upload log in again with the stored
		// email and password.
		preference.setSession("stale");
		String a = survey("Stale Reef");
		record(a, "Branching", "C3", "C5");

		String log = upload(open(ListSurveyActivity.class));

		assertTrue(log, log.contains("reefName=Stale Reef") && log.contains("coralType=Branching, lightest=C3"));
		assertTrue(surveyIds().isEmpty());
		assertNotEquals("stale", preference.getSession());
		assertEquals(Helper.JSESSIONID, preference.getSession());
		// A value other than "None" shows that the upload ran to its end after the new login.
		assertNotEquals("None", lastUpload());
	}

	@Test
	public void uploadIsOfferedOnlyOnlineAndKeepsASurveyTheServerRefuses() throws Exception {
		signedIn();
		String refused = survey("Refused Reef");
		// An empty group makes the server refuse this survey, so the survey, its record and the
		// "None" date must all stay as they were.
		Survey blank = new Survey(app());
		blank.getData(Long.parseLong(refused));
		blank.setGroup("");
		blank.update(Long.parseLong(refused));
		record(refused, "Soft", "B2", "B4");
		ListSurveyActivity screen = open(ListSurveyActivity.class);
		shadowOf(screen).clickMenuItem(R.id.action_sync);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Only the dialog is awaited, because a refused upload never sets the last-upload date.
		await(() -> !progress.isShowing());
		assertEquals(Arrays.asList(refused), surveyIds());
		assertEquals(1, new Record(app()).getRecordList(refused).size());
		assertEquals("None", lastUpload());

		// Offline, a newly opened list hides sync but still shows the stored survey.
		offline();
		screen = open(ListSurveyActivity.class);
		assertFalse(menu(screen).findItem(R.id.action_sync).isVisible());
		assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getCount());
	}

	@Test
	public void uploadEndsItsDialogWhenTheServerFailsOrStallsOrTheNetworkGoes() throws Exception {
		signedIn();
		String id = survey("Failing Reef");
		record(id, "Soft", "B2", "B4");
		record(id, "Plate", "B1", "B3");
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is saved so that each case can start online again after a case
		// that went offline.
		NetworkInfo online = manager.getActiveNetworkInfo();
		// a throwaway server: each path's status, "!" takes the network away before the answer
		Map<String, String> answer = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			// Everything up to the last slash is removed, so a path such as "/a/b/login" looks up
			// "login".
			String a = answer.get(x.getRequestURI().getPath().replaceAll(".*/", ""));
			if (a.endsWith("!")) {
				offline();
			}
			// Every reply carries the same JSON error body and Location header. The message in it
			// is what the final toast check expects.
			byte[] body = "{\"errors\":[{\"message\":\"Wrong password\"}]}".getBytes();
			x.getResponseHeaders().add("Location", "/s/1");
			// "!" is removed before parsing, so "403!" sends status 403.
			x.sendResponseHeaders(Integer.parseInt(a.replace("!", "")), body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Nothing ever reads or answers on this socket, so a request sent to it lasts until the
		// connection timeout.
		ServerSocket stalled = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int timeout = Helper.CONN_TIMEOUT;
		// A 500 ms timeout keeps the stalled case short.
		Helper.CONN_TIMEOUT = 500;
		try {
			// Each case is a list of path=status tokens separated by spaces. "stalled" and
			// "offline" are handled by name instead.
			for (String c : new String[] { "survey=500", "survey=201 record=500", "survey=403 login=400", "survey=403!",
					"survey=201!", "survey=201 record=403!", "survey=201 record=201!", "stalled", "offline" }) {
				answer.clear();
				for (String t : c.split(" ")) {
					// The key is the text before "=" and the value the text after it. For example,
					// "record=500" gives record → 500.
					answer.put(t.replaceAll("=.*", ""), t.replaceAll(".*=", ""));
				}
				shadowOf(manager).setActiveNetworkInfo(online);
				Helper.host = "http://localhost:" + (c.equals("stalled") ? stalled.getLocalPort() : server.getAddress().getPort());
				ListSurveyActivity screen = open(ListSurveyActivity.class);
				// The network goes away after the list screen has opened and before sync is
				// tapped.
				if (c.equals("offline")) {
					offline();
				}
				shadowOf(screen).clickMenuItem(R.id.action_sync);
				Dialog progress = ShadowDialog.getLatestDialog();
				await(() -> !progress.isShowing());
			}
		} finally {
			Helper.CONN_TIMEOUT = timeout;
			stalled.close();
			server.stop(0);
		}
		// The latest toast is the error body's message followed by a newline.
		assertEquals("Wrong password\n", ShadowToast.getTextOfLatestToast());
		// The survey must outlast all nine cases, and only one of its two records is expected to
		// remain at the end.
		assertEquals(Arrays.asList(id), surveyIds());
		assertEquals(1, new Record(app()).getRecordList(id).size());
	}

	@Test
	public void surveyScreenShowsMetadataInBothUnitsEditsMapsAndEndsWithDone() {
		String id = survey("Heron Reef");
		SurveyActivity screen = open(SurveyActivity.class, surveyIntent(id, "list"));
		View meta = tab(screen, 0, MetaDataFragment.class).getView();
		assertEquals("Heron Reef", text(meta, R.id.txt_reef));
		// 10 m is about 32.8 ft (10 × 3.28084 = 32.81, shown to one decimal).
		assertEquals("10 m(32.8 ft)", text(meta, R.id.txt_depth));
		// 25 ℃ is 77 ℉ (25 × 9 / 5 + 32). The text is trimmed before it is compared.
		assertEquals("25 ℃(77 ℉)", text(meta, R.id.txt_temperatur).trim());
		// Done is hidden when the screen is opened from the list (prev "list").
		assertFalse(menu(screen).findItem(R.id.action_done).isVisible());

		meta.findViewById(R.id.btn_edit).performClick();
		Intent edit = nextScreen();
		assertEquals(Entry1Acitivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("surveyId"));
		// The default is true, so this check fails if the edit intent leaves out addStatus=false.
		assertFalse(edit.getBooleanExtra("addStatus", true));

		MapFragment map = tab(screen, 4, MapFragment.class);
		// The single-element array lets the lambda hand the map back. The marker read below
		// depends on the callback having run by then.
		GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
		LatLng position = shown[0].getMarkers().get(0).getPosition();
		// The marker sits at the coordinates the survey helper stores.
		assertEquals(-23.44, position.latitude, 1e-9);
		assertEquals(151.91, position.longitude, 1e-9);

		// Opened with prev "record", the screen shows Done. Done goes to the list with prev
		// "entry" and keeps the survey.
		screen = open(SurveyActivity.class, surveyIntent(id, "record"));
		assertTrue(menu(screen).findItem(R.id.action_done).isVisible());
		shadowOf(screen).clickMenuItem(R.id.action_done);
		Intent done = nextScreen();
		assertEquals(ListSurveyActivity.class.getName(), done.getComponent().getClassName());
		assertEquals("entry", done.getStringExtra("prev"));
		assertEquals(Arrays.asList(id), surveyIds());

		offline();
		// Offline, page 4 must hold OfflineFragment instead of the map; tab throws if it is not
		// there.
		tab(open(SurveyActivity.class, surveyIntent(id, "list")), 4, OfflineFragment.class);
	}

	@Test
	public void dataTabAddsEditsAndDeletesRecords() {
		String id = survey("Data Reef");
		record(id, "Boulder", "C2", "D4");
		record(id, "Plate", "B1", "B3");
		record(id, "Soft", "E5", "E6");
		// getRecordList returns records in insertion order here, so index 1 is the Plate record.
		String second = new Record(app()).getRecordList(id).get(1).get("id");
		View data = tab(open(SurveyActivity.class, surveyIntent(id, "list")), 1, DataFragment.class).getView();
		ListView list = data.findViewById(R.id.list);
		assertEquals("Plate", text(row(list, 1), R.id.txt_row_type));

		data.findViewById(R.id.btn_add).performClick();
		Intent add = nextScreen();
		assertEquals(EntryRecordActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(id, add.getStringExtra("surveyId"));
		// A new record gets the next number: three records already stored make 4.
		assertEquals(4, add.getIntExtra("recordNumber", 0));

		row(list, 1).findViewById(R.id.img_update).performClick();
		Intent edit = nextScreen();
		assertEquals(EntryRecordActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(second, edit.getStringExtra("recordId"));
		// Editing row 1 passes that record's id and number 2, its position plus one.
		assertEquals(2, edit.getIntExtra("recordNumber", 0));

		// Row 0 is Boulder. Cancelling keeps all three records; confirming deletes it.
		row(list, 0).findViewById(R.id.img_delete).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, new Record(app()).getRecordList(id).size());
		row(list, 0).findViewById(R.id.img_delete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ((ListView) data.findViewById(R.id.list)).getCount());
		assertEquals(Arrays.asList("Plate", "Soft"), column(new Record(app()).getRecordList(id), "coralType"));
	}

	@Test
	public void chartTabsCountCoralTypesAndColourScoresOfTheRecords() {
		String id = survey("Chart Reef");
		record(id, "Boulder", "C2", "D4");
		record(id, "Boulder", "B3", "E5");
		record(id, "Plate", "C4", "D4");
		record(id, "Soft", "B1", "C2");
		// The controller is kept so that the same screen can be paused and resumed later.
		ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class,
				surveyIntent(id, "list")).setup();
		SurveyActivity screen = controller.get();

		CategorySeries types = (CategorySeries) chart(tab(screen, 2, ChartTypeFragment.class)).getData();
		// One category per distinct coral type: Boulder (2), Plate and Soft.
		assertEquals(3, types.getItemCount());
		assertEquals("Boulder", types.getCategory(0));
		assertEquals(2, types.getValue(0), 0);
		assertEquals("Soft", types.getCategory(2));

		// means 3, 4, 4 and 1.5 (rounded to 2): scores 2, 3 and 4 hold 25%, 25% and 50%
		XYMultipleSeriesDataset colours = (XYMultipleSeriesDataset) chart(tab(screen, 3, ChartColorFragment.class)).getData();
		// One series per colour score from 1 to 6. Each point's x is its score, and the y values
		// of a series are added up.
		assertEquals(6, colours.getSeriesCount());
		double[] percent = new double[6];
		for (int s = 0; s < 6; s++) {
			for (int p = 0; p < colours.getSeriesAt(s).getItemCount(); p++) {
				assertEquals(s + 1, colours.getSeriesAt(s).getX(p), 0);
				percent[s] += colours.getSeriesAt(s).getY(p);
			}
		}
		assertArrayEquals(new double[] { 0, 25, 25, 50, 0, 0 }, percent, 0);

		// the Soft record edited to Boulder, then the screen resumes: one chart, the new counts
		String soft = new Record(app()).getRecordList(id).get(3).get("id");
		new Record(app()).update(Long.parseLong(soft), "Boulder", "C2", "B1");
		// After the lifecycle runs, chart still asserts a single child, so resuming must replace
		// the chart and not add a second one.
		controller.pause().stop().restart().start().resume();
		types = (CategorySeries) chart(tab(screen, 2, ChartTypeFragment.class)).getData();
		assertEquals(2, types.getItemCount());
		// Boulder now counts 3 and Plate 1, so two categories remain.
		assertEquals(3, types.getValue(0), 0);
	}

	/**
	 * Stores a complete survey and returns its row id as a string. The depth, temperature and
	 * coordinates here are the values the survey screen test expects.
	 */
	private static String survey(String reef) {
		Survey s = new Survey(app());
		s.setGroup("Reef Club");
		s.setParticipan("Diver");
		s.setCountry("Australia");
		s.setReef(reef);
		s.setLatitude("-23.44");
		s.setLongtitude("151.91");
		s.setDate("2024-03-01");
		s.setTime("10:30");
		s.setLight("Broken cloud");
		s.setDepth("10");
		s.setTemperatur("25");
		s.setActivity("Diving");
		return String.valueOf(s.add());
	}

	private static void record(String surveyId, String type, String lightest, String darkest) {
		new Record(app()).add(type, lightest, darkest, Long.parseLong(surveyId));
	}

	/**
	 * Survey ids in the order getSurveyList returns them.
	 */
	private static List<String> surveyIds() {
		return column(new Survey(app()).getSurveyList(), "id");
	}


	/**
	 * Reads the stored last-sync value. The tests treat "None" as meaning no upload has finished.
	 */
	private static String lastUpload() {
		Info info = new Info(app());
		info.getData();
		return info.getLastSync();
	}

	/** A fresh account whose email, password and session are stored as the login screen stores them. */
	private static Preference signedIn() throws Exception {
		String email = account("coral");
		Preference preference = new Preference(app());
		preference.setUsername(email);
		preference.setPassword("coral");
		// The session comes from a real login request made with the new account's credentials.
		preference.setSession(post("/coralwatch/api/login", "email=" + email + "&password=coral"));
		return preference;
	}

	/** Taps Upload, waits for the last upload date and returns what the server stand-in logged. */
	private static String upload(ListSurveyActivity screen) {
		MenuItem sync = menu(screen).findItem(R.id.action_sync);
		assertTrue(sync.isVisible());
		// System.out is teed. Every write goes to the log, and println(String) also echoes to the
		// console.
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true) {
			@Override
			public void println(String line) {
				super.println(line);
				console.println(line);
			}
		});
		try {
			shadowOf(screen).clickMenuItem(R.id.action_sync);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Both conditions are needed: the date shows the upload finished, and the dialog shows
			// the screen has caught up.
			await(() -> !"None".equals(lastUpload()) && !progress.isShowing());
		} finally {
			// The console is restored even when the wait fails.
			System.setOut(console);
		}
		// Once all surveys are uploaded the list is empty, so sync must be hidden.
		assertFalse(sync.isVisible());
		return log.toString();
	}

	/**
	 * Builds a fresh menu on each call through the screen's own onCreateOptionsMenu.
	 */
	private static Menu menu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private static ActionMode select(ListView list, int... rows) {
		// Idling first runs pending main-thread work so that the list is ready before items are
		// checked.
		shadowOf(getMainLooper()).idle();
		for (int r : rows) {
			list.setItemChecked(r, true);
		}
		// Checking an item starts the list's action mode, which is read from AbsListView's private
		// field.
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	private static void answer(int button) {
		// The dialog must be showing before one of its buttons is clicked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idling runs work the click posted, such as refreshing the list.
		shadowOf(getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter, so its text comes straight from the adapter's
		// data.
		return list.getAdapter().getView(position, null, list);
	}

	private static Intent surveyIntent(String id, String prev) {
		return new Intent(app(), SurveyActivity.class).putExtra("surveyId", id).putExtra("prev", prev);
	}

	/**
	 * Moves the pager to page and idles. It then returns the first resumed fragment of the given
	 * type, and fails if none is found, because the pager keeps neighbouring pages alive.
	 */
	private static <F extends Fragment> F tab(SurveyActivity screen, int page, Class<F> type) {
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(page);
		shadowOf(getMainLooper()).idle();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.isResumed()) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on page " + page);
	}

	private static GraphicalView chart(Fragment fragment) {
		ViewGroup layout = fragment.getView().findViewById(R.id.chart);
		// Exactly one chart view must be present; a second one would mean the chart was added
		// twice.
		assertEquals(1, layout.getChildCount());
		return (GraphicalView) layout.getChildAt(0);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
