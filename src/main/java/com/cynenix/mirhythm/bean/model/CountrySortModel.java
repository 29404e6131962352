/*
 * Holds a country's name and dialing zone, plus a sort key built from the name. Setting the name
 * converts each character to pinyin and keeps the upper-cased first character as the index letter,
 * or "#" when it is not an A–Z letter.
 */
package com.cynenix.mirhythm.bean.model;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.Serializable;

public class CountrySortModel implements Serializable {
    private String mCountryName;
    private String mCountryPY;   //名称拼音
    private String mSortLetter;  //显示数据拼音的首字母
    private String mCountryZone; //区号

    public CountrySortModel(){
    }

    public String getCountryPY() {
        return mCountryPY;
    }

    public String getCountryZone() {
        return mCountryZone;
    }

    public void setCountryZone(String zone) {
        this.mCountryZone = zone;
    }

    public String getCountryName() {
        return mCountryName;
    }

    /**
     * The name must be non-null and non-empty: null fails in name.length(), and an empty name
     * leaves mCountryPY empty so substring(0, 1) throws.
     */
    public void setCountryName(String name) {
        this.mCountryName = name;
        StringBuffer pingyin = new StringBuffer();  // 中文名称拼音
        for (int i = 0; i < name.length(); i++) {
            pingyin.append(Pinyin.toPinyin(name.charAt(i)));
        }
        this.mCountryPY = pingyin.toString();
        // Example: a pinyin string starting with "z" gives sortString "Z" and letter "Z", while
        // one starting with a digit gives "#".
        String sortString = mCountryPY.substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            mSortLetter = sortString;
        } else {
            mSortLetter = "#";
        }
    }

    public String getSortLetter() {
        return this.mSortLetter;
    }

}
