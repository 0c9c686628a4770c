package com.torreren.coralwatch.ui;

/** Information about a single pie slice. */
public class PieDetailsItem {
	/** Color of the slice. */
	public int color;
	/** Count represented by the slice. */
	public int count;
	/** Label of the slice. */
	public String label;
	/** Percentage of the pie that this slice takes up. */
	public float percent;
}
