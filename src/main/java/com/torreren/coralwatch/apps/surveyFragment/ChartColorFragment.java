/*
 * Draws a stacked bar chart of coral colour scores 1 to 6 for one survey, each bar being one row's
 * percentage of the summed "mean" values. onCreateView inflates the layout and takes the survey id
 * from the host intent, or setId supplies it. onResume rebuilds everything on each call: it loads
 * rows from Record, sums the means, builds six series, sizes text and bars by screen density, then
 * puts a new chart view into the chart layout. onResume needs rootView from onCreateView and a
 * numeric surveyId, since Long.parseLong throws on null or non-numeric text.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Record;
import com.torreren.coralwatch.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartColorFragment extends Fragment{

	View rootView;
	Survey survey;
	private String surveyId;
	/**
	 * Replaced by a new Record on every onResume.
	 */
	Record record = null;
	
	private GraphicalView mChart;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.chart_color, container, false);
        
        // The survey id comes from the host activity's intent. Whenever it has extras, this
        // replaces any value given through setId, with null when there is no surveyId key.
        Bundle extras = getActivity().getIntent().getExtras(); 
        if(extras != null){
        	surveyId = extras.getString("surveyId");
        }
       
        return rootView;
	}
	
	public void setId(String id) {
        this.surveyId=id;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
			
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.chart);
		
		//array color
		int[] colorA = new int[] {Color.parseColor("#f9e581"), Color.parseColor("#C0A830"), Color.parseColor("#C09018"),
				  Color.parseColor("#784800"), Color.parseColor("#603000"), Color.parseColor("#301800")};
		
		int total = 0;

		record = new Record(this.getActivity().getApplicationContext());
		record.setSurveyId(Long.parseLong(surveyId));
		
		ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		
		// Each row carries a "mean" string and a "total" string; "total" holds the colour score,
		// parsed as a double and truncated to an int below.
		data = record.getRecordColorChart(surveyId);
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	    
	     // The means are summed first so each row can be turned into a share of the whole. With no
	     // rows, total stays 0 and the percentage loop below never runs.
	     for (int i = 0; i < data.size();i++){
			 HashMap<String,String> row  = new HashMap<String,String>();
			 
			 row = data.get(i);
			 total += Integer.parseInt(row.get("mean"));
		 }
		

	    renderer.setPointSize(20.0f);
	    renderer.setBarSpacing(20);
	    renderer.setZoomButtonsVisible(false);
	    renderer.setYLabelsPadding(Float.parseFloat("30"));
	    // An x range of 0.5 to 7 leaves room around bars at 1 to 6, and y runs from 0 to 100
	    // because the values are percentages.
	    renderer.setInitialRange(new double[] {0.5, 7, 0, 100 });
	    renderer.setRange(new double[] { 0.5, 7, 0, 100 });
	    renderer.setMargins(new int[] { 50, 110, 20, 80 }); 
	  
	    // One series per score i from 1 to 6. Each series gets one point per row: the row's
	    // percentage when the row's score equals i, otherwise 0 at x = i. Because the chart is
	    // stacked, the zero points add no height, so bar i shows only the rows with score i.
	    for (int i = 1; i < 7; i++) {
	 
	    	XYSeries colorSeries = new XYSeries(Integer.toString(i));
	    	for(int j = 0 ; j < data.size() ; j++){
	    		
	    		float percent = 0;
	 
	    		HashMap<String,String> row  = new HashMap<String,String>();
				 
	    		row = data.get(j);
	    		int mean = Integer.parseInt(row.get("mean"));
	    		int totalColor = (int) Double.parseDouble(row.get("total"));
	    		
	    		// This is integer division, done before the value reaches the float. For example,
	    		// mean 3 and total 7 give 300 / 7 = 42, not 42.86.
	    		percent = mean*100/total;
	    		
	    		if(totalColor == i){
	    			colorSeries.add(totalColor,percent);
		    	}else{
		    		colorSeries.add((double) i, (double) 0);
		    	}
	    	}
	    	
	    	
	    	
	    	dataset.addSeries(colorSeries);
	 
	    	XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
	    	xyRenderer.setColor(colorA[i - 1]);
	    	xyRenderer.setDisplayChartValues(false);
	    	xyRenderer.setChartValuesSpacing((float) 100.0);
	    	xyRenderer.setLineWidth((float) 500.50);
	    	xyRenderer.setFillPoints(true);
	    	xyRenderer.setChartValuesTextSize((float)100);
	 
	    	renderer.addSeriesRenderer(xyRenderer);
	    	// Puts the label "1" to "6" under each bar.
	    	renderer.addXTextLabel(i,Integer.toString(i));
	    }
	    
	    
	    renderer.setZoomButtonsVisible(false);
		renderer.setShowLegend(false);
		renderer.setShowGridX(true);
		renderer.setShowGridY(false);
	    renderer.setApplyBackgroundColor(true);
	    renderer.setBackgroundColor(Color.BLACK);
	    renderer.setPanLimits(new double[] { 0, 6, 0, 100 });
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Density buckets run from at most 120 dpi up to above 640 dpi. In each one the bar width
		// is twice the text size, so 320 dpi gives text size 40 and bar width 80.
		if(metrics.densityDpi <= 120){
			renderer.setLabelsTextSize(10);
    		renderer.setBarWidth(20);
    		renderer.setAxisTitleTextSize(10);
    		renderer.setChartTitleTextSize(10);
		}else if(metrics.densityDpi <= 160){
    		renderer.setLabelsTextSize(20);
    		renderer.setBarWidth(40);
    		renderer.setAxisTitleTextSize(20);
    		renderer.setChartTitleTextSize(20);
    	}else if(metrics.densityDpi <= 240){
    		renderer.setLabelsTextSize(30);
    		renderer.setBarWidth(60);
    		renderer.setAxisTitleTextSize(30);
    		renderer.setChartTitleTextSize(30);
    	}else if(metrics.densityDpi <= 320){
    		renderer.setLabelsTextSize(40);
    		renderer.setBarWidth(80);
    		renderer.setAxisTitleTextSize(40);
    		renderer.setChartTitleTextSize(40);
    	}else if(metrics.densityDpi <= 490){
    		renderer.setLabelsTextSize(50);
    		renderer.setBarWidth(100);
    		renderer.setAxisTitleTextSize(50);
    		renderer.setChartTitleTextSize(50);
    	}else if(metrics.densityDpi <= 640){
    		renderer.setLabelsTextSize(60);
    		renderer.setBarWidth(120);
    		renderer.setAxisTitleTextSize(60);
    		renderer.setChartTitleTextSize(60);
    	}else{
    		renderer.setLabelsTextSize(70);
    		renderer.setBarWidth(140);
    		renderer.setAxisTitleTextSize(70);
    		renderer.setChartTitleTextSize(70);
    	}
		
		
	    renderer.setChartTitle(getString(R.string.chart_color_color_distribution));
		renderer.setYTitle(getString(R.string.chart_color_color_frequency));
		renderer.setXTitle(getString(R.string.chart_color_color_score));
		// Clearing mChart makes every onResume create a new chart view from the new dataset and
		// renderer.
		mChart=null;
		
		if (mChart == null) {
			mChart = ChartFactory.getBarChartView(this.getActivity()
					.getApplicationContext(), dataset, renderer,
					BarChart.Type.STACKED);
			// The old chart view is removed first so the layout never holds two charts.
			layout.removeAllViews();
			layout.addView(mChart);

		} else {
			mChart.repaint();
		}
	
	}



	


}
