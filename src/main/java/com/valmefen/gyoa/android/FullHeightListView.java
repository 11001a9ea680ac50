/*
 * Lets a list sit inside a scrolling parent by measuring itself as tall as all its rows, so the
 * list never scrolls on its own.
 */
package com.valmefen.gyoa.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the height of all its rows, for lists inside a ScrollView.
 */
public class FullHeightListView extends ListView {
	public FullHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every height passed down becomes AT_MOST with a huge size, and a ListView given AT_MOST
		// measures each row and sums their heights. The mode takes the top two bits of a measure
		// spec, so Integer.MAX_VALUE >> 2 is the largest size that still fits in the remaining
		// bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
