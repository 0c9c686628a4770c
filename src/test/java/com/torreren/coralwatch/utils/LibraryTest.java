/*
 * Tests the utility and model classes that the screens use, each against the app context from
 * AppTestSupport. JSON parsing and field mapping, the HTTP task's broadcast, unit conversion and
 * preferences are checked directly. The Country, Info, Reef and Record tests write through one
 * instance and read back through a fresh one, so values must persist outside the object that
 * stored them.
 */
package com.torreren.coralwatch.utils;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.torreren.coralwatch.AppTestSupport;
import com.torreren.coralwatch.model.Country;
import com.torreren.coralwatch.model.Info;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Reef;

import java.net.ServerSocket;
import java.util.*;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The library calls that the screens rest on. */
public class LibraryTest extends AppTestSupport {

	/**
	 * Target for JSON field mapping. Its public fields are named after the JSON keys, so a key
	 * without a matching field fails the mapping.
	 */
	public static class Place {
		public String reef;
		public String country;
	}

	@Test
	public void jsonFallsBackInsteadOfThrowingAndMapsObjectFields() throws Exception {
		// Bad or null input yields an empty array rather than an exception.
		assertEquals(0, JSON.GetData("<html>not json").length());
		assertEquals(0, JSON.GetData(null).length());

		// Status is 1 only for a numeric success of 1; a missing key or the string "yes" reads as
		// 0.
		assertEquals(0, JSON.JSONSTATUS(new JSONObject()));
		assertEquals(0, JSON.JSONSTATUS(new JSONObject("{\"success\":\"yes\"}")));
		assertEquals(1, JSON.JSONSTATUS(new JSONObject("{\"success\":1}")));

		// The second row has no depth, and the numeric depth 5 comes back as the string "5".
		String rows = "\"result\":[{\"reef\":\"Heron\",\"depth\":5},{\"reef\":\"Lady Musgrave\"}]";
		List<HashMap<String, String>> table = JSON.GetDataTable(new JSONObject("{\"success\":1," + rows + "}"));
		assertEquals(2, table.size());
		assertEquals("5", table.get(0).get("depth"));
		assertEquals("Lady Musgrave", table.get(1).get("reef"));
		// The rows are dropped when success is 0 or absent.
		assertTrue(JSON.GetDataTable(new JSONObject("{\"success\":0," + rows + "}")).isEmpty());
		assertTrue(JSON.GetDataTable(new JSONObject("{" + rows + "}")).isEmpty());

		Place place = new Place();
		JSON.setObjectJSON(place, new JSONObject("{\"reef\":\"Heron\",\"country\":\"Australia\"}"));
		assertEquals("Heron", place.reef);
		assertEquals("Australia", place.country);
		// Place has no depth field, so the mapping throws NoSuchFieldException.
		assertThrows(NoSuchFieldException.class, () -> JSON.setObjectJSON(place, new JSONObject("{\"depth\":\"5\"}")));

		// A null field is left out of the JSON rather than written as null.
		place.country = null;
		JSONObject read = JSON.GetObjectJSON(place);
		assertEquals("Heron", read.getString("reef"));
		assertFalse(read.has("country"));
	}

	@Test
	public void httpPostsAndBroadcastsTheBodyUnderTheCallersActionAndExtra() throws Exception {
		String email = account("pw");
		// Filled by the receiver callback and read by the waiting test, hence synchronized.
		List<Intent> got = Collections.synchronizedList(new ArrayList<>());
		// Registered before execute so the broadcast cannot arrive unseen.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("test.login"));

		new HTTP(app(), "test.login", "reply").execute(login(Helper.host, email, "pw"));
		await(() -> got.size() == 1);
		// A successful login body is digits then a newline, under the caller's extra name.
		assertTrue(got.get(0).getStringExtra("reply").matches("\\d+\n"));

		// Binding port 0 takes a free port; closing it leaves nothing listening there, so the
		// second request cannot connect.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		new HTTP(app(), "test.login", "reply").execute(login("http://localhost:" + closed, email, "pw"));
		await(() -> got.size() == 2);
		// On failure the broadcast still carries the extra, but its value is null.
		assertTrue(got.get(1).hasExtra("reply"));
		assertNull(got.get(1).getStringExtra("reply"));
	}

	@Test
	public void localConvertsUnitsRoundedToOneDecimal() {
		// 25 * 9 / 5 + 32 = 77 with no ".0"; 36.6 gives 97.88, shown as 97.9.
		assertEquals("77", Local.celsiusToFrenheit(25));
		assertEquals("97.9", Local.celsiusToFrenheit(36.6));
		// (100 - 32) * 5 / 9 = 37.78 rounds to 37.8; 10 ft is 3.048 m, shown as "3".
		assertEquals("37.8", Local.ferenheitToCelcius(100));
		assertEquals("32.8", Local.meterTofeet(10));
		assertEquals("3", Local.feetToMeter(10));
	}

	@Test
	public void preferenceReadsBlankUntilSetAndKeepsValuesInTheDefaultStore() {
		assertEquals("", new Preference(app()).getSession());
		assertFalse(new Preference(app()).ReadBoolean("tutorial", false));
		// Each call builds a new Preference, so values must live in the default shared store under
		// "session".
		new Preference(app()).setSession("abc123");
		new Preference(app()).WriteBoolean("tutorial", true);
		assertEquals("abc123", new Preference(app()).getSession());
		assertTrue(new Preference(app()).ReadBoolean("tutorial", false));
		assertEquals("abc123", PreferenceManager.getDefaultSharedPreferences(app()).getString("session", null));
	}

	@Test
	public void countryImportReplacesTheTableAndListsWithABlankFirst() throws Exception {
		Country country = new Country(app());
		assertTrue(country.getCountryList().isEmpty());
		// The entry without a country key is skipped; names are sorted behind a blank first entry.
		country.importData(new JSONArray("[{\"country\":\"Fiji\"},{\"name\":\"no country\"},{\"country\":\"Australia\"}]"));
		assertEquals(Arrays.asList("", "Australia", "Fiji"), country.getCountryList());
		// A second import replaces the table, so Australia and Fiji are gone.
		country.importData(new JSONArray("[{\"country\":\"Palau\"}]"));
		assertEquals(Arrays.asList("", "Palau"), country.getCountryList());
	}

	@Test
	public void infoReadsNoneUntilALastSyncIsStoredAndKeepsOnlyTheLatest() {
		Info info = new Info(app());
		info.getData();
		assertEquals("None", info.getLastSync());
		// Only the later date is read back by a fresh Info.
		info.updateInfo("2024-01-02");
		info.setLastSync("2024-03-04");
		info.updateInfo();
		Info read = new Info(app());
		read.getData();
		assertEquals("2024-03-04", read.getLastSync());
	}

	@Test
	public void reefListsLookUpsAddedReefsAndLocations() throws Exception {
		Reef reef = new Reef(app());
		assertTrue(reef.getCountryList().isEmpty());
		// "No position" has no coordinates; O'Hara checks that an apostrophe survives import and
		// lookup.
		reef.importData(new JSONArray("[{\"reef\":\"Heron\",\"country\":\"Australia\",\"lng\":\"151.9\",\"lat\":\"-23.4\"},"
				+ "{\"reef\":\"O'Hara\",\"country\":\"Australia\",\"lng\":\"150.1\",\"lat\":\"-20.1\"},"
				+ "{\"reef\":\"No position\",\"country\":\"Fiji\"},"
				+ "{\"reef\":\"Beqa\",\"country\":\"Fiji\",\"lng\":\"178.1\",\"lat\":\"-18.4\"}]"));
		assertEquals(Arrays.asList("", "Australia", "Fiji"), reef.getCountryList());
		assertEquals(Arrays.asList("", "Heron", "O'Hara"), reef.getReefList("Australia"));
		// An unknown country gives an empty list, without the blank entry.
		assertTrue(reef.getReefList("Palau").isEmpty());

		Reef found = new Reef(app());
		found.getData("Australia", "O'Hara");
		assertEquals("-20.1/150.1", found.getLatitude() + "/" + found.getLongitude());

		// A reef added without a position reads "-" for both coordinates.
		reef.addReefName("Palau", "Blue Corner");
		found.getData("Palau", "Blue Corner");
		assertEquals("-/-", found.getLatitude() + "/" + found.getLongitude());
		// Latitude comes before longitude: 7.1 is stored as the latitude.
		reef.updateLocation("Palau", "Blue Corner", "7.1", "134.2");
		found.getData("Palau", "Blue Corner");
		assertEquals("7.1/134.2", found.getLatitude() + "/" + found.getLongitude());
	}

	@Test
	public void recordListsAndChartsCountPerSurvey() {
		Record record = new Record(app());
		// The last argument is the survey; survey 8's record must stay out of survey 7's results.
		record.add("Soft", "C1", "D2", 7);
		record.add("Boulder", "B2", "E5", 7);
		record.add("Boulder", "B3", "B4", 7);
		record.add("Plate", "B6", "B6", 7);
		record.add("Plate", "B1", "B1", 8);

		List<HashMap<String, String>> list = record.getRecordList("7");
		// Records come back in insertion order.
		assertEquals(Arrays.asList("Soft", "Boulder", "Boulder", "Plate"), column(list, "coralType"));
		assertEquals("E5", list.get(1).get("darkest"));

		List<HashMap<String, String>> types = record.getRecordTypeChart("7");
		// Types are sorted by name with their counts: two Boulder, one Plate, one Soft.
		assertEquals(Arrays.asList("Boulder", "Plate", "Soft"), column(types, "coralType"));
		assertEquals(Arrays.asList("2", "1", "1"), column(types, "total"));

		// means of the digits: 1.5, 3.5, 3.5 and 6 round to 2, 4, 4 and 6
		List<HashMap<String, String>> colours = record.getRecordColorChart("7");
		// "total" carries the rounded colour and "mean" the number of records for it.
		assertEquals(3, colours.size());
		double[][] expected = { { 2, 1 }, { 4, 2 }, { 6, 1 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], Double.parseDouble(colours.get(i).get("total")), 0);
			assertEquals(expected[i][1], Double.parseDouble(colours.get(i).get("mean")), 0);
		}
	}

	/**
	 * Builds a form-encoded login POST; email and password are joined into the body without URL
	 * encoding.
	 */
	private static HttpPost login(String host, String email, String password) throws Exception {
		HttpPost post = new HttpPost(host + "/coralwatch/api/login");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setEntity(new StringEntity("email=" + email + "&password=" + password));
		return post;
	}
}
