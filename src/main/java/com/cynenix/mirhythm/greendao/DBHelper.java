/*
 * Wraps one greenDAO session as a process-wide singleton and runs all local reads and writes for
 * records, patients, accounts and abnormal-rhythm rows through it. getInstance must be called
 * first; it takes the session from the application object and caches one DAO per entity. Most
 * queries scope results to the logged-in account, read from PreferenceUtil at call time, so a
 * change of login changes what later queries return without rebuilding the helper. Record inserts
 * stamp the current server address, which loadAllRecords later filters on.
 */
package com.cynenix.mirhythm.greendao;

import android.content.Context;

import com.cynenix.mirhythm.MyApplication;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 本地数据库操作助手
 */

public class DBHelper {
    private static final String TAG = "DBHelper";
    /**
     * volatile so the double-checked test in getInstance reads the published reference.
     */
    private static volatile DBHelper mInstance = null;
    private static Context mAppContext;
    private DaoSession mDaoSession;
    private MirhythmRecordDao mMirhythmRecordDao;
    private AccountDao mAccountDao;
    private UserDao mUserDao;
    private AbNormalRhythmDao mAbNormalRhythmDao;

    private DBHelper() {

    }

    /**
     * The context is only used on the first call; later calls return the cached instance whatever
     * context they pass. The application object must be a MyApplication, since it is cast to
     * supply the DaoSession.
     */
    public static DBHelper getInstance(Context context) {
        if (null == mInstance) {
            synchronized (DBHelper.class) {
                if (null == mInstance) {
                    mInstance = new DBHelper();
                    if (mAppContext == null) {
                        // Keeps the application context rather than the caller's, so an Activity
                        // passed here is not held for the life of the process.
                        mAppContext = context.getApplicationContext();
                    }
                    mInstance.mDaoSession = ((MyApplication) mAppContext).getDaoSession(context);
                    mInstance.mMirhythmRecordDao = mInstance.mDaoSession.getMirhythmRecordDao();
                    mInstance.mAccountDao = mInstance.mDaoSession.getAccountDao();
                    mInstance.mUserDao = mInstance.mDaoSession.getUserDao();
                    mInstance.mAbNormalRhythmDao = mInstance.mDaoSession.getAbNormalRhythmDao();
                }
            }
        }
        return mInstance;
    }

    /**
     * 根据 IP地址 获取所有 记录
     */
    public List<MirhythmRecord> loadAllRecords() {
        QueryBuilder<MirhythmRecord> builder = mMirhythmRecordDao.queryBuilder();
        // The two conditions are ANDed: only rows of the logged-in account saved under the
        // currently configured server address match.
        builder = builder.where(MirhythmRecordDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()),
                MirhythmRecordDao.Properties.MIpAddress.eq(PreferenceUtil.getInstance().getWebAddress()));
        builder.orderDesc(MirhythmRecordDao.Properties.MExamDateTime);
        // Only the newest 200 rows by exam time are returned; older ones are left out of the list.
        builder.limit(200);
        // When logged in by code, the list narrows further to the one patient name tied to that
        // code; this where is ANDed with the earlier conditions even though it is added after the
        // ordering and limit.
        if (PreferenceUtil.getInstance().getLoginType().equals(ConstValue.LOGIN_TYPE_CODE)) {
            builder.where(MirhythmRecordDao.Properties.MPatientName.eq(PreferenceUtil.getInstance().getLoginCodeName()));
        }
        return builder.list();
    }

    /**
     * 获取当前账号的所有病人
     */
    public List<User> loadAllUsers() {
        QueryBuilder<User> builder = mUserDao.queryBuilder();
        builder = builder.where(UserDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.orderDesc(UserDao.Properties.Id);
        // Same code-login narrowing as loadAllRecords, here with no row limit and newest id first.
        if (PreferenceUtil.getInstance().getLoginType().equals(ConstValue.LOGIN_TYPE_CODE)) {
            builder.where(UserDao.Properties.MPatientName.eq(PreferenceUtil.getInstance().getLoginCodeName()));
        }
        return builder.list();
    }

    public void clearAllUsers() {
        // Removes users of every account, not only the logged-in one.
        mUserDao.deleteAll();
    }


    public void insert(MirhythmRecord record) {
        // Stamps the current server address so the row later matches the address filter in
        // loadAllRecords; a record inserted while another address is set will not show there.
        record.setMIpAddress(PreferenceUtil.getInstance().getWebAddress());
        mMirhythmRecordDao.insert(record);
    }

    public void insert(AbNormalRhythm abNormalRhythm) {
        mAbNormalRhythmDao.insert(abNormalRhythm);
    }

    public void insert(User user) {
        // insertOrReplace overwrites an existing row with the same key instead of failing.
        mUserDao.insertOrReplace(user);
    }

    public void update(MirhythmRecord record) {
        mMirhythmRecordDao.update(record);
    }

    public void update(Account account) {
        mAccountDao.update(account);
    }

    public void update(User user) {
        mUserDao.update(user);
    }

    public MirhythmRecord queryRecord(Long id) {
        QueryBuilder<MirhythmRecord> builder = mMirhythmRecordDao.queryBuilder();
        // Scoped to the logged-in account, so an id that belongs to another account yields null.
        builder = builder.where(MirhythmRecordDao.Properties.Id.eq(id), MirhythmRecordDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.orderDesc(MirhythmRecordDao.Properties.MExamDateTime);
        builder.limit(1);
        List<MirhythmRecord> results = builder.list();
        if (results == null || results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

    public MirhythmRecord queryRecord(String wsguid, String patientName) {
        QueryBuilder<MirhythmRecord> builder = mMirhythmRecordDao.queryBuilder();
        // The guid, patient name and account must all match; the first match is returned, or null
        // when there is none.
        builder = builder.where(MirhythmRecordDao.Properties.MWsRecordGuid.eq(wsguid), MirhythmRecordDao.Properties.MPatientName.eq(patientName), MirhythmRecordDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.limit(1);
        List<MirhythmRecord> results = builder.list();
        if (results == null || results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

    public User queryUser(String patientName) {
        QueryBuilder<User> builder = mUserDao.queryBuilder();
        // Patient names are looked up per account; the same name stored under another account is
        // not found.
        builder = builder.where(UserDao.Properties.MPatientName.eq(patientName), UserDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.limit(1);
        List<User> results = builder.list();
        if (results == null || results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

    public User queryUser(long id) {
        QueryBuilder<User> builder = mUserDao.queryBuilder();
        builder = builder.where(UserDao.Properties.Id.eq(id), UserDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.limit(1);
        List<User> results = builder.list();
        if (results == null || results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

    public void deleteRecord(MirhythmRecord record) {
        mMirhythmRecordDao.delete(record);
    }

    public void deleteUser(User user) {
        mUserDao.delete(user);
    }

    public void deleteAbNormals(User user, String path) {
        List<AbNormalRhythm> abnorms = user.getUserToAbNormals();
        // Each related abnormal row is deleted one at a time through its own DAO.
        for (AbNormalRhythm abnorm : abnorms) {
            mAbNormalRhythmDao.delete(abnorm);
        }
    }

    public MirhythmRecord queryRecordByRecordGuid(String guid) {
        QueryBuilder<MirhythmRecord> builder = mMirhythmRecordDao.queryBuilder();
        // Same account scoping as the other lookups; null when no record of this account has the
        // guid.
        builder = builder.where(MirhythmRecordDao.Properties.MRecordGuid.eq(guid), MirhythmRecordDao.Properties.MAccountName.eq(PreferenceUtil.getInstance().getLoginName()));
        builder.limit(1);
        List<MirhythmRecord> results = builder.list();
        if (results == null || results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

}
