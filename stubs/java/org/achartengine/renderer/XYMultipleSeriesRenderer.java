// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine.renderer;

import java.util.HashMap;
import java.util.Map;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private final Map<Double, String> xTextLabels = new HashMap<Double, String>();
	private String xTitle = "";
	private String yTitle = "";
	private float axisTitleTextSize;
	private float pointSize;
	private double barSpacing;
	private float barWidth;
	private float yLabelsPadding;
	private double[] initialRange;
	private double[] range;
	private double[] panLimits;
	private boolean xPanEnabled = true;
	private boolean yPanEnabled = true;
	private boolean xZoomEnabled = true;
	private boolean yZoomEnabled = true;
	private boolean showGridY;

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setBarWidth(float width) {
		barWidth = width;
	}

	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	public void setInitialRange(double[] range) {
		initialRange = range;
	}

	/**
	 * Keeps the array itself; AChartEngine copies its first four entries into the x and y axis
	 * limits at once, so a shorter array fails there but not here.
	 */
	public void setRange(double[] range) {
		this.range = range;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		xPanEnabled = enabledX;
		yPanEnabled = enabledY;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		xZoomEnabled = enabledX;
		yZoomEnabled = enabledY;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}
}
