/*
 * Converts web user fields into a greenDao User in getUser, marking it synchronised and present on
 * the web and tying it to the current login name.
 */
package com.cynenix.mirhythm.bean;

import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.PreferenceUtil;

import java.util.UUID;

/**
 * @Describe 网络User-entity --to--greenDao User 属性一一对应
 * 包括网络的 病人基本信息 和 人体基本信息
 */

public class UserBean {
    /**
     * Name and phone start empty rather than null; the other strings start null.
     */
    public UserBean() {
        patientname = "";
        phone = "";

    }

    private String patientname;
    private String sex;
    private int age;
    private String ageUnit;
    private int height;
    private String heightUnit;
    private int weight;
    private String weightUnit;
    private String phone;


    public User getUser() {
        User user = new User();
        user.setMPatientPhone(phone);
        user.setMPatientName(patientname);
        // Age is stored in the birthday field as its decimal string, so age 35 becomes "35"; the
        // unit fields are not copied.
        user.setMPatientBirthday(String.valueOf(age));
        user.setMPatientHeight(height);
        user.setMPatientWeight(weight);
        // Only "F" gives 1; any other value, or null, gives 0.
        if (sex != null) {
            if (sex.equals("F"))
                user.setMPatientSex((byte) 1);
            else
                user.setMPatientSex((byte) 0);
        } else {
            user.setMPatientSex((byte) 0);
        }

        user.setMAccountName(PreferenceUtil.getInstance().getLoginName());
        user.setIsSynchronoused(true);
        user.setIsExistInWeb(true);
        // A random UUID becomes the patient id, so each call yields a different id.
        user.setMPatientId(UUID.randomUUID().toString());
        user.setMPatientBloodType((byte) 4);
        return user;
    }

    @Override
    public String toString() {
        return "UserBean{" +
                "patientname='" + patientname + '\'' +
                ", sex='" + sex + '\'' +
                ", age=" + age +
                ", ageUnit='" + ageUnit + '\'' +
                ", height=" + height +
                ", heightUnit='" + heightUnit + '\'' +
                ", weight=" + weight +
                ", weightUnit='" + weightUnit + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
