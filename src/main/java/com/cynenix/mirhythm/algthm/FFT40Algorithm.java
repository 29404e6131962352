package com.cynenix.mirhythm.algthm;

/**
 * @Describe FFT40算法库，两个底层方法
		1. init:滤波器初始化
		2. f40Alogorithm:滤波算法
 */

public class FFT40Algorithm {

	/**
	 * 滤波算法
	 *
	 * @param fileNode 待过滤的数据
	 * @return 过滤后的数据
	 */
	public static native short f40Alogorithm(short fileNode, int dataCount);

	/**
	 * 初始化滤波器
	 */
	public static native void init();
}
