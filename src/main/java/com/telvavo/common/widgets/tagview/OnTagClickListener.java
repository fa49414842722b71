/*
 * Receives the tag that was clicked together with its position.
 */
package com.telvavo.common.widgets.tagview;

public interface OnTagClickListener {
	void onTagClick(Tag tag, int position);
}
