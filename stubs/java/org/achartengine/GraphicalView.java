// Stand-in for AChartEngine, written for this project; nothing is drawn.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final Object data;
	private final DefaultRenderer renderer;

	public GraphicalView(Context context, Object data, DefaultRenderer renderer) {
		super(context);
		this.data = data;
		this.renderer = renderer;
	}

	/** The CategorySeries or XYMultipleSeriesDataset shown. */
	public Object getData() {
		return data;
	}

	/** Nothing is drawn, so no point is ever under the touch. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return null;
	}

	public void repaint() {
		invalidate();
	}
}
