/*
 * Maps AbNormalRhythm objects to the six-column AB_NORMAL_RHYTHM table for greenDAO's AbstractDao.
 * The Properties indexes, the CREATE TABLE column order, the 1-based bind positions and the cursor
 * offsets must all agree: index n in Properties is bind position n+1 and cursor column offset+n.
 * Writes go through bindValues and reads through readEntity, and after an insert the new row id is
 * copied into the entity. A lazily built query lists the events of one user.
 */
package com.cynenix.mirhythm.greendao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "AB_NORMAL_RHYTHM".
*/
public class AbNormalRhythmDao extends AbstractDao<AbNormalRhythm, Long> {

    public static final String TABLENAME = "AB_NORMAL_RHYTHM";

    /**
     * Properties of entity AbNormalRhythm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the column index, the Java type, the field name, whether it is the
         * primary key, and the SQL column name; Id is the only key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MAbNormalNum = new Property(1, int.class, "mAbNormalNum", false, "M_AB_NORMAL_NUM");
        public final static Property MAbNormalSrc = new Property(2, String.class, "mAbNormalSrc", false, "M_AB_NORMAL_SRC");
        public final static Property MAbNormalMAC = new Property(3, String.class, "mAbNormalMAC", false, "M_AB_NORMAL_MAC");
        public final static Property MAbNormalDate = new Property(4, java.util.Date.class, "mAbNormalDate", false, "M_AB_NORMAL_DATE");
        public final static Property UserId = new Property(5, Long.class, "userId", false, "USER_ID");
    }

    /**
     * Built once on first use, then reused as a per-thread copy.
     */
    private Query<AbNormalRhythm> user_UserToAbNormalsQuery;

    public AbNormalRhythmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets schema setup run again on an existing database without failing.
        // AUTOINCREMENT below keeps SQLite from reusing the ids of deleted rows.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AB_NORMAL_RHYTHM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_AB_NORMAL_NUM\" INTEGER NOT NULL ," + // 1: mAbNormalNum
                "\"M_AB_NORMAL_SRC\" TEXT," + // 2: mAbNormalSrc
                "\"M_AB_NORMAL_MAC\" TEXT," + // 3: mAbNormalMAC
                "\"M_AB_NORMAL_DATE\" INTEGER," + // 4: mAbNormalDate
                "\"USER_ID\" INTEGER);"); // 5: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AB_NORMAL_RHYTHM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AbNormalRhythm entity) {
        // Clears earlier values first: a null field is not bound at all, so it must go in as NULL
        // rather than as whatever the reused statement held from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound every time, because the field is a primitive int and the column is NOT NULL.
        stmt.bindLong(2, entity.getMAbNormalNum());
 
        String mAbNormalSrc = entity.getMAbNormalSrc();
        if (mAbNormalSrc != null) {
            stmt.bindString(3, mAbNormalSrc);
        }
 
        String mAbNormalMAC = entity.getMAbNormalMAC();
        if (mAbNormalMAC != null) {
            stmt.bindString(4, mAbNormalMAC);
        }
 
        java.util.Date mAbNormalDate = entity.getMAbNormalDate();
        if (mAbNormalDate != null) {
            // Dates are stored as milliseconds since the epoch, so a Date of 1500 ms becomes the
            // INTEGER 1500 and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(5, mAbNormalDate.getTime());
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(6, userId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AbNormalRhythm entity) {
        // Same bindings as the DatabaseStatement overload, so a change to one must be made to
        // both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMAbNormalNum());
 
        String mAbNormalSrc = entity.getMAbNormalSrc();
        if (mAbNormalSrc != null) {
            stmt.bindString(3, mAbNormalSrc);
        }
 
        String mAbNormalMAC = entity.getMAbNormalMAC();
        if (mAbNormalMAC != null) {
            stmt.bindString(4, mAbNormalMAC);
        }
 
        java.util.Date mAbNormalDate = entity.getMAbNormalDate();
        if (mAbNormalDate != null) {
            stmt.bindLong(5, mAbNormalDate.getTime());
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(6, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AbNormalRhythm readEntity(Cursor cursor, int offset) {
        // Only mAbNormalNum is read without an isNull check, which matches its NOT NULL column;
        // every other column maps NULL back to null.
        AbNormalRhythm entity = new AbNormalRhythm( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // mAbNormalNum
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mAbNormalSrc
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mAbNormalMAC
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // mAbNormalDate
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // userId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AbNormalRhythm entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMAbNormalNum(cursor.getInt(offset + 1));
        entity.setMAbNormalSrc(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMAbNormalMAC(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMAbNormalDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setUserId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(AbNormalRhythm entity, long rowId) {
        // Without this, the entity would keep a null id after insert, and hasKey would still
        // report it as unsaved.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AbNormalRhythm entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AbNormalRhythm entity) {
        // Unlike getKey, this does not check for a null entity; a null id means the row has not
        // been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities may be refreshed in place, which the
        // setter-based readEntity supports.
        return true;
    }
    
    /** Internal query to resolve the "UserToAbNormals" to-many relationship of User. */
    public List<AbNormalRhythm> _queryUser_UserToAbNormals(Long userId) {
        // The lock guards only the one-time build. eq(null) leaves a placeholder that
        // setParameter(0, userId) later fills on the current thread's copy, so concurrent callers
        // do not overwrite each other's parameter.
        synchronized (this) {
            if (user_UserToAbNormalsQuery == null) {
                QueryBuilder<AbNormalRhythm> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.UserId.eq(null));
                user_UserToAbNormalsQuery = queryBuilder.build();
            }
        }
        Query<AbNormalRhythm> query = user_UserToAbNormalsQuery.forCurrentThread();
        query.setParameter(0, userId);
        return query.list();
    }

}
