/*
 * add turns each Tag into a TextView child whose colours, size and click listener come from that
 * Tag. onMeasure and onLayout run the same wrapping walk over the children in order: the first
 * sizes the view and the second places them.
 */
package com.telvavo.common.widgets.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lays its tags left to right and starts a new line where the next one does not fit. Each tag is
 * drawn on a rounded background in its colour, in its pressed colour while pressed.
 */
public class TagView extends ViewGroup {
	private OnTagClickListener mClickListener = null;
	private int mTagMargin;
	private int mLineMargin;
	private int mPaddingH;
	private int mPaddingV;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Margins and paddings are 5 and 8 dp converted to pixels and truncated: at density 1.5, 5
		// dp becomes 7 px.
		float density = getResources().getDisplayMetrics().density;
		mTagMargin = (int) (5 * density);
		mLineMargin = (int) (5 * density);
		mPaddingH = (int) (8 * density);
		mPaddingV = (int) (5 * density);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mClickListener = listener;
	}

	public void add(final Tag tag) {
		// The index is the child count at add time, so it is the tag's insertion order as long as
		// no child is removed.
		final int position = getChildCount();

		TextView view = new TextView(getContext());
		view.setText(tag.text);
		view.setTextColor(tag.tagTextColor);
		// Tag sizes are in pixels, so the unit is PX and no scaling is applied.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, tag.tagTextSize);
		view.setPadding(mPaddingH, mPaddingV, mPaddingH, mPaddingV);
		StateListDrawable background = new StateListDrawable();
		// The pressed state goes first because a StateListDrawable uses the first matching entry,
		// and the empty set matches every state.
		background.addState(new int[]{android.R.attr.state_pressed}, roundRect(tag.layoutColorPress, tag.radius));
		background.addState(new int[]{}, roundRect(tag.layoutColor, tag.radius));
		view.setBackgroundDrawable(background);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					mClickListener.onTagClick(tag, position);
				}
			}
		});
		addView(view);
	}

	private GradientDrawable roundRect(int color, float radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit, lines never wrap.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0, maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test keeps the first tag of a line in place even when it is wider than the
			// view, so a line is never left empty.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += lineHeight + mLineMargin;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			// maxWidth is taken before the margin is added, so a line's trailing margin is not
			// counted. With width 100, margin 5 and tags 40, 40, 30, the first two end at 40 and
			// 85; the third would end at 120, so it wraps. maxWidth is 85.
			maxWidth = Math.max(maxWidth, x);
			x += mTagMargin;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// Height is the top of the last line plus that line's height; with no tags, both sizes are
		// just the padding.
		setMeasuredDimension(resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width here is either the measure limit or a size no smaller than any measured
			// line, so this test breaks lines where onMeasure did.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += lineHeight + mLineMargin;
				lineHeight = 0;
			}
			int left = getPaddingLeft() + x, top = getPaddingTop() + y;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mTagMargin;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}
