package com.telvavo.common.widgets.viewflow;

/**
 * Provides titles for an entity (e.g. Views in ViewFlow).
 */
public interface TitleProvider {

	/**
	 * Returns a title for the given position.
	 *
	 * @param position
	 * @return
	 */
	public String getTitle(int position);
	
}
