/*
 * Holds one LinearLayout row inside the scroll view. addTabs rebuilds the row from the classes
 * given, and each tap marks one tab as selected and passes its class id to the fragment.
 */
package com.telvavo.sunshinewallpaper.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.fragments.RingMainFragment;
import com.telvavo.sunshinewallpaper.models.RingClass;

/**
 * A scrolling row of ring class tabs; tapping one selects it and tells the fragment.
 */
public class TabsLayout extends HorizontalScrollView {
	private LinearLayout mTabs;
	private RingMainFragment mFragment;

	public TabsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTabs = new LinearLayout(context);
		addView(mTabs);
	}

	public void setFragment(RingMainFragment fragment) {
		mFragment = fragment;
	}

	public void addTabs(RingClass[] items) {
		mTabs.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < items.length; i++) {
			final RingClass item = items[i];
			TextView tab = (TextView) inflater.inflate(R.layout.listview_item_ringclass, mTabs, false);
			tab.setText(item.name);
			// The first tab starts selected, but the fragment is not told; only taps call
			// onTagChanged.
			tab.setSelected(i == 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					for (int j = 0; j < mTabs.getChildCount(); j++) {
						// Afterwards exactly the tapped tab is selected, whatever was selected
						// before.
						mTabs.getChildAt(j).setSelected(mTabs.getChildAt(j) == view);
					}
					// setFragment must have been called before any tap, because this call has no
					// null check.
					mFragment.onTagChanged(item.id);
				}
			});
			mTabs.addView(tab);
		}
	}
}
