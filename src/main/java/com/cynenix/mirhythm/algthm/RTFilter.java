package com.cynenix.mirhythm.algthm;

/**
 * 实时滤波（librtecg）：先 initFilter 设置参数，再用 filter 逐段滤波，状态在两次调用之间延续。
 */
public class RTFilter {

    /**
     * 滤波初始化
     * @param leadNum    通道数
     * @param sampleRate 采样率
     * @param notchOn    工频陷波开关（1 开）
     * @param highPass   高通截止频率（Hz）
     * @param mains      工频频率（Hz）
     * @param lowPass    低通截止频率（Hz）
     */
    public static native void initFilter(int leadNum, int sampleRate, short notchOn, float highPass,
                                         int mains, int lowPass);

    /**
     * 对数据就地滤波
     * @param data 数据，滤波结果写回原数组
     */
    public static native void filter(short[] data);
}
