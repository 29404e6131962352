/*
 * Holds a patient profile row together with greenDAO plumbing that lets the object act as an
 * active entity. Once __setDaoSession is called, the session supplies UserDao for delete, update
 * and refresh, and the AbNormalRhythm DAO for lazily loading this user's abnormal rhythm records
 * by id. Before that call, or after it is called with null, each of these operations throws
 * DaoException. The profile fields are boxed so each can be null, and the session and DAO
 * references are transient, so a deserialized copy starts detached.
 */
package com.cynenix.mirhythm.greendao;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

public class User implements Serializable {

    /**
     * Fixed so the serialization identity does not change when the class's members change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key, also passed as the foreign key to the abnormal rhythm query.
     */
    private Long id;

    private String mPatientPhone;

    private String mPatientName;

    private String mPatientBirthday;

    private Integer mPatientHeight;

    private Integer mPatientWeight;

    private Byte mPatientSex;

    private Byte mPatientBloodType;

    private String mAccountName;

    private String mPatientId;

    private Boolean isSynchronoused;

    private Boolean isExistInWeb;

    private String recordGUID;

    private String mSerialNum;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    /**
     * Cached result of the relation query; null means not loaded yet or reset, which makes the
     * next getUserToAbNormals call query again. Unlike the session fields it is not transient.
     */
    private List<AbNormalRhythm> UserToAbNormals;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * Leaves mSerialNum null; use the longer constructor to set it.
     */
    public User(Long id, String mPatientPhone, String mPatientName, String mPatientBirthday, Integer mPatientHeight, Integer mPatientWeight, Byte mPatientSex, Byte mPatientBloodType, String mAccountName, String mPatientId, Boolean isSynchronoused, Boolean isExistInWeb, String recordGUID) {
        this.id = id;
        this.mPatientPhone = mPatientPhone;
        this.mPatientName = mPatientName;
        this.mPatientBirthday = mPatientBirthday;
        this.mPatientHeight = mPatientHeight;
        this.mPatientWeight = mPatientWeight;
        this.mPatientSex = mPatientSex;
        this.mPatientBloodType = mPatientBloodType;
        this.mAccountName = mAccountName;
        this.mPatientId = mPatientId;
        this.isSynchronoused = isSynchronoused;
        this.isExistInWeb = isExistInWeb;
        this.recordGUID = recordGUID;
    }

    public User(Long id, String mPatientPhone, String mPatientName, String mPatientBirthday, Integer mPatientHeight, Integer mPatientWeight, Byte mPatientSex, Byte mPatientBloodType, String mAccountName, String mPatientId, Boolean isSynchronoused, Boolean isExistInWeb, String recordGUID, String mSerialNum) {
        this.id = id;
        this.mPatientPhone = mPatientPhone;
        this.mPatientName = mPatientName;
        this.mPatientBirthday = mPatientBirthday;
        this.mPatientHeight = mPatientHeight;
        this.mPatientWeight = mPatientWeight;
        this.mPatientSex = mPatientSex;
        this.mPatientBloodType = mPatientBloodType;
        this.mAccountName = mAccountName;
        this.mPatientId = mPatientId;
        this.isSynchronoused = isSynchronoused;
        this.isExistInWeb = isExistInWeb;
        this.recordGUID = recordGUID;
        this.mSerialNum = mSerialNum;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO is derived from the session, so passing null detaches both and makes delete,
        // update and refresh throw.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AbNormalRhythm> getUserToAbNormals() {
        // Double-checked loading: the query runs without the lock, so two threads may both query,
        // but only the first result is stored and both callers return that stored list.
        if (UserToAbNormals == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<AbNormalRhythm> UserToAbNormalsNew = daoSession.getAbNormalRhythmDao()._queryUser_UserToAbNormals(id);
            // Locking on this matches the synchronized reset, so a load and a reset cannot
            // interleave their writes to the cached list.
            synchronized (this) {
                if (UserToAbNormals == null) {
                    UserToAbNormals = UserToAbNormalsNew;
                }
            }
        }
        return UserToAbNormals;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUserToAbNormals() {
        // Only drops the cache; the next get call queries again, and any list handed out earlier
        // stays as it was.
        UserToAbNormals = null;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Requires an attached entity; the DAO removes the row matching this object's id.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes this object's current field values to the row with its id.
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads the fields from the database over the in-memory values.
        myDao.refresh(this);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsSynchronoused() {
        return isSynchronoused;
    }

    public void setIsSynchronoused(Boolean isSynchronoused) {
        this.isSynchronoused = isSynchronoused;
    }

    public Boolean getIsExistInWeb() {
        return isExistInWeb;
    }

    public void setIsExistInWeb(Boolean isExistInWeb) {
        this.isExistInWeb = isExistInWeb;
    }

    public String getMPatientPhone() {
        return mPatientPhone;
    }

    public void setMPatientPhone(String mPatientPhone) {
        this.mPatientPhone = mPatientPhone;
    }

    public String getMPatientName() {
        return mPatientName;
    }

    public void setMPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public String getMPatientBirthday() {
        return mPatientBirthday;
    }

    public void setMPatientBirthday(String mPatientBirthday) {
        this.mPatientBirthday = mPatientBirthday;
    }

    public Integer getMPatientHeight() {
        return mPatientHeight;
    }

    public void setMPatientHeight(Integer mPatientHeight) {
        this.mPatientHeight = mPatientHeight;
    }

    public Integer getMPatientWeight() {
        return mPatientWeight;
    }

    public void setMPatientWeight(Integer mPatientWeight) {
        this.mPatientWeight = mPatientWeight;
    }

    public Byte getMPatientSex() {
        return mPatientSex;
    }

    public void setMPatientSex(Byte mPatientSex) {
        this.mPatientSex = mPatientSex;
    }

    public Byte getMPatientBloodType() {
        return mPatientBloodType;
    }

    public void setMPatientBloodType(Byte mPatientBloodType) {
        this.mPatientBloodType = mPatientBloodType;
    }

    public String getMAccountName() {
        return mAccountName;
    }

    public void setMAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public String getMPatientId() {
        return mPatientId;
    }

    public void setMPatientId(String mPatientId) {
        this.mPatientId = mPatientId;
    }

    public String getRecordGUID() {
        return recordGUID;
    }

    public void setRecordGUID(String recordGUID) {
        this.recordGUID = recordGUID;
    }

    public String getMSerialNum() {
        return mSerialNum;
    }

    public void setMSerialNum(String mSerialNum) {
        this.mSerialNum = mSerialNum;
    }

    @Override
    public String toString() {
        // Reads the relation field directly rather than through getUserToAbNormals, so it prints
        // null instead of running a query when the list is not loaded; the session and DAO objects
        // are printed too.
        return "User{" + "id=" + id + ", mPatientPhone='" + mPatientPhone + '\'' + ", mPatientName='" + mPatientName + '\'' + ", mPatientBirthday='" + mPatientBirthday + '\'' + ", mPatientHeight=" + mPatientHeight + ", mPatientWeight=" + mPatientWeight + ", mPatientSex=" + mPatientSex + ", mPatientBloodType=" + mPatientBloodType + ", mAccountName='" + mAccountName + '\'' + ", mPatientId='" + mPatientId + '\'' + ", isSynchronoused=" + isSynchronoused + ", isExistInWeb=" + isExistInWeb + ", recordGUID='" + recordGUID + '\'' + ", mSerialNum='" + mSerialNum + '\'' + ", daoSession=" + daoSession + ", myDao=" + myDao + ", UserToAbNormals=" + UserToAbNormals + '}';
    }
}
