/*
 * Draws a pie chart of coral types for one survey, one slice per row from
 * Record.getRecordTypeChart, with the row's "total" as the slice size. onResume does all the work
 * on each call. It builds a renderer sized by screen density, reads the survey id from the intent
 * extras, loads the rows and adds a slice and a matching colour renderer for each one. It then
 * replaces the chart layout's content with a new pie view. Slices and renderers are paired only by
 * the order in which they are added.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ChartTypeFragment extends Fragment{

	View rootView;
	Survey survey;
	GraphicalView mChartView;
	private String surveyId;
	Record record = null;
	/**
	 * Replaced with fresh rows on every onResume.
	 */
	ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chart_type, container, false);

		
		return rootView;

	}

	public void setId(String id) {
		this.surveyId = id;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CategorySeries series = new CategorySeries("");
		DefaultRenderer renderer = new DefaultRenderer();
		
		
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.BLACK);
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		
		// Uses the same dpi thresholds as the colour bar chart, with title, label and legend text
		// going from 20 up to 120.
		if(metrics.densityDpi <= 120){
			renderer.setChartTitleTextSize(20);
			renderer.setLabelsTextSize(20);
			renderer.setLegendTextSize(20);
		}else if(metrics.densityDpi <= 160){
			renderer.setChartTitleTextSize(30);
			renderer.setLabelsTextSize(30);
			renderer.setLegendTextSize(30);	
		}else if(metrics.densityDpi <= 240){
			renderer.setChartTitleTextSize(40);
			renderer.setLabelsTextSize(40);
			renderer.setLegendTextSize(40);
		}else if(metrics.densityDpi <= 320){
			renderer.setChartTitleTextSize(60);
			renderer.setLabelsTextSize(60);
			renderer.setLegendTextSize(60);
		}else if(metrics.densityDpi <= 490){
			renderer.setChartTitleTextSize(80);
			renderer.setLabelsTextSize(80);
			renderer.setLegendTextSize(80);
		}else if(metrics.densityDpi <= 640){
			renderer.setChartTitleTextSize(100);
			renderer.setLabelsTextSize(100);
			renderer.setLegendTextSize(100);
		}else{
			renderer.setChartTitleTextSize(120);
			renderer.setLabelsTextSize(120);
			renderer.setLegendTextSize(120);
		}
		
		renderer.setShowTickMarks(false);
		renderer.setShowAxes(false);
		renderer.setShowLabels(false);
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		renderer.setZoomButtonsVisible(false);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		// Starts the first slice at 90 degrees.
		renderer.setStartAngle(90);
		
		
		// The id is read here on each resume. When the intent has extras, it replaces any value
		// passed through setId, and becomes null if the surveyId key is absent.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			surveyId = extras.getString("surveyId");
		}

		record = new Record(this.getActivity().getApplicationContext());
		record.setSurveyId(Long.parseLong(surveyId));
		data = record.getRecordTypeChart(surveyId);

		// Each row adds one slice and then one renderer, so renderer k colours slice k; adding or
		// skipping only one of the pair would shift every colour after it.
		for (int i = 0; i < data.size(); i++) {
			
			double total = 0;
			HashMap<String, String> row = new HashMap<String, String>();
			
			row = data.get(i);
			total = Double.parseDouble(row.get("total"));
			
			series.add(row.get("coralType"), total);
			

			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			Resources res = getResources();
			

			// The colour is chosen by the exact type name. A name other than these four keeps the
			// colour SimpleSeriesRenderer starts with.
			if ((row.get("coralType")).equals("Boulder")) {
				r.setColor(res.getColor(R.color.chart_boulder));
			} else if ((row.get("coralType")).equals("Branching")) {
				r.setColor(res.getColor(R.color.chart_branching));
			} else if ((row.get("coralType")).equals("Plate")) {
				r.setColor(res.getColor(R.color.chart_plate));
			} else if ((row.get("coralType")).equals("Soft")) {
				r.setColor(res.getColor(R.color.chart_soft));
			}

			renderer.addSeriesRenderer(r);

		}
		
		// Clearing the field makes each resume build a new pie view from the rows just loaded.
		mChartView = null;
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) rootView
					.findViewById(R.id.chart);
			mChartView = ChartFactory.getPieChartView(this.getActivity()
					.getApplicationContext(), series, renderer);
			// Click handling and a selection buffer of 10 let getCurrentSeriesAndPoint find the
			// slice under a touch.
			renderer.setClickEnabled(true);
			renderer.setSelectableBuffer(10);

			mChartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();
				}
			});

			mChartView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();
					// Returns true, consuming the long press, only when a slice is under the
					// touch; otherwise the event is left to other handlers.
					if (seriesSelection == null) {
						return false;
					} else {
						return true;
					}
				}
			});

			layout.removeAllViews();
			// The chart fills the whole layout in both directions.
			layout.addView(mChartView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
		}
	}





}
