// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		STACKED
	}
}
