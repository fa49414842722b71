/*
 * Adds nothing to LinearLayout beyond the two-argument constructor used when a layout is inflated
 * from XML.
 */
package com.telvavo.common.widgets.asymmetricgridview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout that AsymmetricGridViewAdapter builds its rows and columns from.
 */
public class IcsLinearLayout extends LinearLayout {

	public IcsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
