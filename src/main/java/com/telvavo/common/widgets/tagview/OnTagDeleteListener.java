/*
 * Receives a deleted tag together with the position it held.
 */
package com.telvavo.common.widgets.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(Tag tag, int position);
}
