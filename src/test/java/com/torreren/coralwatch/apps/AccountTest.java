/*
 * Drives the account-related screens through Robolectric against the shared local web API server
 * from AppTestSupport, checking which screen each action starts, what is stored in Preference and
 * Helper, and what the server then says about the session. Navigation is checked through the
 * intents the app starts: click and nextScreen idle the main looper until one appears, and screens
 * are then opened from those intents. Some tests start throwaway HTTP servers and point
 * Helper.host at them to get replies the shared server never sends, such as missing ETags, bad
 * JSON, dropped connections or refused logins.
 */
package com.torreren.coralwatch.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torreren.coralwatch.AppTestSupport;
import com.torreren.coralwatch.R;
import com.torreren.coralwatch.apps.entry.Entry1Acitivity;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home, start-up sync, log in, register, tutorial, how to and about, profile and log out. */
public class AccountTest extends AppTestSupport {

	/**
	 * Works for screens started directly by the click and for ones started later by an AsyncTask,
	 * because nextScreen keeps idling the looper for up to ten seconds.
	 */
	private static Intent click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return nextScreen();
	}

	private static void assertScreen(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** All text on the screen. */
	private static String screenText(View v) {
		// A TextView, including any Button, contributes its own text and stops the descent; other
		// groups concatenate their children depth first. Visibility is not checked, so the text of
		// hidden views is included.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(screenText(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	private static String screenText(Activity screen) {
		return screenText(screen.findViewById(android.R.id.content));
	}

	/** POSTs a form to the stand-in with the given session cookie; returns the status and the body. */
	private static String[] call(String path, String form, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Helper.host + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (session != null) {
			c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for error statuses, so the body is read
		// only below 300 and is left empty otherwise.
		String body = status < 300 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		return new String[] { Integer.toString(status), body };
	}

	/** The server's answer to a survey POST with this session: 400 (fields missing) while it is valid, 403 when not. */
	private static String surveyStatus(String session) throws Exception {
		return call("/coralwatch/api/survey", "", session)[0];
	}

	/** Another web API on a free port of this machine, answering as the handler says; returns its address. */
	private static String serve(HttpHandler handler) throws IOException {
		// Port 0 on the loopback address lets the system pick a free port. The one context on /
		// receives every path, and the server is never stopped, so it lives for the rest of the
		// run.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange ex, int status, String etag, String body) throws IOException {
		if (etag != null) {
			ex.getResponseHeaders().set("ETag", etag);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static boolean isUser(HttpExchange ex) {
		// Tells the register request, which account() shows going to /coralwatch/api/user, apart
		// from the login request that follows it.
		return ex.getRequestURI().getPath().endsWith("/user");
	}

	private static Preference pref() {
		return new Preference(app());
	}

	private static boolean hasReef(String country, String reef) {
		return new Reef(app()).getReefList(country).contains(reef);
	}

	/**
	 * With no stored session, the connection screen syncs, starts LoginActivity and finishes
	 * itself; the second nextScreen waits for that start, which the task makes.
	 */
	private static LoginActivity loginScreen() {
		MainActivity home = open(MainActivity.class);
		ConnectionStatusActivity sync = open(ConnectionStatusActivity.class, click(home, R.id.btn_enter_data));
		Intent login = nextScreen();
		assertScreen(LoginActivity.class, login);
		assertTrue(sync.isFinishing());
		return open(LoginActivity.class, login);
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		MainActivity home = open(MainActivity.class);
		// Each click starts its screen right away, so each nextScreen returns the intent of that
		// click, in order.
		assertScreen(ConnectionStatusActivity.class, click(home, R.id.btn_enter_data));
		assertScreen(TutorialActivity.class, click(home, R.id.btn_tutorial));
		assertScreen(HowToActivity.class, click(home, R.id.btn_howto));
		Intent demo = click(home, R.id.btn_demo);
		assertScreen(Entry1Acitivity.class, demo);
		assertTrue(demo.getBooleanExtra("demoStatus", false));
		assertScreen(AboutActivity.class, click(home, R.id.btn_about));
	}

	@Test
	public void startUpSyncImportsReefsOnlyWhenTheETagChangedAndRoutesBySession() {
		loginScreen();
		// Mode 1 means online; the first sync against the shared server imports its reefs and
		// stores its ETag.
		assertEquals(1, Helper.mode);
		assertTrue(hasReef("Australia", "Heron Island"));
		String etag = pref().getEtag();
		assertFalse(etag.isEmpty());

		// same ETag: a reef deleted here is not restored; a stored session leads to the survey list
		new Reef(app()).deleteReefName("Australia", "Heron Island");
		pref().setSession("abc");
		open(ConnectionStatusActivity.class);
		assertScreen(ListSurveyActivity.class, nextScreen());
		assertFalse(hasReef("Australia", "Heron Island"));
		assertEquals(etag, pref().getEtag());

		// another stored ETag: the reefs are imported again
		pref().setEtag("\"old\"");
		open(ConnectionStatusActivity.class);
		assertScreen(ListSurveyActivity.class, nextScreen());
		assertTrue(hasReef("Australia", "Heron Island"));
		assertEquals(etag, pref().getEtag());
	}

	@Test
	public void startUpSyncImportsReefsSentWithoutAnETagAndKeepsNoETagOfAFailedImport() throws Exception {
		// A reply with no ETag header is still imported; each reef object carries reef, country,
		// lng and lat as strings.
		Helper.host = serve(ex -> reply(ex, 200, null,
				"[{\"reef\":\"Heron Island\",\"country\":\"Australia\",\"lng\":\"151.9\",\"lat\":\"-23.4\"}]"));
		open(ConnectionStatusActivity.class);
		assertScreen(LoginActivity.class, nextScreen());
		assertTrue(hasReef("Australia", "Heron Island"));

		// An ETag arrives but the body is not JSON, so the import fails and the new ETag is not
		// stored, leaving the stored value empty.
		Helper.host = serve(ex -> reply(ex, 200, "\"v2\"", "<html>Service unavailable</html>"));
		open(ConnectionStatusActivity.class);
		assertScreen(LoginActivity.class, nextScreen());
		assertEquals("", pref().getEtag());
	}

	@Test
	public void offlineStartUpRoutesBySessionAfterASecond() {
		// With no active network, start-up sets mode 0, skips the reef sync and still routes by
		// session; nextScreen's ten-second wait covers the delayed start.
		offline();
		open(ConnectionStatusActivity.class);
		assertEquals(0, Helper.mode);
		assertScreen(LoginActivity.class, nextScreen());
		assertFalse(hasReef("Australia", "Heron Island"));

		pref().setSession("abc");
		open(ConnectionStatusActivity.class);
		assertScreen(ListSurveyActivity.class, nextScreen());
	}

	@Test
	public void loginStoresTheAccountAndOpensTheSurveyList() throws Exception {
		// account() registers through the server's form endpoint with a numbered email, so each
		// call gives a fresh account.
		String email = account("secret1");
		LoginActivity login = loginScreen();
		type(login, R.id.txt_email, email);
		type(login, R.id.txt_password, "secret1");
		Intent process = click(login, R.id.btn_login);
		assertScreen(LoginProcessActivity.class, process);
		assertTrue(login.isFinishing());

		open(LoginProcessActivity.class, process);
		assertScreen(ListSurveyActivity.class, nextScreen());
		String session = pref().getSession();
		assertFalse(session.isEmpty());
		assertEquals(email, pref().getUsername());
		assertEquals("secret1", pref().getPassword());
		// The server answers a login with the user id as the body, and that is the value
		// LoginProcessActivity stores.
		assertEquals(call("/coralwatch/api/login", "email=" + email + "&password=secret1", null)[1],
				pref().getUserId());
		// A 400 rather than a 403 shows that the stored session is one the server accepts.
		assertEquals("400", surveyStatus(session));
	}

	@Test
	public void loginReportsBlankFields() {
		LoginActivity login = open(LoginActivity.class);
		assertFalse(shown(login, R.id.error_box));
		// Both empty fields are reported at once, one dash-prefixed line each, and no request is
		// sent.
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(shown(login, R.id.error_box));
		assertEquals("- please fill in your email.\n- please fill in your password.\n",
				text(login, R.id.txt_error_message));

		type(login, R.id.txt_email, "someone@example.org");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("- please fill in your password.\n", text(login, R.id.txt_error_message));
		// Idling first lets any queued start happen, so the null means nothing was started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndASecondTryLogsIn() throws Exception {
		String email = account("right");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.txt_email, email);
		type(login, R.id.txt_password, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The error box appears only after the login task returns, so the test waits for it; the
		// session stays empty after a refused login.
		await(() -> login.findViewById(R.id.error_box) != null && shown(login, R.id.error_box));
		assertEquals("Email or password is incorrect.\n", text(login, R.id.txt_error_message));
		assertEquals("", pref().getSession());

		type(login, R.id.txt_password, "right");
		assertScreen(LoginProcessActivity.class, click(login, R.id.btn_login));
		assertFalse(pref().getSession().isEmpty());
	}

	@Test
	public void offlineTheLoginButtonIsDisabled() {
		offline();
		LoginActivity login = open(LoginActivity.class);
		assertEquals(0, Helper.mode);
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		assertFalse(shown(login, R.id.txt_signup));
	}

	private static RegisterActivity registerScreen() {
		// The sign-up link on the login screen starts RegisterActivity.
		return open(RegisterActivity.class, click(open(LoginActivity.class), R.id.txt_signup));
	}

	@Test
	public void registerLogsInByItself() throws Exception {
		// nanoTime keeps the email unique across runs of this test against the same server, which
		// AppTestSupport keeps for the whole run.
		String email = "newcomer" + System.nanoTime() + "@example.org";
		RegisterActivity register = registerScreen();
		type(register, R.id.txt_email1, email);
		type(register, R.id.txt_email2, email);
		type(register, R.id.txt_password1, "pw");
		type(register, R.id.txt_password2, "pw");
		type(register, R.id.txt_firstName, "Ann");
		type(register, R.id.txt_lastName, "Lee");
		Intent process = click(register, R.id.btn_register);
		assertScreen(LoginProcessActivity.class, process);
		assertTrue(register.isFinishing());
		assertEquals(email, pref().getUsername());
		assertEquals("pw", pref().getPassword());
		// Registering alone leaves a session the server accepts, so the form logs in by itself
		// after creating the account.
		assertEquals("400", surveyStatus(pref().getSession()));
	}

	@Test
	public void registerShowsTheServersMessages() {
		RegisterActivity register = registerScreen();
		type(register, R.id.txt_email1, "a@example.org");
		type(register, R.id.txt_email2, "b@example.org");
		type(register, R.id.txt_password1, "pw");
		type(register, R.id.txt_password2, "other");
		register.findViewById(R.id.btn_register).performClick();
		await(() -> shown(register, R.id.error_box));
		// Each server message is shown on its own line, in the order the server sent them.
		assertEquals("Emails do not match.\nPasswords do not match.\n", text(register, R.id.txt_error_message));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals("", pref().getSession());
	}

	@Test
	public void requestsWithoutAReplyOrLoginRefusedAfterRegisteringLeaveTheFormToTryAgain() throws Exception {
		// Running AsyncTask work inline on the calling thread lets a single idle() finish each
		// request and the handling of its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Nothing listens on port 1, so the connection is refused and the login button stays on
		// screen for another try.
		Helper.host = "http://localhost:1";
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.txt_email, "someone@example.org");
		type(login, R.id.txt_password, "pw");
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(login, R.id.btn_login));

		RegisterActivity register = registerScreen();
		type(register, R.id.txt_email1, "a@example.org");
		type(register, R.id.txt_email2, "a@example.org");
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// registered, then the login gets no reply, then a 400
		Helper.host = serve(ex -> {
			// The register call gets 201 with a user id body; every other request, here the
			// follow-up login, is closed without a response.
			if (isUser(ex)) {
				reply(ex, 201, null, "7");
			}
			ex.close();
		});
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(register, R.id.btn_register));

		// Now the login after registering gets 400 with an errors array, whose message the
		// register screen shows instead of moving on.
		Helper.host = serve(ex -> reply(ex, isUser(ex) ? 201 : 400, null,
				isUser(ex) ? "7" : "{\"errors\":[{\"message\":\"Account not active.\"}]}"));
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(register, R.id.txt_error_message));
		assertEquals("Account not active.\n", text(register, R.id.txt_error_message));
		assertFalse(register.isFinishing());

		TutorialActivity t = open(TutorialActivity.class);
		// The tutorial's own LogoutTask against the refused port leaves the tutorial open.
		t.new LogoutTask().execute(new HttpPost("http://localhost:1/coralwatch/api/logout"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(t.isFinishing());
	}

	/**
	 * The first text of each tutorial screen, indexed from 0 as currscreen counts them.
	 */
	private static final String[] TUTORIAL = { "Welcome!", "Survey details", "Where", "When", "Conditions",
			"Record corals", "Upload" };

	private static void assertTutorial(TutorialActivity t, int screen) {
		String text = screenText(t);
		assertTrue(text, text.startsWith(TUTORIAL[screen]));
	}

	private static boolean profileItemShown(Activity screen) {
		// A fresh menu is built by calling onCreateOptionsMenu directly; the tests expect the
		// profile item hidden without a logged-in session and shown with one.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.action_profile).isVisible();
	}

	@Test
	public void tutorialWalksItsSevenScreens() {
		TutorialActivity t = open(TutorialActivity.class, click(open(MainActivity.class), R.id.btn_tutorial));
		assertFalse(profileItemShown(t));
		assertTutorial(t, 0);
		assertFalse(screenText(t).contains("<b>"));
		for (int i = 1; i <= 6; i++) {
			shadowOf(t).clickMenuItem(R.id.action_next);
			assertTutorial(t, i);
		}
		// Up steps back one screen (6 to 5) and Back steps back another (5 to 4), while the
		// tutorial stays open.
		shadowOf(t).clickMenuItem(android.R.id.home);
		assertTutorial(t, 5);
		t.onBackPressed();
		assertTutorial(t, 4);
		assertFalse(t.isFinishing());
		shadowOf(t).clickMenuItem(R.id.action_next);
		assertTutorial(t, 5);
		// Screen 5 holds the enter-data button, which starts the connection screen and finishes
		// the tutorial.
		assertScreen(ConnectionStatusActivity.class, click(t, R.id.btn_enter_data));
		assertTrue(t.isFinishing());

		// Next on the last screen, Up and Back on the first one leave the tutorial
		TutorialActivity last = open(TutorialActivity.class);
		// Setting currscreen directly jumps to the last screen without clicking through.
		last.currscreen = 6;
		shadowOf(last).clickMenuItem(R.id.action_next);
		assertTrue(last.isFinishing());
		TutorialActivity up = open(TutorialActivity.class);
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertTrue(up.isFinishing());
		TutorialActivity back = open(TutorialActivity.class);
		back.onBackPressed();
		assertTrue(back.isFinishing());
	}

	@Test
	public void howToAndAboutShowTheirText() {
		MainActivity home = open(MainActivity.class);
		HowToActivity howTo = open(HowToActivity.class, click(home, R.id.btn_howto));
		assertEquals("How to", howTo.getTitle().toString());
		String note = text(howTo, R.id.txt_howto_list3_note2);
		assertTrue(note, note.contains("lightest") && !note.contains("<b>"));
		assertTrue(text(howTo, R.id.txt_link_download).contains("Download CoralWatch Info application"));

		AboutActivity about = open(AboutActivity.class, click(home, R.id.btn_about));
		// The version line is the about_version format filled with the package's versionName.
		assertEquals("Version 1.0", text(about, R.id.txt_about_version));
		assertTrue(screenText(about).contains("coral health chart"));
	}

	@Test
	public void logoutEndsTheSessionOnTheServerAndReturnsHome() throws Exception {
		String email = account("pw");
		// post returns the JSESSIONID from the login reply's Set-Cookie, giving a live session
		// without going through the login screen.
		String session = post("/coralwatch/api/login", "email=" + email + "&password=pw");
		pref().setSession(session);
		pref().setUsername(email);
		// The session is put in both places the app keeps it, so logout has something to clear in
		// each.
		Helper.JSESSIONID = session;
		assertEquals("400", surveyStatus(session));

		TutorialActivity t = open(TutorialActivity.class);
		assertTrue(profileItemShown(t));
		shadowOf(t).clickMenuItem(R.id.action_profile);
		ProfileActivity profile = open(ProfileActivity.class, nextScreen());
		assertEquals(email, text(profile, R.id.txt_profile_email));

		Intent home = click(profile, R.id.btn_logout);
		assertScreen(MainActivity.class, home);
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", pref().getSession());
		assertNull(Helper.JSESSIONID);
		// The old session now gets 403, so the logout reached the server rather than only clearing
		// local state.
		assertEquals("403", surveyStatus(session));
	}
}
