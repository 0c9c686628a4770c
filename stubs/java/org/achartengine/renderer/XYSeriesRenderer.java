// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine.renderer;

/**
 * Values are stored but never read; AChartEngine draws with them.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private boolean displayChartValues;
	private float chartValuesSpacing;
	private float chartValuesTextSize;
	private float lineWidth;
	private boolean fillPoints;

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public void setChartValuesSpacing(float spacing) {
		chartValuesSpacing = spacing;
	}

	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}
}
