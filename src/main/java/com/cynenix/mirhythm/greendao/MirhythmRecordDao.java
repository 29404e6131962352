/*
 * Maps MirhythmRecord objects to rows of the SQLite table MIRHYTHM_RECORD through greenDAO's
 * AbstractDao, keyed by a Long row id. Properties gives each field an ordinal and a column name,
 * createTable and dropTable manage the schema, bindValues writes an entity's fields into an insert
 * or update statement, and the two readEntity methods build or refill an entity from a cursor row.
 * All of these rely on one column order, ordinals 0 to 38: a statement parameter is the ordinal
 * plus one, and a cursor column is offset plus the ordinal. After an insert, updateKeyAfterInsert
 * copies the new row id into the entity, and getKey and hasKey then report it.
 */
package com.cynenix.mirhythm.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "MIRHYTHM_RECORD".
*/
public class MirhythmRecordDao extends AbstractDao<MirhythmRecord, Long> {

    /**
     * Unquoted table name. The SQL in createTable and dropTable repeats it in quotes, so a rename
     * has to change all three places.
     */
    public static final String TABLENAME = "MIRHYTHM_RECORD";

    /**
     * Properties of entity MirhythmRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name. Only Id
         * is flagged as the key. Each ordinal must match the column's position in createTable and
         * the index used by the cursor reads below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MPatientId = new Property(1, String.class, "mPatientId", false, "M_PATIENT_ID");
        public final static Property MFileName = new Property(2, String.class, "mFileName", false, "M_FILE_NAME");
        public final static Property MFileAbsolutePath = new Property(3, String.class, "mFileAbsolutePath", false, "M_FILE_ABSOLUTE_PATH");
        /**
         * Both Date properties are stored as INTEGER milliseconds since the epoch. They are
         * written with getTime() and read back with new Date(long).
         */
        public final static Property MExamDateTime = new Property(4, Date.class, "mExamDateTime", false, "M_EXAM_DATE_TIME");
        public final static Property MExamDate = new Property(5, Date.class, "mExamDate", false, "M_EXAM_DATE");
        public final static Property MTimePassed = new Property(6, String.class, "mTimePassed", false, "M_TIME_PASSED");
        public final static Property MRecordGuid = new Property(7, String.class, "mRecordGuid", false, "M_RECORD_GUID");
        public final static Property MWsRecordGuid = new Property(8, String.class, "mWsRecordGuid", false, "M_WS_RECORD_GUID");
        public final static Property MExamId = new Property(9, String.class, "mExamId", false, "M_EXAM_ID");
        public final static Property MPatientName = new Property(10, String.class, "mPatientName", false, "M_PATIENT_NAME");
        /**
         * A primitive short with no null state. Its NOT NULL INTEGER column is written by widening
         * to long and read back with getShort.
         */
        public final static Property MDiagnoseCode = new Property(11, short.class, "mDiagnoseCode", false, "M_DIAGNOSE_CODE");
        public final static Property MPatientPhone = new Property(12, String.class, "mPatientPhone", false, "M_PATIENT_PHONE");
        /**
         * Nullable Byte, unlike the primitive fields. A null is left unbound so the column stays
         * NULL, and readEntity turns NULL back into null.
         */
        public final static Property MPatientSex = new Property(13, Byte.class, "mPatientSex", false, "M_PATIENT_SEX");
        /**
         * Boxed Boolean flags such as this one have three states, true, false and null, which map
         * to 1, 0 or NULL. The primitive boolean flags further down are always written as 1 or 0.
         */
        public final static Property IsDiagnosed = new Property(14, Boolean.class, "isDiagnosed", false, "IS_DIAGNOSED");
        public final static Property MHeartRates = new Property(15, String.class, "mHeartRates", false, "M_HEART_RATES");
        public final static Property MAccountName = new Property(16, String.class, "mAccountName", false, "M_ACCOUNT_NAME");
        public final static Property IsImported = new Property(17, Boolean.class, "isImported", false, "IS_IMPORTED");
        public final static Property IsUploaded = new Property(18, Boolean.class, "isUploaded", false, "IS_UPLOADED");
        public final static Property IsDownloaded = new Property(19, Boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
        public final static Property IsFromWeb = new Property(20, Boolean.class, "isFromWeb", false, "IS_FROM_WEB");
        public final static Property MPrepayId = new Property(21, String.class, "mPrepayId", false, "M_PREPAY_ID");
        public final static Property MDeviceId = new Property(22, String.class, "mDeviceId", false, "M_DEVICE_ID");
        public final static Property MTurnWave = new Property(23, int.class, "mTurnWave", false, "M_TURN_WAVE");
        /**
         * Primitive boolean with a NOT NULL column, so it never reads back as null; any non-zero
         * stored value reads as true.
         */
        public final static Property IsRecording = new Property(24, boolean.class, "isRecording", false, "IS_RECORDING");
        public final static Property MDeviceType = new Property(25, int.class, "mDeviceType", false, "M_DEVICE_TYPE");
        /**
         * The only REAL column in the table, bound with bindDouble and read with getDouble.
         */
        public final static Property MPrecision = new Property(26, double.class, "mPrecision", false, "M_PRECISION");
        public final static Property MIpAddress = new Property(27, String.class, "mIpAddress", false, "M_IP_ADDRESS");
        public final static Property MDeviceAddress = new Property(28, String.class, "mDeviceAddress", false, "M_DEVICE_ADDRESS");
        public final static Property MRecordDate = new Property(29, String.class, "mRecordDate", false, "M_RECORD_DATE");
        public final static Property MRecordTime = new Property(30, String.class, "mRecordTime", false, "M_RECORD_TIME");
        public final static Property IsPayed = new Property(31, boolean.class, "isPayed", false, "IS_PAYED");
        public final static Property IsApplyMaunalReport = new Property(32, boolean.class, "isApplyMaunalReport", false, "IS_APPLY_MAUNAL_REPORT");
        public final static Property MAutoPDFPath = new Property(33, String.class, "mAutoPDFPath", false, "M_AUTO_PDFPATH");
        public final static Property MMaunPDFPath = new Property(34, String.class, "mMaunPDFPath", false, "M_MAUN_PDFPATH");
        public final static Property MDatPath = new Property(35, String.class, "mDatPath", false, "M_DAT_PATH");
        public final static Property MRealDeviceId = new Property(36, String.class, "mRealDeviceId", false, "M_REAL_DEVICE_ID");
        public final static Property MSampleType = new Property(37, int.class, "mSampleType", false, "M_SAMPLE_TYPE");
        /**
         * Last property, ordinal 38. A new property would take ordinal 39, position 39 in
         * createTable, statement parameter 40 and cursor column offset plus 39.
         */
        public final static Property MXMLPath = new Property(38, String.class, "mXMLPath", false, "M_XMLPATH");
    }


    /**
     * Builds the DAO from a greenDAO config alone, without a session.
     */
    public MirhythmRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that also hands the owning DaoSession to AbstractDao.
     */
    public MirhythmRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table instead of
        // failing. With false, a second call fails with an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here follows the ordinal order of Properties. The NOT NULL columns are
        // exactly the ones that bindValues binds without a null check. AUTOINCREMENT on _id keeps
        // SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"MIRHYTHM_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_PATIENT_ID\" TEXT NOT NULL ," + // 1: mPatientId
                "\"M_FILE_NAME\" TEXT," + // 2: mFileName
                "\"M_FILE_ABSOLUTE_PATH\" TEXT," + // 3: mFileAbsolutePath
                "\"M_EXAM_DATE_TIME\" INTEGER NOT NULL ," + // 4: mExamDateTime
                "\"M_EXAM_DATE\" INTEGER NOT NULL ," + // 5: mExamDate
                "\"M_TIME_PASSED\" TEXT," + // 6: mTimePassed
                "\"M_RECORD_GUID\" TEXT," + // 7: mRecordGuid
                "\"M_WS_RECORD_GUID\" TEXT," + // 8: mWsRecordGuid
                "\"M_EXAM_ID\" TEXT," + // 9: mExamId
                "\"M_PATIENT_NAME\" TEXT NOT NULL ," + // 10: mPatientName
                "\"M_DIAGNOSE_CODE\" INTEGER NOT NULL ," + // 11: mDiagnoseCode
                "\"M_PATIENT_PHONE\" TEXT," + // 12: mPatientPhone
                "\"M_PATIENT_SEX\" INTEGER," + // 13: mPatientSex
                "\"IS_DIAGNOSED\" INTEGER," + // 14: isDiagnosed
                "\"M_HEART_RATES\" TEXT," + // 15: mHeartRates
                "\"M_ACCOUNT_NAME\" TEXT NOT NULL ," + // 16: mAccountName
                "\"IS_IMPORTED\" INTEGER," + // 17: isImported
                "\"IS_UPLOADED\" INTEGER," + // 18: isUploaded
                "\"IS_DOWNLOADED\" INTEGER," + // 19: isDownloaded
                "\"IS_FROM_WEB\" INTEGER," + // 20: isFromWeb
                "\"M_PREPAY_ID\" TEXT," + // 21: mPrepayId
                "\"M_DEVICE_ID\" TEXT," + // 22: mDeviceId
                "\"M_TURN_WAVE\" INTEGER NOT NULL ," + // 23: mTurnWave
                "\"IS_RECORDING\" INTEGER NOT NULL ," + // 24: isRecording
                "\"M_DEVICE_TYPE\" INTEGER NOT NULL ," + // 25: mDeviceType
                "\"M_PRECISION\" REAL NOT NULL ," + // 26: mPrecision
                "\"M_IP_ADDRESS\" TEXT," + // 27: mIpAddress
                "\"M_DEVICE_ADDRESS\" TEXT," + // 28: mDeviceAddress
                "\"M_RECORD_DATE\" TEXT," + // 29: mRecordDate
                "\"M_RECORD_TIME\" TEXT," + // 30: mRecordTime
                "\"IS_PAYED\" INTEGER NOT NULL ," + // 31: isPayed
                "\"IS_APPLY_MAUNAL_REPORT\" INTEGER NOT NULL ," + // 32: isApplyMaunalReport
                "\"M_AUTO_PDFPATH\" TEXT," + // 33: mAutoPDFPath
                "\"M_MAUN_PDFPATH\" TEXT," + // 34: mMaunPDFPath
                "\"M_DAT_PATH\" TEXT," + // 35: mDatPath
                "\"M_REAL_DEVICE_ID\" TEXT," + // 36: mRealDeviceId
                "\"M_SAMPLE_TYPE\" INTEGER NOT NULL ," + // 37: mSampleType
                "\"M_XMLPATH\" TEXT);"); // 38: mXMLPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS so that dropping a missing table does nothing. Without it, a
        // missing table is an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MIRHYTHM_RECORD\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement through greenDAO's DatabaseStatement wrapper. The
     * parameter index is the property ordinal plus one, so mPatientId (ordinal 1) goes to index 2.
     * The SQLiteStatement overload below does the same binding and has to be changed together with
     * this one.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MirhythmRecord entity) {
        // Clears values left from the previous entity. A nullable field that is null is simply not
        // bound, and SQLite treats an unbound parameter as NULL; without this clear, the previous
        // entity's value would be written instead.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, which lets the AUTOINCREMENT key choose a new row id
        // on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound with no null check because the column is NOT NULL. The entity must carry a patient
        // id, and likewise a patient name and an account name at indices 11 and 17.
        stmt.bindString(2, entity.getMPatientId());
 
        String mFileName = entity.getMFileName();
        if (mFileName != null) {
            stmt.bindString(3, mFileName);
        }
 
        String mFileAbsolutePath = entity.getMFileAbsolutePath();
        if (mFileAbsolutePath != null) {
            stmt.bindString(4, mFileAbsolutePath);
        }
        // Precondition: both exam dates are non-null, because getTime() is called on them
        // directly. A date of 1 January 1970 00:00 UTC is stored as 0.
        stmt.bindLong(5, entity.getMExamDateTime().getTime());
        stmt.bindLong(6, entity.getMExamDate().getTime());
 
        String mTimePassed = entity.getMTimePassed();
        if (mTimePassed != null) {
            stmt.bindString(7, mTimePassed);
        }
 
        String mRecordGuid = entity.getMRecordGuid();
        if (mRecordGuid != null) {
            stmt.bindString(8, mRecordGuid);
        }
 
        String mWsRecordGuid = entity.getMWsRecordGuid();
        if (mWsRecordGuid != null) {
            stmt.bindString(9, mWsRecordGuid);
        }
 
        String mExamId = entity.getMExamId();
        if (mExamId != null) {
            stmt.bindString(10, mExamId);
        }
        stmt.bindString(11, entity.getMPatientName());
        // The short is widened to long, so diagnose code 3 is stored as 3.
        stmt.bindLong(12, entity.getMDiagnoseCode());
 
        String mPatientPhone = entity.getMPatientPhone();
        if (mPatientPhone != null) {
            stmt.bindString(13, mPatientPhone);
        }
 
        // The Byte unboxes and widens to long, so a value of -1 is stored as -1.
        Byte mPatientSex = entity.getMPatientSex();
        if (mPatientSex != null) {
            stmt.bindLong(14, mPatientSex);
        }
 
        Boolean isDiagnosed = entity.getIsDiagnosed();
        if (isDiagnosed != null) {
            // Boolean true becomes 1 and false becomes 0; readEntity reverses this with != 0.
            stmt.bindLong(15, isDiagnosed ? 1L: 0L);
        }
 
        String mHeartRates = entity.getMHeartRates();
        if (mHeartRates != null) {
            stmt.bindString(16, mHeartRates);
        }
        stmt.bindString(17, entity.getMAccountName());
 
        Boolean isImported = entity.getIsImported();
        if (isImported != null) {
            stmt.bindLong(18, isImported ? 1L: 0L);
        }
 
        Boolean isUploaded = entity.getIsUploaded();
        if (isUploaded != null) {
            stmt.bindLong(19, isUploaded ? 1L: 0L);
        }
 
        Boolean isDownloaded = entity.getIsDownloaded();
        if (isDownloaded != null) {
            stmt.bindLong(20, isDownloaded ? 1L: 0L);
        }
 
        Boolean isFromWeb = entity.getIsFromWeb();
        if (isFromWeb != null) {
            stmt.bindLong(21, isFromWeb ? 1L: 0L);
        }
 
        String mPrepayId = entity.getMPrepayId();
        if (mPrepayId != null) {
            stmt.bindString(22, mPrepayId);
        }
 
        String mDeviceId = entity.getMDeviceId();
        if (mDeviceId != null) {
            stmt.bindString(23, mDeviceId);
        }
        stmt.bindLong(24, entity.getMTurnWave());
        // From here on, primitive flags and numbers have no null case and are always bound.
        stmt.bindLong(25, entity.getIsRecording() ? 1L: 0L);
        stmt.bindLong(26, entity.getMDeviceType());
        stmt.bindDouble(27, entity.getMPrecision());
 
        String mIpAddress = entity.getMIpAddress();
        if (mIpAddress != null) {
            stmt.bindString(28, mIpAddress);
        }
 
        String mDeviceAddress = entity.getMDeviceAddress();
        if (mDeviceAddress != null) {
            stmt.bindString(29, mDeviceAddress);
        }
 
        String mRecordDate = entity.getMRecordDate();
        if (mRecordDate != null) {
            stmt.bindString(30, mRecordDate);
        }
 
        String mRecordTime = entity.getMRecordTime();
        if (mRecordTime != null) {
            stmt.bindString(31, mRecordTime);
        }
        // Both of these flags are primitive and always bound as 1 or 0, matching their NOT NULL
        // columns.
        stmt.bindLong(32, entity.getIsPayed() ? 1L: 0L);
        stmt.bindLong(33, entity.getIsApplyMaunalReport() ? 1L: 0L);
 
        String mAutoPDFPath = entity.getMAutoPDFPath();
        if (mAutoPDFPath != null) {
            stmt.bindString(34, mAutoPDFPath);
        }
 
        String mMaunPDFPath = entity.getMMaunPDFPath();
        if (mMaunPDFPath != null) {
            stmt.bindString(35, mMaunPDFPath);
        }
 
        String mDatPath = entity.getMDatPath();
        if (mDatPath != null) {
            stmt.bindString(36, mDatPath);
        }
 
        String mRealDeviceId = entity.getMRealDeviceId();
        if (mRealDeviceId != null) {
            stmt.bindString(37, mRealDeviceId);
        }
        // mSampleType has ordinal 37 and takes parameter 38. mXMLPath, the last column, takes
        // parameter 39.
        stmt.bindLong(38, entity.getMSampleType());
 
        String mXMLPath = entity.getMXMLPath();
        if (mXMLPath != null) {
            stmt.bindString(39, mXMLPath);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for callers that give greenDAO a raw Android
     * SQLiteStatement. Indices and null handling are identical, so an edit to one overload must be
     * repeated in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MirhythmRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMPatientId());
 
        String mFileName = entity.getMFileName();
        if (mFileName != null) {
            stmt.bindString(3, mFileName);
        }
 
        String mFileAbsolutePath = entity.getMFileAbsolutePath();
        if (mFileAbsolutePath != null) {
            stmt.bindString(4, mFileAbsolutePath);
        }
        stmt.bindLong(5, entity.getMExamDateTime().getTime());
        stmt.bindLong(6, entity.getMExamDate().getTime());
 
        String mTimePassed = entity.getMTimePassed();
        if (mTimePassed != null) {
            stmt.bindString(7, mTimePassed);
        }
 
        String mRecordGuid = entity.getMRecordGuid();
        if (mRecordGuid != null) {
            stmt.bindString(8, mRecordGuid);
        }
 
        String mWsRecordGuid = entity.getMWsRecordGuid();
        if (mWsRecordGuid != null) {
            stmt.bindString(9, mWsRecordGuid);
        }
 
        String mExamId = entity.getMExamId();
        if (mExamId != null) {
            stmt.bindString(10, mExamId);
        }
        stmt.bindString(11, entity.getMPatientName());
        stmt.bindLong(12, entity.getMDiagnoseCode());
 
        String mPatientPhone = entity.getMPatientPhone();
        if (mPatientPhone != null) {
            stmt.bindString(13, mPatientPhone);
        }
 
        Byte mPatientSex = entity.getMPatientSex();
        if (mPatientSex != null) {
            stmt.bindLong(14, mPatientSex);
        }
 
        Boolean isDiagnosed = entity.getIsDiagnosed();
        if (isDiagnosed != null) {
            stmt.bindLong(15, isDiagnosed ? 1L: 0L);
        }
 
        String mHeartRates = entity.getMHeartRates();
        if (mHeartRates != null) {
            stmt.bindString(16, mHeartRates);
        }
        stmt.bindString(17, entity.getMAccountName());
 
        Boolean isImported = entity.getIsImported();
        if (isImported != null) {
            stmt.bindLong(18, isImported ? 1L: 0L);
        }
 
        Boolean isUploaded = entity.getIsUploaded();
        if (isUploaded != null) {
            stmt.bindLong(19, isUploaded ? 1L: 0L);
        }
 
        Boolean isDownloaded = entity.getIsDownloaded();
        if (isDownloaded != null) {
            stmt.bindLong(20, isDownloaded ? 1L: 0L);
        }
 
        Boolean isFromWeb = entity.getIsFromWeb();
        if (isFromWeb != null) {
            stmt.bindLong(21, isFromWeb ? 1L: 0L);
        }
 
        String mPrepayId = entity.getMPrepayId();
        if (mPrepayId != null) {
            stmt.bindString(22, mPrepayId);
        }
 
        String mDeviceId = entity.getMDeviceId();
        if (mDeviceId != null) {
            stmt.bindString(23, mDeviceId);
        }
        stmt.bindLong(24, entity.getMTurnWave());
        stmt.bindLong(25, entity.getIsRecording() ? 1L: 0L);
        stmt.bindLong(26, entity.getMDeviceType());
        stmt.bindDouble(27, entity.getMPrecision());
 
        String mIpAddress = entity.getMIpAddress();
        if (mIpAddress != null) {
            stmt.bindString(28, mIpAddress);
        }
 
        String mDeviceAddress = entity.getMDeviceAddress();
        if (mDeviceAddress != null) {
            stmt.bindString(29, mDeviceAddress);
        }
 
        String mRecordDate = entity.getMRecordDate();
        if (mRecordDate != null) {
            stmt.bindString(30, mRecordDate);
        }
 
        String mRecordTime = entity.getMRecordTime();
        if (mRecordTime != null) {
            stmt.bindString(31, mRecordTime);
        }
        stmt.bindLong(32, entity.getIsPayed() ? 1L: 0L);
        stmt.bindLong(33, entity.getIsApplyMaunalReport() ? 1L: 0L);
 
        String mAutoPDFPath = entity.getMAutoPDFPath();
        if (mAutoPDFPath != null) {
            stmt.bindString(34, mAutoPDFPath);
        }
 
        String mMaunPDFPath = entity.getMMaunPDFPath();
        if (mMaunPDFPath != null) {
            stmt.bindString(35, mMaunPDFPath);
        }
 
        String mDatPath = entity.getMDatPath();
        if (mDatPath != null) {
            stmt.bindString(36, mDatPath);
        }
 
        String mRealDeviceId = entity.getMRealDeviceId();
        if (mRealDeviceId != null) {
            stmt.bindString(37, mRealDeviceId);
        }
        stmt.bindLong(38, entity.getMSampleType());
 
        String mXMLPath = entity.getMXMLPath();
        if (mXMLPath != null) {
            stmt.bindString(39, mXMLPath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the row's offset. A NULL there yields a null key rather
        // than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from the cursor row whose first column for this table sits at offset, so
     * this table's columns can follow other columns in a joined row. Each argument reads offset
     * plus its ordinal, in constructor parameter order.
     */
    @Override
    public MirhythmRecord readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull first, so NULL becomes null rather than 0 or false.
        // The NOT NULL columns at ordinals 1, 4, 5, 10, 11, 16, 23 to 26, 31, 32 and 37 are read
        // directly. Flags are read as getShort != 0, so a stored 2 still means true. mPatientSex
        // is read as a short and cast to byte, so 5 comes back as 5.
        MirhythmRecord entity = new MirhythmRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mPatientId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mFileName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mFileAbsolutePath
            new java.util.Date(cursor.getLong(offset + 4)), // mExamDateTime
            new java.util.Date(cursor.getLong(offset + 5)), // mExamDate
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mTimePassed
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mRecordGuid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // mWsRecordGuid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // mExamId
            cursor.getString(offset + 10), // mPatientName
            (short) cursor.getShort(offset + 11), // mDiagnoseCode
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // mPatientPhone
            cursor.isNull(offset + 13) ? null : (byte) cursor.getShort(offset + 13), // mPatientSex
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isDiagnosed
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // mHeartRates
            cursor.getString(offset + 16), // mAccountName
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // isImported
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // isUploaded
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // isDownloaded
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // isFromWeb
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // mPrepayId
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // mDeviceId
            cursor.getInt(offset + 23), // mTurnWave
            cursor.getShort(offset + 24) != 0, // isRecording
            cursor.getInt(offset + 25), // mDeviceType
            cursor.getDouble(offset + 26), // mPrecision
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // mIpAddress
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // mDeviceAddress
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // mRecordDate
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // mRecordTime
            cursor.getShort(offset + 31) != 0, // isPayed
            cursor.getShort(offset + 32) != 0, // isApplyMaunalReport
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // mAutoPDFPath
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // mMaunPDFPath
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // mDatPath
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // mRealDeviceId
            cursor.getInt(offset + 37), // mSampleType
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38) // mXMLPath
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row at offset. It uses the same column
     * mapping and null rules as the constructor-based readEntity, so the two methods must stay in
     * step.
     */
    @Override
    public void readEntity(Cursor cursor, MirhythmRecord entity, int offset) {
        // The id is set as well, so refilling an entity from another row changes its key.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMPatientId(cursor.getString(offset + 1));
        entity.setMFileName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMFileAbsolutePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // New Date objects are created here, so the entity never shares a Date instance with an
        // earlier load.
        entity.setMExamDateTime(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setMExamDate(new java.util.Date(cursor.getLong(offset + 5)));
        entity.setMTimePassed(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMRecordGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMWsRecordGuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMExamId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMPatientName(cursor.getString(offset + 10));
        entity.setMDiagnoseCode((short) cursor.getShort(offset + 11));
        entity.setMPatientPhone(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // The short read is narrowed to byte, so stored values outside -128 to 127 wrap around;
        // for example, 200 becomes -56.
        entity.setMPatientSex(cursor.isNull(offset + 13) ? null : (byte) cursor.getShort(offset + 13));
        entity.setIsDiagnosed(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setMHeartRates(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setMAccountName(cursor.getString(offset + 16));
        entity.setIsImported(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setIsUploaded(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setIsDownloaded(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setIsFromWeb(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setMPrepayId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setMDeviceId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setMTurnWave(cursor.getInt(offset + 23));
        entity.setIsRecording(cursor.getShort(offset + 24) != 0);
        entity.setMDeviceType(cursor.getInt(offset + 25));
        entity.setMPrecision(cursor.getDouble(offset + 26));
        entity.setMIpAddress(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setMDeviceAddress(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setMRecordDate(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setMRecordTime(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setIsPayed(cursor.getShort(offset + 31) != 0);
        entity.setIsApplyMaunalReport(cursor.getShort(offset + 32) != 0);
        entity.setMAutoPDFPath(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setMMaunPDFPath(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setMDatPath(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setMRealDeviceId(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setMSampleType(cursor.getInt(offset + 37));
        // mXMLPath is the last column, at offset plus 38, so the cursor must carry all 39 of this
        // table's columns from offset onward.
        entity.setMXMLPath(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
     }
    
    /**
     * Called after an insert with the row id SQLite returned. Writing it into the entity lets a
     * later update or delete find the row. For example, an entity inserted with id null that gets
     * row id 7 then reports getKey() as 7.
     */
    @Override
    protected final Long updateKeyAfterInsert(MirhythmRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MirhythmRecord entity) {
        // Tolerates null: a null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MirhythmRecord entity) {
        // Unlike getKey, this dereferences the entity, so it needs a non-null argument. A false
        // result means the entity has no row id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type may be updated in place, not
        // only inserted and deleted.
        return true;
    }
    
}
