/*
 * Carries one recorded data file and its metadata as a Serializable value: sample buffer, device
 * and record identifiers, acquisition settings, patient details and diagnosis state. The no-arg
 * constructor fills defaults from ConstValue and fixed numbers. The MirhythmRecord constructor
 * runs those defaults first, then copies the stored record's path, patient, exam, diagnosis,
 * heart-rate, wave and precision values over them. Every other field keeps its default.
 */
package com.cynenix.mirhythm.bean.model;

import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.ConstValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class FileCaseModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written by earlier compatible builds of this class
     * readable; changing it makes Java serialization reject them.
     */
    private static final long serialVersionUID = -4075250048617284415L;
    private String path;//文件在手机上的路径
    private String version;//头文件版本
    /**
     * Neither constructor fills this, so it stays null until setmData is called.
     */
    private short[] mData;//数据
    private short mLeadNum;//导联数量暂时用不到;
    private String mDeviceType;//设备类型
    private String mDeviceId;//设备id
    /**
     * Only the MirhythmRecord constructor sets this, and there is no setter, so a model built with
     * the no-arg constructor keeps 0.
     */
    private long mRecordId;//记录id
    private String mExamId;//体检号
    private int mSampleRate;//采样率
    private byte mChannels;//通道数
    private int mIndex;//数据在文件中的位置;
    private byte mCollecttionType; //采集数据的方式;
    private float mSampleAccuracy;// 采样精度;
    private int mAD;//AD;
    private int mBaseLine;//基级线;
    private String patient_name;//姓名;
    private byte sex;//性别;
    private byte mBloodType;//血型;
    private float mHeight;//身高;
    private float mWeight;//体重
    private String mBrithday;//生日
    private String patient_id;
    private Date exam_dateTime;//检测时间
    private short mDiagnoseCode;//心律失常的类型码;
    private String phoneNumber;//移动电话
    /**
     * Has a getter only; it comes from the record in the second constructor and is false
     * otherwise.
     */
    private boolean isDiagnosed;//是否已诊断
    private String heartRates;
    private String account;
    private String ftpFilePath;
    private String mRecordGuid;
    private String mWsRecordGuid;
    private String segmentGUID;
    /**
     * -1 is the default before any event type is set; the no-arg constructor assigns the same
     * value again.
     */
    private short eventType=-1;
    private double mPrecision;
    /**
     * There is no setter here, so getTimePassed returns this empty string unless the field is
     * changed elsewhere in this class.
     */
    private String mTimePassed="";
    private int turnWave=1;


    /**
     * Strings such as path, device type, birthday, heart rates, account, FTP path and GUIDs start
     * as "" rather than null. patient_name, patient_id, phoneNumber, mExamId, mDeviceId and
     * exam_dateTime are not set here and stay null.
     */
    public FileCaseModel(){
        path="";
        version =ConstValue.FILE_VERSION;
        mLeadNum=ConstValue.LEAD_NUM;
        mDeviceType="";
        mSampleRate= ConstValue.SAMPLE_RATES;
        mChannels=1;
        mIndex=0;
        mCollecttionType = 0;
        mAD=12;
        mBaseLine=ConstValue.SAMPLE_DATA_BASELINE;
        mBrithday="";
        // -1 is the "no diagnosis code yet" default; the record constructor overwrites it with the
        // stored code.
        mDiagnoseCode=-1;
        heartRates="";
        account = "";
        ftpFilePath = "";
        mRecordGuid="";
        mWsRecordGuid="";
        segmentGUID="";
        eventType=-1;
        mTimePassed="";
        turnWave =1;
    }

    /**
     * mhRecord must be non-null. Because this() runs first, every field not copied below keeps the
     * default from the no-arg constructor.
     */
    public FileCaseModel(MirhythmRecord mhRecord){
        this();
        this.path=mhRecord.getMFileAbsolutePath();
        this.patient_id=mhRecord.getMPatientId();
        this.patient_name=mhRecord.getMPatientName();
        this.phoneNumber=mhRecord.getMPatientPhone();
        this.sex=mhRecord.getMPatientSex();
        this.exam_dateTime=mhRecord.getMExamDateTime();
        this.mRecordId=mhRecord.getId();
        this.mDiagnoseCode=mhRecord.getMDiagnoseCode();
        this.isDiagnosed=mhRecord.getIsDiagnosed();
        this.heartRates=mhRecord.getMHeartRates();
        // Replaces the default of 1 with the value stored in the record.
        this.turnWave = mhRecord.getMTurnWave();
        this.mPrecision = mhRecord.getMPrecision();
    }

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public String getSegmentGUID() {
        return segmentGUID;
    }

    public void setSegmentGUID(String segmentGUID) {
        this.segmentGUID = segmentGUID;
    }

    public String getRecordGuid() {
        return mRecordGuid;
    }

    public void setRecordGuid(String recordGuid) {
        this.mRecordGuid = recordGuid;
    }

    public String getWsRecordGuid() {
        return mWsRecordGuid;
    }

    public void setWsRecordGuid(String wsRecordId) {
        this.mWsRecordGuid = wsRecordId;
    }

    public String getExamId() {
        return mExamId;
    }

    public void setExamId(String mExamId) {
        this.mExamId = mExamId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller also change this
     * model's samples.
     */
    public short[] getmData() {
        return mData;
    }

    /**
     * Keeps the caller's array by reference; later writes to that array show up here.
     */
    public void setmData(short[] mData) {
        this.mData = mData;
    }

    public long getRecordId() {
        return mRecordId;
    }

    public int getmSampleRate() {
        return mSampleRate;
    }

    public byte getmChannels() {
        return mChannels;
    }

    public int getmAD() {
        return mAD;
    }

    public int getmBaseLine() {
        return mBaseLine;
    }

    public String getVersion() {
        return version;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public String getFtpFilePath() {
        return ftpFilePath;
    }

    public void setFtpFilePath(String ftpFilePath) {
        this.ftpFilePath = ftpFilePath;
    }

    public byte getSex() {
        return sex;
    }

    public void setSex(byte sex) {
        this.sex = sex;
    }

    public float getmHeight() {
        return mHeight;
    }

    public void setmHeight(float mHeight) {
        this.mHeight = mHeight;
    }

    public float getmWeight() {
        return mWeight;
    }

    public void setmWeight(float mWeight) {
        this.mWeight = mWeight;
    }

    public String getmBrithday() {
        return mBrithday;
    }

    public void setmBrithday(String mBrithday) {
        this.mBrithday = mBrithday;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public Date getExam_dateTime() {
        return exam_dateTime;
    }

    public void setExam_dateTime(Date exam_dateTime) {
        this.exam_dateTime = exam_dateTime;
    }

    public boolean isDiagnosed() {
        return isDiagnosed;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHeartRates() {
        return heartRates;
    }

    public short getDiagnoseCode() {
        return mDiagnoseCode;
    }

    public void setDiagnoseCode(short mDiagnoseCode) {
        this.mDiagnoseCode = mDiagnoseCode;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getTimePassed() {
        return mTimePassed;
    }

    public int getTurnWave() {
        return turnWave;
    }

    public double getPrecision() {
        return mPrecision;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole sample array via Arrays.toString, so the output
        // length grows with mData. A null array prints as "null".
        return "FileCaseModel{" +
                "path='" + path + '\'' +
                ", version='" + version + '\'' +
                ", mData=" + Arrays.toString(mData) +
                ", mSampleTime=" + '\'' +
                '\''+", mLeadNum=" + mLeadNum +
                ", mDeviceType='" + mDeviceType + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mRecordId=" + mRecordId +
                ", mExamId='" + mExamId + '\'' +
                ", mSampleRate=" + mSampleRate +
                ", mChannels=" + mChannels +
                ", mIndex=" + mIndex +
                ", mCollecttionType=" + mCollecttionType +
                ", mSampleAccuracy=" + mSampleAccuracy +
                ", mAD=" + mAD +
                ", mBaseLine=" + mBaseLine +
                ", patient_name='" + patient_name + '\'' +
                ", sex=" + sex +
                ", mBloodType=" + mBloodType +
                ", mHeight=" + mHeight +
                ", mWeight=" + mWeight +
                ", mBrithday='" + mBrithday + '\'' +
                ", patient_id='" + patient_id + '\'' +
                ", exam_dateTime=" + exam_dateTime +
                ", mDiagnoseCode=" + mDiagnoseCode +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", isDiagnosed=" + isDiagnosed +
                ", heartRates='" + heartRates + '\'' +
                ", account='" + account + '\'' +
                ", ftpFilePath='" + ftpFilePath + '\'' +
                ", mRecordGuid='" + mRecordGuid + '\'' +
                ", mWsRecordGuid='" + mWsRecordGuid + '\'' +
                ", segmentGUID='" + segmentGUID + '\'' +
                ", eventType=" + eventType +
                ", mTimePassed='" + mTimePassed + '\'' +
                ", turnWave=" + turnWave +
                '}';
    }
}
