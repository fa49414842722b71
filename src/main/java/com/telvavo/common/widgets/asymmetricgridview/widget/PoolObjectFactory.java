/*
 * Generic factory whose createObject makes one new object of type T.
 */
package com.telvavo.common.widgets.asymmetricgridview.widget;

public interface PoolObjectFactory<T> {

	public T createObject();
	
}
