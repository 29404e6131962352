/*
 * Turns one web record into a MirhythmRecord in getRecord, mapping name, sex, patient id, exam
 * time, elapsed time and guids, and marking it imported, uploaded, downloaded and from the web.
 * The login name from PreferenceUtil fills both the phone and the account name.
 */
package com.cynenix.mirhythm.bean;

import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;

import java.util.Date;

/**
 * @Describe 网络Record-entity --to--greenDao MirhythmRecord
 * 包括网络的 病人基本信息 和 人体基本信息
 */

public class RecordBean {
    private String patientname = "";
    private String sex;
    private String result_status;
    private String examdatetime;
    private String timepassed;
    private String fileguid;
    private String patientid;


    public MirhythmRecord getRecord() {
        MirhythmRecord record = new MirhythmRecord();
        record.setMPatientName(patientname);
        // Only "F" maps to 1; any other value, or none, maps to 0.
        if (sex != null) {
            if (sex.equals("F"))
                record.setMPatientSex((byte) 1);
            else
                record.setMPatientSex((byte) 0);
        } else {
            record.setMPatientSex((byte) 0);
        }
        record.setMPatientId(patientid);

        Date date = DateTools.parse(examdatetime, DateTools.mDateTimeFormat2);

        // An unparsable exam time returns null before the remaining fields are set, so callers
        // must check for null.
        if (null == date) return null;
        record.setMExamDateTime(date);
        // Rebuilds the date from year, month and day alone, so the exam date keeps no time of day.
        date = new Date(date.getYear(), date.getMonth(), date.getDate());
        record.setMExamDate(date);

        try {
            // A numeric string is read as seconds and formatted; anything else, including null,
            // which parseInt also rejects, is stored unchanged.
            record.setMTimePassed(DateAndTimeUtil.secToTime(Integer
                    .parseInt(timepassed)));
        } catch (NumberFormatException e) {
            // 非秒数时直接保存原字符串
            try {
                record.setMTimePassed(timepassed);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // A new guid is generated on every call, so two calls give records with different ids.
        record.setMRecordGuid(MathUtil.generateShortUuid());
        record.setMWsRecordGuid(fileguid);
        String loginName = PreferenceUtil.getInstance().getLoginName();
        record.setMPatientPhone(loginName);
        record.setMAccountName(loginName);
        // Only "3" marks the record as diagnosed; a missing result_status leaves it undiagnosed.
        if ("3".equals(result_status)) {
            record.setIsDiagnosed(true);
        } else {
            record.setIsDiagnosed(false);
        }
        record.setIsImported(true);
        record.setIsUploaded(true);
        record.setIsDownloaded(true);
        record.setIsFromWeb(true);
        return record;
    }
}
