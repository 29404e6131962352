/*
 * One selectable payment option: a logo resource id, a title and a summary fixed at construction,
 * plus a checked flag that setChecked can change.
 */
package com.cynenix.mirhythm.bean;

import java.io.Serializable;

public class PayTypeBean implements Serializable{

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getLogoRes() {
        return mLogoRes;
    }

    public String getPayTitle() {
        return mPayTitle;
    }

    public String getPaySummary() {
        return mPaySummary;
    }

    public PayTypeBean(int logoRes, String payTitle, String paySummary,boolean isChecked) {
        mLogoRes = logoRes;
        mPayTitle = payTitle;
        mPaySummary = paySummary;
        this.isChecked = isChecked;

    }

    /**
     * The only field with a setter.
     */
    private boolean isChecked;

    //图标
    private int mLogoRes;
    //标题
    private String mPayTitle;
    //说明
    private String mPaySummary;
}
