/*
 * Callback set a swipe list uses to report per-row events. These cover the start and finish of
 * opening and closing, with the side, as well as drag movement, clicks on the front or back view,
 * dismissals, choice-mode changes, reaching the first or last item, and a list change. Every
 * method except onChangeSwipeMode is a notification with no return value. onChangeSwipeMode is the
 * one query, and it lets the listener pick a swipe mode for each position. Implementations must
 * define every method, because the interface supplies no defaults.
 */
package com.telvavo.common.widgets.swipelistview;

/**
 * If the positions passed to onDismiss are in descending order, as the parameter name says,
 * removing them from the adapter in array order leaves each later index valid. For [5, 2],
 * removing 5 first does not shift 2.
 */
public interface SwipeListViewListener {
    /**
     * Called when open animation finishes.
     * 
     * @param position Position of the item
     * @param toRight Open to right
     */
    void onOpened(int position, boolean toRight);
    
    /**
     * Called when close animation finishes.
     * 
     * @param position Position of the item
     * @param fromRight Close from right
     */
    void onClosed(int position, boolean fromRight);
    
    /**
     * Called when open ripple effect in foreground view.
     * 
     * @param position Position of the item
     * @param x  x of ripple effect
     */
	void onMove(int position, float x);
    
    /**
     * Called when is going to open. Using this method you can know what view is partially visible.
     * 
     * @param position Position of the current opening item
     * @param toRight Open to right
     * @param action Current action
     */
    void onStartOpen(int position, int action, boolean toRight);
    
    /**
     * Called when is going to close. Using this method you can know what view is partially visible.
     * 
     * @param position Position of the current closing item
     * @param fromRight Close from right
     */
    void onStartClose(int position, boolean fromRight);
    
    /**
     * Called when the user clicks a backview
     * 
     * @param position Position of the current closing item
     */
    void onClickBackView(int position);
    
    /**
     * Called when the user clicks a foreground view
     * 
     * @param position Position of the current closing item
     */
    void onClickFrontView(int position);
    
    /**
     * Called when user dismisses a list item
     * 
     * @param reverseSortedPositions Positions of dismissed items
     */
    void onDismiss(int[] reverseSortedPositions);
    
    /**
     * Called when the choice state of an item changes
     * 
     * @param position Position of the item
     * @param selected Whether the item is selected
     */
    void onChoiceChanged(int position, boolean selected);
    
    /**
     * Called when user choice mode
     */
    void onChoiceStarted();
    
    /**
     * Called when user end choice mode
     */
    void onChoiceEnded();
    
    /**
     * Return in the swipe mode you want in the position you want. First
     * is defined the default swipe mode
     * 
     * @param position position to swipe mode
     * 
     * @return swipe mode
     */
    int onChangeSwipeMode(int position);
    
    /**
     * Retrieve the first visible item
     */
    void onFirstListItem();
    
    /**
     * Retrieve the last visible item
     */
    void onLastListItem();
    
    /**
     * Retrieve the list change
     */
    void onListChanged();

}
