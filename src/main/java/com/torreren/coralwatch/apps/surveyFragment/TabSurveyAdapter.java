/*
 * Supplies the five pages of the survey pager, creating a new fragment for each requested position
 * and passing the survey id to every page except the offline one.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torreren.coralwatch.utils.Helper;

/**
 * The survey screen's five tabs, each given the survey id.
 */
public class TabSurveyAdapter extends FragmentStatePagerAdapter {

	private String surveyId;

	public TabSurveyAdapter(FragmentManager fm, String surveyId) {
		super(fm);
		this.surveyId = surveyId;
	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 1 to 3 are the data page and the two charts; 0 and any other value fall to
		// default and get the metadata page.
		switch (position) {
		case 1: {
			DataFragment fragment = new DataFragment();
			fragment.setId(surveyId);
			return fragment;
		}
		case 2: {
			ChartTypeFragment fragment = new ChartTypeFragment();
			fragment.setId(surveyId);
			return fragment;
		}
		case 3: {
			ChartColorFragment fragment = new ChartColorFragment();
			fragment.setId(surveyId);
			return fragment;
		}
		case 4: {
			// Offline mode (Helper.mode 0) gives page 4 an OfflineFragment instead of the map, and
			// it receives no id.
			if (Helper.mode == 0) return new OfflineFragment();
			MapFragment fragment = new MapFragment();
			fragment.setId(surveyId);
			return fragment;
		}
		default: {
			MetaDataFragment fragment = new MetaDataFragment();
			fragment.setId(surveyId);
			return fragment;
		}
		}
	}
}
