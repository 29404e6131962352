package com.cynenix.mirhythm.greendao;

import java.util.Date;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

/**
 * 本地数据
 *
 */

@Entity
public class MirhythmRecord {
    @Id(autoincrement = true)
    private Long id;

    @Property(nameInDb = "mPatientId")
    private String mPatientId;      //测量人ID （本机ID或消息指令中的ID）

    @Property(nameInDb = "mFileName")
    private String mFileName;      //心电图记录名称

    @Property(nameInDb = "mFileAbsolutePath")
    private String mFileAbsolutePath;    //心电图完整本地路径

    @Property(nameInDb = "mExamDateTime")
    private Date mExamDateTime;

    @Property(nameInDb = "mExamDate")
    private Date mExamDate;      //心电图测量日期，不含时间

    @Property(nameInDb = "mTimePassed")
    private String mTimePassed;

    @Property(nameInDb = "mRecordGuid")
    private String mRecordGuid;      //此次心电图测量的唯一识别

    @Property(nameInDb = "mWsRecordGuid")
    private String mWsRecordGuid;      // 消息指令中的心电图记录GUID

    @Property(nameInDb = "mExamId")
    private String mExamId;  //测量编号,预约编号之类的，可能没用（临床检验编码）

    @Property(nameInDb = "mPatientName")
    private String mPatientName;

    @Property(nameInDb = "mDiagnoseCode")
    private short mDiagnoseCode;

    @Property(nameInDb = "mPatientPhone")
    private String mPatientPhone;

    @Property(nameInDb = "mPatientSex")
    private Byte mPatientSex;

    @Property(nameInDb = "isDiagnosed")
    private Boolean isDiagnosed;  //是否被诊断 （消息状态中的ExamState）

    @Property(nameInDb = "mHeartRates")
    private String mHeartRates;

    @Property(nameInDb = "mAccountName")
    private String mAccountName;     //手机号码

    @Property(nameInDb = "isImported")
    private Boolean isImported;

    @Property(nameInDb = "isUploaded")
    private Boolean isUploaded;   //是否已经上传到服务器

    @Property(nameInDb = "isDownloaded")
    private Boolean isDownloaded;   //是否已经上下载到本地

    @Property(nameInDb = "isFromWeb")
    private Boolean isFromWeb;   //是否是网络推送的

    @Property(nameInDb = "mPrepayId")
    private String mPrepayId;  // 支付id

    @Property(nameInDb = "mDeviceId")
    private String mDeviceId;  // 设备id

    @Property(nameInDb = "mTurnWave")
    private int mTurnWave = 1;  //走纸速度,0 12.5,1 25,2 50(mm/sec)

    @Property(nameInDb = "isRecording")
    private boolean isRecording;  // 是否在录制

    @Property(nameInDb = "mDeviceType")
    private int mDeviceType;  // 设备类型

    @Property(nameInDb = "mPrecision")
    private double mPrecision;  // 设备数据精度

    @Property(nameInDb = "mIpAddress")
    private String mIpAddress;  // 服务器 IP 地址

    @Property(nameInDb = "mDeviceAddress")
    private String mDeviceAddress;  // 设备地址

    @Property(nameInDb = "mRecordDate")
    private String mRecordDate;  // 记录 日期

    @Property(nameInDb = "mRecordTime")
    private String mRecordTime;  // 记录 时间

    @Property(nameInDb = "isPayed")
    private boolean isPayed;  // 是否已付费

    @Property(nameInDb = "isApplyMaunalReport")
    private boolean isApplyMaunalReport;

    @Property(nameInDb = "mAutoPDFPath")
    private String mAutoPDFPath;

    @Property(nameInDb = "mMaunPDFPath")
    private String mMaunPDFPath;

    @Property(nameInDb = "mDatPath")
    private String mDatPath;

    @Property(nameInDb = "mRealDeviceId") //真实的设备Id
    private String mRealDeviceId;
    @Property(nameInDb = "mSampleType")
    private int mSampleType;
    @Property(nameInDb = "mXMLPath")
    private String mXMLPath;

    @Generated(hash = 1230286365)
    public MirhythmRecord() {
    }
    @Generated(hash = 1784417467)
    public MirhythmRecord(Long id, String mPatientId, String mFileName,
            String mFileAbsolutePath, Date mExamDateTime, Date mExamDate,
            String mTimePassed, String mRecordGuid, String mWsRecordGuid,
            String mExamId, String mPatientName, short mDiagnoseCode,
            String mPatientPhone, Byte mPatientSex, Boolean isDiagnosed,
            String mHeartRates, String mAccountName, Boolean isImported,
            Boolean isUploaded, Boolean isDownloaded, Boolean isFromWeb,
            String mPrepayId, String mDeviceId, int mTurnWave, boolean isRecording,
            int mDeviceType, double mPrecision, String mIpAddress,
            String mDeviceAddress, String mRecordDate, String mRecordTime,
            boolean isPayed, boolean isApplyMaunalReport, String mAutoPDFPath,
            String mMaunPDFPath, String mDatPath, String mRealDeviceId,
            int mSampleType, String mXMLPath) {
        this.id = id;
        this.mPatientId = mPatientId;
        this.mFileName = mFileName;
        this.mFileAbsolutePath = mFileAbsolutePath;
        this.mExamDateTime = mExamDateTime;
        this.mExamDate = mExamDate;
        this.mTimePassed = mTimePassed;
        this.mRecordGuid = mRecordGuid;
        this.mWsRecordGuid = mWsRecordGuid;
        this.mExamId = mExamId;
        this.mPatientName = mPatientName;
        this.mDiagnoseCode = mDiagnoseCode;
        this.mPatientPhone = mPatientPhone;
        this.mPatientSex = mPatientSex;
        this.isDiagnosed = isDiagnosed;
        this.mHeartRates = mHeartRates;
        this.mAccountName = mAccountName;
        this.isImported = isImported;
        this.isUploaded = isUploaded;
        this.isDownloaded = isDownloaded;
        this.isFromWeb = isFromWeb;
        this.mPrepayId = mPrepayId;
        this.mDeviceId = mDeviceId;
        this.mTurnWave = mTurnWave;
        this.isRecording = isRecording;
        this.mDeviceType = mDeviceType;
        this.mPrecision = mPrecision;
        this.mIpAddress = mIpAddress;
        this.mDeviceAddress = mDeviceAddress;
        this.mRecordDate = mRecordDate;
        this.mRecordTime = mRecordTime;
        this.isPayed = isPayed;
        this.isApplyMaunalReport = isApplyMaunalReport;
        this.mAutoPDFPath = mAutoPDFPath;
        this.mMaunPDFPath = mMaunPDFPath;
        this.mDatPath = mDatPath;
        this.mRealDeviceId = mRealDeviceId;
        this.mSampleType = mSampleType;
        this.mXMLPath = mXMLPath;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMPatientId() {
        return mPatientId;
    }

    public void setMPatientId(String mPatientId) {
        this.mPatientId = mPatientId;
    }

    public String getMFileName() {
        return mFileName;
    }

    public void setMFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getMFileAbsolutePath() {
        return mFileAbsolutePath;
    }

    public void setMFileAbsolutePath(String mFileAbsolutePath) {
        this.mFileAbsolutePath = mFileAbsolutePath;
    }

    public Date getMExamDateTime() {
        return mExamDateTime;
    }

    public void setMExamDateTime(Date mExamDateTime) {
        this.mExamDateTime = mExamDateTime;
    }

    public Date getMExamDate() {
        return mExamDate;
    }

    public void setMExamDate(Date mExamDate) {
        this.mExamDate = mExamDate;
    }

    public String getMTimePassed() {
        return mTimePassed;
    }

    public void setMTimePassed(String mTimePassed) {
        this.mTimePassed = mTimePassed;
    }

    public String getMRecordGuid() {
        return mRecordGuid;
    }

    public void setMRecordGuid(String mRecordGuid) {
        this.mRecordGuid = mRecordGuid;
    }

    public String getMWsRecordGuid() {
        return mWsRecordGuid;
    }
    public void setMWsRecordGuid(String mWsRecordGuid) {
        this.mWsRecordGuid = mWsRecordGuid;
    }

    public String getMExamId() {
        return mExamId;
    }

    public void setMExamId(String mExamId) {
        this.mExamId = mExamId;
    }

    public String getMPatientName() {
        return mPatientName;
    }

    public void setMPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public short getMDiagnoseCode() {
        return mDiagnoseCode;
    }

    public void setMDiagnoseCode(short mDiagnoseCode) {
        this.mDiagnoseCode = mDiagnoseCode;
    }

    public String getMPatientPhone() {
        return mPatientPhone;
    }

    public void setMPatientPhone(String mPatientPhone) {
        this.mPatientPhone = mPatientPhone;
    }

    public Byte getMPatientSex() {
        return mPatientSex;
    }

    public void setMPatientSex(Byte mPatientSex) {
        this.mPatientSex = mPatientSex;
    }

    public Boolean getIsDiagnosed() {
        return isDiagnosed;
    }

    public void setIsDiagnosed(Boolean isDiagnosed) {
        this.isDiagnosed = isDiagnosed;
    }

    public String getMHeartRates() {
        return mHeartRates;
    }

    public void setMHeartRates(String mHeartRates) {
        this.mHeartRates = mHeartRates;
    }

    public String getMAccountName() {
        return mAccountName;
    }

    public void setMAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public Boolean getIsImported() {
        return isImported;
    }

    public void setIsImported(Boolean isImported) {
        this.isImported = isImported;
    }

    public Boolean getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(Boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public Boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public Boolean getIsFromWeb() {
        return isFromWeb;
    }

    public void setIsFromWeb(Boolean isFromWeb) {
        this.isFromWeb = isFromWeb;
    }

    public String getMPrepayId() {
        return mPrepayId;
    }

    public void setMPrepayId(String mPrepayId) {
        this.mPrepayId = mPrepayId;
    }

    public String getMDeviceId() {
        return mDeviceId;
    }

    public void setMDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public int getMTurnWave() {
        return mTurnWave;
    }

    public void setMTurnWave(int mTurnWave) {
        this.mTurnWave = mTurnWave;
    }

    public boolean getIsRecording() {
        return isRecording;
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public int getMDeviceType() {
        return mDeviceType;
    }

    public void setMDeviceType(int mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public double getMPrecision() {
        return mPrecision;
    }

    public void setMPrecision(double mPrecision) {
        this.mPrecision = mPrecision;
    }

    public String getMIpAddress() {
        return mIpAddress;
    }

    public void setMIpAddress(String mIpAddress) {
        this.mIpAddress = mIpAddress;
    }

    public String getMDeviceAddress() {
        return mDeviceAddress;
    }

    public void setMDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

    public String getMRecordDate() {
        return mRecordDate;
    }

    public void setMRecordDate(String mRecordDate) {
        this.mRecordDate = mRecordDate;
    }

    public String getMRecordTime() {
        return mRecordTime;
    }

    public void setMRecordTime(String mRecordTime) {
        this.mRecordTime = mRecordTime;
    }

    public boolean getIsPayed() {
        return isPayed;
    }

    public void setIsPayed(boolean isPayed) {
        this.isPayed = isPayed;
    }

    public boolean getIsApplyMaunalReport() {
        return isApplyMaunalReport;
    }

    public void setIsApplyMaunalReport(boolean isApplyMaunalReport) {
        this.isApplyMaunalReport = isApplyMaunalReport;
    }

    public String getMAutoPDFPath() {
        return mAutoPDFPath;
    }

    public void setMAutoPDFPath(String mAutoPDFPath) {
        this.mAutoPDFPath = mAutoPDFPath;
    }

    public String getMMaunPDFPath() {
        return mMaunPDFPath;
    }

    public void setMMaunPDFPath(String mMaunPDFPath) {
        this.mMaunPDFPath = mMaunPDFPath;
    }

    public String getMDatPath() {
        return mDatPath;
    }

    public void setMDatPath(String mDatPath) {
        this.mDatPath = mDatPath;
    }

    public String getMRealDeviceId() {
        return mRealDeviceId;
    }

    public void setMRealDeviceId(String mRealDeviceId) {
        this.mRealDeviceId = mRealDeviceId;
    }

    public int getMSampleType() {
        return mSampleType;
    }

    public void setMSampleType(int mSampleType) {
        this.mSampleType = mSampleType;
    }

    public String getMXMLPath() {
        return mXMLPath;
    }

    public void setMXMLPath(String mXMLPath) {
        this.mXMLPath = mXMLPath;
    }
}
