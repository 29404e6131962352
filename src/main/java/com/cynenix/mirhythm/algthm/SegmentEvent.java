/*
 * Mutable holder for one ECG event: start and end positions, event type and level, ST value and a
 * lead byte. RTECG.diagnose takes one instance and diagnoseReport a list of them. All fields start
 * at zero and change only through the setters.
 */
package com.cynenix.mirhythm.algthm;

/**
 * 各种 封装--ECG诊断报告生成过程处理数据封装数据类
 */

public class SegmentEvent{
    /**
     * Positions are plain ints, with no check that the start comes before the end.
     */
    private int mEndPos;//结束位置
    private int mStartPos;//起始位置
    private short mEventType;//疾病标志
    private short mEventLevel;//疾病等级
    private short mSTValue;//ST值
    private byte mLeadName; // 导联名称
    public SegmentEvent(){

    }

    public short getEventType() {
        return mEventType;
    }

    public void setEventType(short eventType) {
        this.mEventType = eventType;
    }

    public int getStartPos() {
        return mStartPos;
    }

    public void setStartPos(int startPos) {
        this.mStartPos = startPos;
    }

    public int getEndPos() {
        return mEndPos;
    }

    public void setEndPos(int endPos) {
        this.mEndPos = endPos;
    }


    public short getEventLevel() {
        return mEventLevel;
    }

    public void setEventLevel(short eventLevel) {
        this.mEventLevel = eventLevel;
    }


    public short getSTValue() {
        return mSTValue;
    }

    public void setSTValue(short STVlue) {
        this.mSTValue = STVlue;
    }

    public byte getLeadName() {
        return mLeadName;
    }

    public void setLeadName(byte leadName) {
        this.mLeadName = leadName;
    }


}
