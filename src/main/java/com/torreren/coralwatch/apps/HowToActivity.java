/*
 * Shows the how-to screen: four notes come from string resources rendered as HTML, and a download
 * link is made tappable. The action bar's home button acts like the back key.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.torreren.coralwatch.R;

public class HowToActivity extends Activity{

	TextView txt_howTo1, txt_howTo2, txt_howTo3, txt_howTo4;
	TextView txt_link_download;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto);

		setTitle(getString(R.string.howto_title));
		// Shows the up arrow whose clicks arrive as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		txt_howTo1 = (TextView)findViewById(R.id.txt_howto_list3_note1);
		txt_howTo2 = (TextView)findViewById(R.id.txt_howto_list3_note2);
		txt_howTo3 = (TextView)findViewById(R.id.txt_howto_list3_note3);
		txt_howTo4 = (TextView)findViewById(R.id.txt_howto_list3_note4);
		txt_link_download = (TextView) findViewById(R.id.txt_link_download);

		// Html.fromHtml renders any markup these strings hold as styled text instead of showing
		// the tags.
		txt_howTo1.setText(Html.fromHtml(getString(R.string.howto_list3_note1)));
		txt_howTo2.setText(Html.fromHtml(getString(R.string.howto_list3_note2)));
		txt_howTo3.setText(Html.fromHtml(getString(R.string.howto_list3_note3)));
		txt_howTo4.setText(Html.fromHtml(getString(R.string.howto_list3_note4)));

		String downloadLink = "<html><a href=\"https://play.google.com/store/apps/details?id=example.reefinfo.android\"> Download CoralWatch Info application</a></html>";
		txt_link_download.setText(Html.fromHtml(downloadLink));
		// LinkMovementMethod makes the anchor respond to taps and open its href; fromHtml alone
		// only styles the link.
		txt_link_download.setMovementMethod(LinkMovementMethod.getInstance());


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
}
