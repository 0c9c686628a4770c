package com.torreren.coralwatch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.utils.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CoralWatchServer;

/**
 * The start: Robolectric hosts the app. Starts the web API stand-in on this machine, opens the
 * launcher screen as Android would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		CoralWatchServer server = CoralWatchServer.start(0);
		Helper.host = "http://localhost:" + server.port();
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Screen: " + home.getTitle());
		print(home.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
