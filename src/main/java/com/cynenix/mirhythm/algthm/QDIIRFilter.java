package com.cynenix.mirhythm.algthm;

/**
 * Call init with the hp and lp values before feeding samples one at a time to filter.
 */
public class QDIIRFilter {

    /**
     * IIR巴特沃斯实时滤波初始化
     */
    public static native short init(short hp, short lp);

    /**
     * IIR巴特沃斯实时滤波算法接口
     * @param NewSample --送入数据
     * @return 滤波后的数据
     */
    public static native short filter(short NewSample);
}
