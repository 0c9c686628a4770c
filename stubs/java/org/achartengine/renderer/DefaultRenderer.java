// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	/**
	 * Only collected; AChartEngine reads them back by index through getSeriesRendererAt, which
	 * this stub lacks.
	 */
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle = "";
	private float chartTitleTextSize;
	private float labelsTextSize;
	private float legendTextSize;
	private boolean applyBackgroundColor;
	private int backgroundColor;
	private boolean showTickMarks = true;
	private boolean showAxes = true;
	private boolean showLabels = true;
	private boolean showLegend = true;
	private boolean showGridX;
	private int[] margins;
	private boolean zoomButtonsVisible;
	private boolean panEnabled = true;
	private boolean zoomEnabled = true;
	private float startAngle;
	private boolean clickEnabled;
	private int selectableBuffer;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setShowTickMarks(boolean show) {
		showTickMarks = show;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setStartAngle(float angle) {
		startAngle = angle;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}
}
