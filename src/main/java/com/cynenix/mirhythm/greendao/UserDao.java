/*
 * Maps User objects to rows of the USER table through greenDAO. Each column has one index that
 * must agree everywhere it is used. Properties gives the ordinals 0 to 13, and createTable
 * declares the columns in that order. Both bindValues overloads bind to position index+1, and both
 * readEntity methods read cursor column offset+index. A DaoSession passed to the constructor is
 * kept in daoSession and handed to each entity in attachEntity. readKey, getKey and
 * updateKeyAfterInsert all work through the id column.
 */
package com.cynenix.mirhythm.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name. createTable and dropTable repeat it as a quoted literal, so a rename must change
     * all three.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal used as the cursor index and, plus one, as the
         * bind position. The Id property is the primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Phone, name, birthday, account name and patient id are NOT NULL columns. bindValues
         * binds them without a null check, so their getters must return non-null values.
         */
        public final static Property MPatientPhone = new Property(1, String.class, "mPatientPhone", false, "M_PATIENT_PHONE");
        public final static Property MPatientName = new Property(2, String.class, "mPatientName", false, "M_PATIENT_NAME");
        public final static Property MPatientBirthday = new Property(3, String.class, "mPatientBirthday", false, "M_PATIENT_BIRTHDAY");
        public final static Property MPatientHeight = new Property(4, Integer.class, "mPatientHeight", false, "M_PATIENT_HEIGHT");
        public final static Property MPatientWeight = new Property(5, Integer.class, "mPatientWeight", false, "M_PATIENT_WEIGHT");
        /**
         * Sex and blood type are stored in INTEGER columns. They are written through bindLong and
         * read back with getShort narrowed to byte.
         */
        public final static Property MPatientSex = new Property(6, Byte.class, "mPatientSex", false, "M_PATIENT_SEX");
        public final static Property MPatientBloodType = new Property(7, Byte.class, "mPatientBloodType", false, "M_PATIENT_BLOOD_TYPE");
        public final static Property MAccountName = new Property(8, String.class, "mAccountName", false, "M_ACCOUNT_NAME");
        public final static Property MPatientId = new Property(9, String.class, "mPatientId", false, "M_PATIENT_ID");
        /**
         * Both Boolean flags are stored as INTEGER 1 or 0, and a null flag is stored as NULL.
         */
        public final static Property IsSynchronoused = new Property(10, Boolean.class, "isSynchronoused", false, "IS_SYNCHRONOUSED");
        public final static Property IsExistInWeb = new Property(11, Boolean.class, "isExistInWeb", false, "IS_EXIST_IN_WEB");
        public final static Property RecordGUID = new Property(12, String.class, "recordGUID", false, "RECORD_GUID");
        public final static Property MSerialNum = new Property(13, String.class, "mSerialNum", false, "M_SERIAL_NUM");
    }

    /**
     * Stays null when the config-only constructor is used, and attachEntity then passes that null
     * on to each entity.
     */
    private DaoSession daoSession;


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "USER" (. With
        // false it begins CREATE TABLE "USER" (.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_PATIENT_PHONE\" TEXT NOT NULL ," + // 1: mPatientPhone
                "\"M_PATIENT_NAME\" TEXT NOT NULL ," + // 2: mPatientName
                "\"M_PATIENT_BIRTHDAY\" TEXT NOT NULL ," + // 3: mPatientBirthday
                "\"M_PATIENT_HEIGHT\" INTEGER," + // 4: mPatientHeight
                "\"M_PATIENT_WEIGHT\" INTEGER," + // 5: mPatientWeight
                "\"M_PATIENT_SEX\" INTEGER," + // 6: mPatientSex
                "\"M_PATIENT_BLOOD_TYPE\" INTEGER," + // 7: mPatientBloodType
                "\"M_ACCOUNT_NAME\" TEXT NOT NULL ," + // 8: mAccountName
                "\"M_PATIENT_ID\" TEXT NOT NULL ," + // 9: mPatientId
                "\"IS_SYNCHRONOUSED\" INTEGER," + // 10: isSynchronoused
                "\"IS_EXIST_IN_WEB\" INTEGER," + // 11: isExistInWeb
                "\"RECORD_GUID\" TEXT," + // 12: recordGUID
                "\"M_SERIAL_NUM\" TEXT);"); // 13: mSerialNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement is DROP TABLE "USER", which fails if the table is
        // absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clearing first matters because the nullable slots below are skipped when their value is
        // null. Without it they would keep the previous entity's values instead of reading as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 unbound, which is NULL. The INTEGER PRIMARY KEY
        // AUTOINCREMENT column then gets a new rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind positions start at 1, so the column with ordinal 1 (phone) goes to position 2.
        stmt.bindString(2, entity.getMPatientPhone());
        stmt.bindString(3, entity.getMPatientName());
        stmt.bindString(4, entity.getMPatientBirthday());
 
        Integer mPatientHeight = entity.getMPatientHeight();
        if (mPatientHeight != null) {
            stmt.bindLong(5, mPatientHeight);
        }
 
        Integer mPatientWeight = entity.getMPatientWeight();
        if (mPatientWeight != null) {
            stmt.bindLong(6, mPatientWeight);
        }
 
        Byte mPatientSex = entity.getMPatientSex();
        if (mPatientSex != null) {
            // The Byte is widened to long. For example, a sex value of 1 is stored as the integer
            // 1.
            stmt.bindLong(7, mPatientSex);
        }
 
        Byte mPatientBloodType = entity.getMPatientBloodType();
        if (mPatientBloodType != null) {
            stmt.bindLong(8, mPatientBloodType);
        }
        stmt.bindString(9, entity.getMAccountName());
        stmt.bindString(10, entity.getMPatientId());
 
        Boolean isSynchronoused = entity.getIsSynchronoused();
        if (isSynchronoused != null) {
            // true is stored as 1L and false as 0L. readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(11, isSynchronoused ? 1L: 0L);
        }
 
        Boolean isExistInWeb = entity.getIsExistInWeb();
        if (isExistInWeb != null) {
            stmt.bindLong(12, isExistInWeb ? 1L: 0L);
        }
 
        String recordGUID = entity.getRecordGUID();
        if (recordGUID != null) {
            stmt.bindString(13, recordGUID);
        }
 
        String mSerialNum = entity.getMSerialNum();
        if (mSerialNum != null) {
            stmt.bindString(14, mSerialNum);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        // Same mapping as the DatabaseStatement overload, but for Android's SQLiteStatement. Any
        // column change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMPatientPhone());
        stmt.bindString(3, entity.getMPatientName());
        stmt.bindString(4, entity.getMPatientBirthday());
 
        Integer mPatientHeight = entity.getMPatientHeight();
        if (mPatientHeight != null) {
            stmt.bindLong(5, mPatientHeight);
        }
 
        Integer mPatientWeight = entity.getMPatientWeight();
        if (mPatientWeight != null) {
            stmt.bindLong(6, mPatientWeight);
        }
 
        Byte mPatientSex = entity.getMPatientSex();
        if (mPatientSex != null) {
            stmt.bindLong(7, mPatientSex);
        }
 
        Byte mPatientBloodType = entity.getMPatientBloodType();
        if (mPatientBloodType != null) {
            stmt.bindLong(8, mPatientBloodType);
        }
        stmt.bindString(9, entity.getMAccountName());
        stmt.bindString(10, entity.getMPatientId());
 
        Boolean isSynchronoused = entity.getIsSynchronoused();
        if (isSynchronoused != null) {
            stmt.bindLong(11, isSynchronoused ? 1L: 0L);
        }
 
        Boolean isExistInWeb = entity.getIsExistInWeb();
        if (isExistInWeb != null) {
            stmt.bindLong(12, isExistInWeb ? 1L: 0L);
        }
 
        String recordGUID = entity.getRecordGUID();
        if (recordGUID != null) {
            stmt.bindString(13, recordGUID);
        }
 
        String mSerialNum = entity.getMSerialNum();
        if (mSerialNum != null) {
            stmt.bindString(14, mSerialNum);
        }
    }

    @Override
    protected final void attachEntity(User entity) {
        super.attachEntity(entity);
        // Gives each entity attached by the base class the session held in daoSession.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the User columns, at offset+0. A NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where the User columns begin. With offset 3, for example,
        // the phone is read from column 4 and the serial number from column 16.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mPatientPhone
            cursor.getString(offset + 2), // mPatientName
            cursor.getString(offset + 3), // mPatientBirthday
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // mPatientHeight
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // mPatientWeight
            cursor.isNull(offset + 6) ? null : (byte) cursor.getShort(offset + 6), // mPatientSex
            cursor.isNull(offset + 7) ? null : (byte) cursor.getShort(offset + 7), // mPatientBloodType
            cursor.getString(offset + 8), // mAccountName
            cursor.getString(offset + 9), // mPatientId
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isSynchronoused
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isExistInWeb
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // recordGUID
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // mSerialNum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same column mapping as
        // the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMPatientPhone(cursor.getString(offset + 1));
        entity.setMPatientName(cursor.getString(offset + 2));
        entity.setMPatientBirthday(cursor.getString(offset + 3));
        entity.setMPatientHeight(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMPatientWeight(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMPatientSex(cursor.isNull(offset + 6) ? null : (byte) cursor.getShort(offset + 6));
        entity.setMPatientBloodType(cursor.isNull(offset + 7) ? null : (byte) cursor.getShort(offset + 7));
        entity.setMAccountName(cursor.getString(offset + 8));
        entity.setMPatientId(cursor.getString(offset + 9));
        entity.setIsSynchronoused(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsExistInWeb(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRecordGUID(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMSerialNum(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // Writes the rowid produced by the insert back into the entity, so later updates and
        // deletes can find its row through getId.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(User entity) {
        // Unlike getKey, this reads entity directly, so a null entity throws NullPointerException.
        // An entity that was never inserted returns false.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
