/*
 * Callback contract for dialog results: confirm, with or without a Bundle, or cancel.
 */
package com.telvavo.sunshinewallpaper.action;

import android.os.Bundle;

public interface DialogAction {
	/**
	 * 确认
	 * 
	 */
	void onEnsure();
	/**
	 * 确认
	 * 
	 */
	void onEnsure(Bundle bundle);
	/**
	 * 取消
	 * 
	 */
	void onCancel();
}
