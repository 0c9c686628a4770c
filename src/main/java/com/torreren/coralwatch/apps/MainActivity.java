/*
 * Home screen whose five buttons each start one fixed screen; the demo button opens the first
 * entry screen with the demoStatus extra set to true, which later entry screens read to title
 * themselves DEMO.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torreren.coralwatch.R;
import com.torreren.coralwatch.apps.entry.Entry1Acitivity;

/**
 * Launcher and home screen.
 */
public class MainActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(R.string.app_name);

		open(R.id.btn_enter_data, new Intent(this, ConnectionStatusActivity.class));
		open(R.id.btn_tutorial, new Intent(this, TutorialActivity.class));
		open(R.id.btn_howto, new Intent(this, HowToActivity.class));
		open(R.id.btn_demo, new Intent(this, Entry1Acitivity.class).putExtra("demoStatus", true));
		open(R.id.btn_about, new Intent(this, AboutActivity.class));
	}

	/**
	 * Each click starts the same Intent object built in onCreate, since the listener keeps a
	 * reference to it.
	 */
	private void open(int buttonId, final Intent intent) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}
}
