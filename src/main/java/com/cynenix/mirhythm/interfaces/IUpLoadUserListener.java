/*
 * Reports the outcome of a user upload through success or fail.
 */
package com.cynenix.mirhythm.interfaces;

public interface IUpLoadUserListener {
	
	/**
	 * 成功时候的接口。
	 */
	public void success();
	/**
	 * 错误的时候的接口。
	 */
	public void fail();
}
