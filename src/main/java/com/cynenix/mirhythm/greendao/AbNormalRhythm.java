/*
 * Row object for the AB_NORMAL_RHYTHM table. AbNormalRhythmDao fills it through the six-argument
 * constructor or the setters and writes it back through the getters, with no checks in between.
 */
package com.cynenix.mirhythm.greendao;

import java.util.Date;

/**
 * 异常心律片段：事件类型、片段数据（逗号分隔的采样）、设备 MAC、时间和所属用户
 */
public class AbNormalRhythm {

    /**
     * Null until AbNormalRhythmDao inserts the row and writes the new row id back.
     */
    private Long id;

    /** 异常类型（abnormal_rhythm_names 的下标） */
    private int mAbNormalNum;

    /**
     * Kept as one string; this class does not split or check it.
     */
    private String mAbNormalSrc;

    private String mAbNormalMAC;

    /**
     * Persisted as epoch milliseconds, and a null date is stored as NULL.
     */
    private Date mAbNormalDate;

    /**
     * Links the event to a user; AbNormalRhythmDao lists events by this value.
     */
    private Long userId;

    public AbNormalRhythm(Long id, int mAbNormalNum, String mAbNormalSrc, String mAbNormalMAC, Date mAbNormalDate, Long userId) {
        this.id = id;
        this.mAbNormalNum = mAbNormalNum;
        this.mAbNormalSrc = mAbNormalSrc;
        this.mAbNormalMAC = mAbNormalMAC;
        this.mAbNormalDate = mAbNormalDate;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMAbNormalNum() {
        return mAbNormalNum;
    }

    public void setMAbNormalNum(int mAbNormalNum) {
        this.mAbNormalNum = mAbNormalNum;
    }

    public String getMAbNormalSrc() {
        return mAbNormalSrc;
    }

    public void setMAbNormalSrc(String mAbNormalSrc) {
        this.mAbNormalSrc = mAbNormalSrc;
    }

    public String getMAbNormalMAC() {
        return mAbNormalMAC;
    }

    public void setMAbNormalMAC(String mAbNormalMAC) {
        this.mAbNormalMAC = mAbNormalMAC;
    }

    public Date getMAbNormalDate() {
        return mAbNormalDate;
    }

    public void setMAbNormalDate(Date mAbNormalDate) {
        this.mAbNormalDate = mAbNormalDate;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
