/*
 * Plain values that TagView.add copies into a view once; changing a field afterwards does not
 * change the tag already shown.
 */
package com.telvavo.common.widgets.tagview;

/**
 * One tag of a TagView. Colours are ARGB; radius and tagTextSize are in pixels.
 */
public class Tag {
	public String text;
	public int tagTextColor = 0xFF333333;
	public int layoutColor = 0xFFEFEFEF;
	public int layoutColorPress = 0xFFCCCCCC;
	public float radius = 0f;
	public float tagTextSize = 28f;
	public boolean isDeletable = false;

	public Tag(String text) {
		this.text = text;
	}
}
