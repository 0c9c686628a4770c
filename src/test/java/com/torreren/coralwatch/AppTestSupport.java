package com.torreren.coralwatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torreren.coralwatch.utils.Helper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CoralWatchServer;

/**
 * What the tests share: the web API stand-in on a free port of this machine, Helper.host pointed
 * at it, the network switch, and waiting for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	private static CoralWatchServer server;
	private static final AtomicInteger accounts = new AtomicInteger();

	@Before
	public void pointAtServer() throws Exception {
		if (server == null) {
			server = CoralWatchServer.start(0);
		}
		Helper.host = "http://localhost:" + server.port();
		Helper.JSESSIONID = null;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app(), screen));
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** One column of the rows that a model's list gives. */
	protected static List<String> column(List<HashMap<String, String>> rows, String key) {
		List<String> values = new ArrayList<>();
		rows.forEach(row -> values.add(row.get(key)));
		return values;
	}

	/** Runs the main looper until the condition holds, as the app's AsyncTasks finish. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** The next screen that the app started, waiting for it when a task starts it. */
	protected static Intent nextScreen() {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A new account on the stand-in, made as a browser would; returns its email. */
	protected static String account(String password) throws Exception {
		String email = "surveyor" + accounts.incrementAndGet() + "@example.org";
		post("/coralwatch/api/user", "email=" + email + "&email2=" + email + "&password=" + password
				+ "&password2=" + password + "&firstName=Ann&lastName=Lee&country=Australia");
		return email;
	}

	/** POSTs a form to the stand-in and returns the JSESSIONID it sets, or null. */
	protected static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Helper.host + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		String cookie = c.getHeaderField("Set-Cookie");
		return cookie == null ? null : cookie.replaceAll("^JSESSIONID=([^;]*).*$", "$1");
	}
}
