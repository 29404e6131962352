/*
 * Maps Account objects to the four-column ACCOUNT table for greenDAO. Unlike AB_NORMAL_RHYTHM and
 * CUSTOMER, the SQL column names equal the Java field names, so Properties and CREATE TABLE repeat
 * them exactly. Every column except _id is nullable TEXT, so each string is bound only when it is
 * non-null and comes back as null from a NULL column. Inserts copy the new row id into the entity.
 */
package com.cynenix.mirhythm.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "ACCOUNT".
*/
public class AccountDao extends AbstractDao<Account, Long> {

    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The fifth argument is the SQL column name, so renaming a field here without changing the
         * CREATE TABLE string would point queries at a column that does not exist.
         */
        public final static Property MAccountName = new Property(1, String.class, "mAccountName", false, "mAccountName");
        public final static Property MAccountPhoneCountry = new Property(2, String.class, "mAccountPhoneCountry", false, "mAccountPhoneCountry");
        public final static Property MAccountPSW = new Property(3, String.class, "mAccountPSW", false, "mAccountPSW");
    }


    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists, the statement is skipped on a database that already has the table;
        // without it, a second call fails.
        db.execSQL("CREATE TABLE " + constraint + "\"ACCOUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"mAccountName\" TEXT," + // 1: mAccountName
                "\"mAccountPhoneCountry\" TEXT," + // 2: mAccountPhoneCountry
                "\"mAccountPSW\" TEXT);"); // 3: mAccountPSW
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Account entity) {
        // Cleared first so that a null string leaves its column NULL instead of a value bound for
        // an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mAccountName = entity.getMAccountName();
        if (mAccountName != null) {
            stmt.bindString(2, mAccountName);
        }
 
        String mAccountPhoneCountry = entity.getMAccountPhoneCountry();
        if (mAccountPhoneCountry != null) {
            stmt.bindString(3, mAccountPhoneCountry);
        }
 
        String mAccountPSW = entity.getMAccountPSW();
        if (mAccountPSW != null) {
            stmt.bindString(4, mAccountPSW);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Account entity) {
        // Must stay identical to the DatabaseStatement overload above, since greenDAO may use
        // either one depending on the statement type.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mAccountName = entity.getMAccountName();
        if (mAccountName != null) {
            stmt.bindString(2, mAccountName);
        }
 
        String mAccountPhoneCountry = entity.getMAccountPhoneCountry();
        if (mAccountPhoneCountry != null) {
            stmt.bindString(3, mAccountPhoneCountry);
        }
 
        String mAccountPSW = entity.getMAccountPSW();
        if (mAccountPSW != null) {
            stmt.bindString(4, mAccountPSW);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at column offset, where this entity's columns begin in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // Column offset+n maps to constructor argument n in Properties order, and a NULL column
        // gives a null field.
        Account entity = new Account( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mAccountName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mAccountPhoneCountry
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // mAccountPSW
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // Overwrites every field, so any values set on the object but not saved are lost.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMAccountName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMAccountPhoneCountry(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMAccountPSW(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Account entity, long rowId) {
        // Stores the SQLite row id so that later update and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Account entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Account entity) {
        // Throws on a null entity, unlike getKey; a null id marks an entity that has not been
        // inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao refresh existing Account objects through the setter-based readEntity.
        return true;
    }
    
}
