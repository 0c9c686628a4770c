// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine.model;

public class SeriesSelection {
}
