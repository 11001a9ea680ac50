/*
 * Shows every row of an adapter as a child of a vertical layout, so a short list can sit inside a
 * scrolling parent without a ListView.
 */
package com.valmefen.gyoa.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout that shows every row of an adapter, for lists inside a ScrollView.
 */
public class LinearLayoutForListView extends LinearLayout {
	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Each row is made once, with a null convertView, and is never recycled, so a changed adapter
	 * shows only after setAdapter is called again. Clear runs first so that a second call replaces
	 * the rows instead of adding more.
	 */
	public void setAdapter(BaseAdapter adapter) {
		Clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	public void Clear() {
		removeAllViews();
	}
}
