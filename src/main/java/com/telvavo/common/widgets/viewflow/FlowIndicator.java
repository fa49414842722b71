package com.telvavo.common.widgets.viewflow;

/**
 * Interface for a page indicator for ViewFlow.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Bind the indicator to a ViewFlow.
	 *
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * Callback for scrolling events.
	 *
	 * @param h
	 * @param v
	 * @param oldh
	 * @param oldv
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
