/*
 * Shows one survey in five swipeable pages linked to action-bar tabs: metadata, data, coral type,
 * colour score and a map. onCreate records the network state in the shared Helper.mode. It reads
 * the survey id, caller tag, demo flag and starting tab from the intent, and wires the pager and
 * tabs so that selecting either one moves the other. The options menu offers a done action only
 * when the caller tag is record or edit. Leaving through done, or through home when the tag is
 * neither, deletes a demo survey and opens the main or survey list screen.
 */
package com.torreren.coralwatch.apps;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.torreren.coralwatch.apps.surveyFragment.ChartColorFragment;
import com.torreren.coralwatch.apps.surveyFragment.ChartTypeFragment;
import com.torreren.coralwatch.apps.surveyFragment.DataFragment;
import com.torreren.coralwatch.apps.surveyFragment.MapFragment;
import com.torreren.coralwatch.apps.surveyFragment.MetaDataFragment;
import com.torreren.coralwatch.apps.surveyFragment.OfflineFragment;
import com.torreren.coralwatch.apps.surveyFragment.TabSurveyAdapter;
import com.torreren.coralwatch.model.Survey;
import com.torreren.coralwatch.utils.Helper;

public class SurveyActivity extends FragmentActivity implements ActionBar.TabListener {

    private ViewPager viewPager;
    private TabSurveyAdapter mAdapter;
    private ActionBar actionBar;
    /**
     * Passed to TabSurveyAdapter, and used as the key when a demo survey is deleted on leaving.
     */
    private String surveyId;
    /**
     * Caller tag from the intent; "record" or "edit" shows the done item and makes home act as a
     * plain back.
     */
    private String prev;

    Boolean demoStatus = false;

    // Tab titles
    private String[] tabs = {"Metadata", "Data", "Coral type", "Colour score", "Map"};

    // tab name
    private static String[] TAB_NAMES;

    /**
     * The pager adapter that actually supplies the pages; it is set on the pager after mAdapter
     * and replaces it.
     */
    private FragmentStatePagerAdapter adapter;

    /**
     * Starting tab from the intent; it defaults to 0 when missing.
     */
    private int tabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // TAB_NAMES is static, so it is filled only on the first creation in a process; its length
        // of five is the page count.
        if (TAB_NAMES == null) {
            TAB_NAMES = new String[] { "Metadata", "Data", "Coral type", "Colour score", "Map" };
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey);

        // check network availability
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Helper.mode is 1 when online and 0 when offline, and is decided only here; getItem reads
        // it to choose the fifth page.
        if (netInfo != null && netInfo.isConnected()) {
            Helper.mode = 1;
        } else {
            Helper.mode = 0;
        }

        prev = "";

        // With no extras, surveyId stays null, prev stays "" so the done item is hidden, and the
        // first tab is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            surveyId = extras.getString("surveyId");
            prev = extras.getString("prev");
            demoStatus = extras.getBoolean("demoStatus", false);
            tabPosition = extras.getInt("tabPosition", 0);
        }

        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabSurveyAdapter(getSupportFragmentManager(), surveyId);

        viewPager.setAdapter(mAdapter);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(false);
        setTitle("Survey");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Adding Tabs
        for (String tab_name : tabs) {
            // Tabs are added in the order of the tabs array, so a tab's index equals its page
            // index in the pager.
            actionBar.addTab(actionBar.newTab().setText(tab_name)
                    .setTabListener(this));
        }

        adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return TAB_NAMES.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Page index to fragment: 0 metadata, 1 data, 2 coral type, 3 colour score and 4
                // map.
                switch (position) {
                    case 0:
                        return new MetaDataFragment();
                    case 1:
                        return new DataFragment();
                    case 2:
                        return new ChartTypeFragment();
                    case 3:
                        return new ChartColorFragment();
                    case 4:
                        // Offline (mode 0) the map page is replaced by OfflineFragment, which also
                        // sits at page 4.
                        if (Helper.mode == 0) {
                            return new OfflineFragment();
                        } else {
                            return new MapFragment();
                        }
                }
                // Any index outside 0 to 4 falls back to the metadata page.
                return new MetaDataFragment();
            }

            /**
             * Returns the tab position of the given page fragment.
             * Returning POSITION_NONE, i.e. -2, means the item could not be found.
             * And returning POSITION_UNCHANGED, i.e. -1, means the position hasn't changed.
             * Any other value is treated as the new position of the item.
             */
            @Override
            public int getItemPosition(Object object) {
                // Maps a page fragment back to its fixed index by its class; an object of any
                // other type reports position 0.
                int position = 0;
                if (object instanceof MetaDataFragment) {
                    position = 0;
                } else if (object instanceof DataFragment) {
                    position = 1;
                } else if (object instanceof ChartTypeFragment) {
                    position = 2;
                } else if (object instanceof ChartColorFragment) {
                    position = 3;
                } else if (object instanceof OfflineFragment || object instanceof MapFragment) {
                    position = 4;
                }
                if (position >= 0) {
                    return position;
                } else {
                    return POSITION_NONE;
                }
            }

        };

        // This finds the same pager view that the viewPager field holds, so the setAdapter below
        // replaces mAdapter on it.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // on swiping the viewpager make respective tab selected
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    setTitle("Page 1");
                } else if (position == 1) {
                    setTitle("Page 2");
                } else if (position == 2) {
                    setTitle("Page 2");
                } else if (position == 3) {
                    setTitle("Page 2");
                } else if (position == 4) {
                    setTitle("Page 2");
                }

                // This final title, taken from tabs[position] for positions 0 to 4, is the title
                // left on screen.
                setTitle("Survey - " + tabs[position]);

                // Keeps the action-bar tab in step when the user swipes between pages.
                actionBar.setSelectedNavigationItem(position);
            }

            // This method will be invoked when the current page is scrolled.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when the scroll state changes.
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Selecting the starting tab triggers onTabSelected, which moves the pager to the matching
        // page.
        actionBar.setSelectedNavigationItem(tabPosition);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        MenuItem done = menu.findItem(R.id.action_done);
        // The done item is only offered when the caller tag is record or edit.
        if (prev.equals("record") || prev.equals("edit")) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // In demo mode the survey is deleted and the main screen is opened with CLEAR_TOP;
                // otherwise the survey list is opened with prev set to "entry".
                if (demoStatus) {
                    // delete demo survey
                    Survey survey = new Survey(getApplicationContext());
                    survey.delete(surveyId);
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ListSurveyActivity.class);
                    intent.putExtra("prev", "entry");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                return true;
            case android.R.id.home:
                // From record or edit, home behaves as back; from anywhere else it opens the
                // survey list, and also deletes the survey in demo mode.
                if (prev.equals("record") || prev.equals("edit")) {
                    super.onBackPressed();
                } else {
                    Intent intent = new Intent(getApplicationContext(), ListSurveyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (demoStatus) {
                        // delete demo survey
                        Survey survey = new Survey(getApplicationContext());
                        survey.delete(surveyId);
                    }
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        /** Switching the tab */
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
    }
}
