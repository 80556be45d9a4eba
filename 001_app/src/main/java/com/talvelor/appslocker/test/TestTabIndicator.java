package com.talvelor.appslocker.test;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The large layout's tab strip: one fixed tab (title and icon) over each of the side-by-side
 * lists, in equal widths. It follows no pager: both lists are on screen.
 */
public class TestTabIndicator extends LinearLayout {
	private int textColor = Color.BLACK;

	public TestTabIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** Sets the colour of the tabs' titles, also of tabs added later. */
	public void setTextColor(final int color) {
		textColor = color;
		for (int i = 0; i < getChildCount(); i++)
			((TextView) getChildAt(i)).setTextColor(color);
	}

	/** Adds one tab per title, with the icon of the same index left of it. */
	public void addTabs(final String[] titles, final int[] icons) {
		for (int i = 0; i < titles.length; i++) {
			final TextView tab = new TextView(getContext());
			tab.setText(titles[i]);
			tab.setTextColor(textColor);
			tab.setGravity(Gravity.CENTER);
			tab.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}
}
