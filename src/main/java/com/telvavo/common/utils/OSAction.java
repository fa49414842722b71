/*
 * Task callback run in order: willdoAction, then doingAction with a progress rate, then doneAction
 * with the result.
 */
package com.telvavo.common.utils;

/**
 * 运行：
 * action.willdoAction();
 * action.doingAction(i);
 * action.doneAction(obj);
 * 
 */
public interface OSAction{

	public Object willdoAction();

	public void doingAction(int rate);
	/**
	 * 在本方法里运行时，处理ui布局的内容
	 */
	public void doneAction(Object obj);
}
