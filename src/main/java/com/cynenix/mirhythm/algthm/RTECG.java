/*
 * Declares native entry points for ECG diagnosis and a health index, with results passed through
 * SegmentEvent objects, and computes exercise calories in plain Java. The calorie path runs from
 * getCalorieForData to getCalorie, which chains calT, calK and calEx and rounds the result to one
 * decimal.
 */
package com.cynenix.mirhythm.algthm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 循环算法：  初始化（设置参数）--接数--循环调用算法--实时结束运行算法接口
 */

public class RTECG {

	public static native float getRTECGVersion();

	public static native void initDiagnose(int length, float gain, short version);

	public static native boolean diagnose(short[] data1, short[] data2, short[] data3, boolean wearState, boolean[] segmentType, SegmentEvent nODSegResult);

	public static native void diagnoseReport(short[] ecgLeadWave1, short[] ecgLeadWave2,
                                             List<Short> malWave,List<SegmentEvent> nODSegResults);

	//设置碎片长度
	public static native void setFragmentLength(short sMinFragment, short sMaxFragment);

	//设置心率阈值
	public static native void setHRThreshold(short minHR, short maxHR);

	public static native short getUserHealthIndex();//获取健康指数
	
	/**
	 * 卡路里计算：T = 3 * time + (HR * 10 - 1000) / 40，
	 * 按T分段取系数K求出E，卡路里 = 1.05 * weight * E / 180，保留一位小数
	 */
	
	private static double getCalorie(double weight, int HR, int time, int sportLoad)
	{
		// HR is passed multiplied by 10, so T = 3 * time + (10 * HR - 1000) / 40. With HR 120 and
		// time 30, T = 95, K = 0.06 and E = 0.92, and a 60 kg weight gives 0.322, rounded to 0.3.
		double T = calT(HR * 10, time, sportLoad);
		double K = calK(T);
		double E = calEx(T, K);
				
		BigDecimal bd = new BigDecimal(1.05 * weight * E / 180);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	public static double getCalorieForData(double weight, int HR, int time, int sportLoad) {
		if (0 == sportLoad) {
			return 0;
		} else if (0 < sportLoad && sportLoad <= 20) {
			return getCalorie(weight, HR, time, sportLoad);
		} else {
			// With a and b both 20, timePared equals time, raised to at least 30. The integer
			// quotient c is then 1 for a time of 30 or more and 0 below, so short times give 0; a
			// negative sportLoad also lands here.
			int a = 20, b = 20, timePared = time * b / a;
			if (timePared < 30) {
				timePared = 30;
			}
			double calorie = getCalorie(weight, HR, timePared, 20);
			int c = time / timePared;

			BigDecimal bd = new BigDecimal(c * calorie);
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			return bd.doubleValue();
		}

	}
	
	private static double calEx(double T, double K) {
		// Each band starts from its fixed base of 0.5, 3.0 or 4.0 and adds the distance above the
		// band's lower edge times K.
		if (T <= 88.0) {
			return 0.;
		} else if (88.0 < T && T <= 113.0) {
			return 0.5 + (T - 88.0) * K;
		} else if (113.0 < T && T <= 126.0) {
			return 3.0 + (T - 113.0) * K;
		} else
			return 4.0 + (T - 126.0) * K;
	}

	// 定级
	private static float calK(double T) {
		if (T <= 88.0) {
			return 0;
		} else if (88.0 < T && T <= 113.0) {
			return (float) 0.06;
		} else if (113.0 < T && T <= 126.0) {
			return (float) 0.05;
		} else if (126.0 < T && T <= 135.0) {
			return (float) 0.09;
		} else if (135.0 < T && T <= 145.0) {
			return (float) 0.10;
		} else if (145.0 < T && T <= 165.0) {
			return (float) 0.11;
		} else
			return (float) 0.12;
	}
	
	private static double calT(int HR, int time, int level) {
		double a = 3.0 * time, b = (HR - 1000.0) / 40;
		return a + b;
	}
}
