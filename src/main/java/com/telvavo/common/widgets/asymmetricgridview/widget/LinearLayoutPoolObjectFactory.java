/*
 * Pool factory that builds a new IcsLinearLayout on every createObject call, each one using the
 * Context given at construction and no attributes.
 */
package com.telvavo.common.widgets.asymmetricgridview.widget;

import android.content.Context;

public class LinearLayoutPoolObjectFactory implements PoolObjectFactory<IcsLinearLayout> {

	private final Context context;

	public LinearLayoutPoolObjectFactory(final Context context) {
		this.context = context;
	}
	
	public IcsLinearLayout createObject() {
		return new IcsLinearLayout(this.context, null);
	}
	
}
