/*
 * Single-method contract for releasing whatever resources an object holds.
 */
package com.telvavo.common.widgets.imagezoom.utils;

public interface IDisposable {
	void dispose();
}
