/*
 * Every callback is empty, so subclasses override only the events they need. SwipeListView
 * delivers onStartOpen, onOpened, onStartClose, onClosed, onClickFrontView and onListChanged.
 */
package com.telvavo.common.widgets.swipelistview;

/**
 * SwipeListViewListener that does nothing; override what you need.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onMove(int position, float x) {
	}

	@Override
	public void onStartOpen(int position, int action, boolean toRight) {
	}

	@Override
	public void onStartClose(int position, boolean fromRight) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {
	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {
	}

	/**
	 * The only default that returns a value; SwipeListView never calls it.
	 */
	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

	@Override
	public void onFirstListItem() {
	}

	@Override
	public void onLastListItem() {
	}

	/**
	 * SwipeListView calls this after its data-set observer drops the state of rows whose item
	 * changed.
	 */
	@Override
	public void onListChanged() {
	}
}
