/*
 * Declares only the ViewSwitchListener callback interface; the class has no fields or methods of
 * its own.
 */
package com.telvavo.common.widgets.viewflow;

import android.view.View;

/**
 * Holds the listener a FlowIndicator is told page switches through.
 */
public class ViewFlow {

	public interface ViewSwitchListener {

		/**
		 * Called when the shown view changes.
		 *
		 * @param view the view now shown
		 * @param position its position in the adapter
		 */
		void onSwitched(View view, int position);
	}
}
