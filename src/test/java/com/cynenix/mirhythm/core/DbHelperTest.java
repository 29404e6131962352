/*
 * Checks DBHelper's users, abnormal rhythms and records in a database reset before each test, with
 * the login stored in preferences deciding which rows come back. setUp stores the login for PHONE
 * and inserts two users under that account and one under another, so the scoped queries see only
 * Li Ming and Wang Fang. Later steps change preferences mid-test (login type and code name, web
 * address, login phone) and check that the scope follows them.
 */
package com.cynenix.mirhythm.core;

import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.*;

/** DBHelper over the greenDAO session on Robolectric's SQLite, scoped to the stored login. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private static final String PHONE = "13800000001";
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.storePhoneLogin(PHONE);
        // The database is reset first, so the instance starts with only the rows inserted below.
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insert(user("Li Ming", PHONE));
        db.insert(user("Wang Fang", PHONE));
        db.insert(user("Other", "13900000000"));
    }

    @Test
    public void usersOfTheLoginAreStoredChangedAndDeleted() {
        // Wang Fang, inserted second, is listed first.
        assertEquals("Wang Fang", db.loadAllUsers().get(0).getMPatientName());
        // A user of another account is not found by name.
        assertNull(db.queryUser("Other"));
        User li = db.queryUser("Li Ming");
        li.setMPatientWeight(71);
        db.update(li);
        assertEquals(Integer.valueOf(71), db.queryUser(li.getId()).getMPatientWeight());
        li.setMPatientPhone("13811112222");
        db.insert(li); // same key replaces
        // Reinserting under the same key replaces the row, so the count stays at two.
        assertEquals(2, db.loadAllUsers().size());
        assertEquals("13811112222", db.queryUser("Li Ming").getMPatientPhone());

        PreferenceUtil.getInstance().persist("persist_login_type", "2");
        PreferenceUtil.getInstance().persist("persist_login_code_name", "Wang Fang");
        // Login type "2" with a code name narrows the list to that one user.
        assertEquals(1, db.loadAllUsers().size());
        db.deleteUser(db.queryUser("Wang Fang"));
        assertEquals(0, db.loadAllUsers().size());
    }

    @Test
    public void abnormalRhythmsFollowTheirUser() {
        User li = db.queryUser("Li Ming");
        Long other = db.queryUser("Wang Fang").getId();
        db.insert(new AbNormalRhythm(null, 3, "/a.dat", "AA:BB", new Date(), li.getId()));
        db.insert(new AbNormalRhythm(null, 5, "/b.dat", "AA:BB", new Date(), li.getId()));
        // Two rows belong to Li Ming and one to Wang Fang, to show deletion stays per user.
        db.insert(new AbNormalRhythm(null, 7, "/c.dat", "AA:BB", new Date(), other));
        assertEquals(2, li.getUserToAbNormals().size());
        db.deleteAbNormals(li, null);
        // greenDAO caches the to-many list on the entity, so it must be reset or the old two rows
        // would be returned.
        li.resetUserToAbNormals();
        assertEquals(0, li.getUserToAbNormals().size());
        assertEquals(1, db.queryUser(other).getUserToAbNormals().size());
        // Deleting the abnormal rows leaves the user row in place.
        assertNotNull(db.queryUser(li.getId()));
    }

    @Test
    public void recordsAreScopedToLoginAndServer() {
        MirhythmRecord old = record("g-1", "r-1", new Date(1000000000000L));
        db.insert(old);
        db.insert(record("g-2", "r-2", new Date()));
        // The newer record is listed first.
        assertEquals("g-2", db.loadAllRecords().get(0).getMWsRecordGuid());
        // Inserting stamps each record with the web address currently stored in preferences.
        assertEquals(PreferenceUtil.getInstance().getWebAddress(), db.loadAllRecords().get(0).getMIpAddress());
        assertEquals(old.getId(), db.queryRecord("g-1", "Li Ming").getId());
        MirhythmRecord found = db.queryRecordByRecordGuid("r-2");
        found.setMExamId("100001");
        db.update(found);
        assertEquals("100001", db.queryRecordByRecordGuid("r-2").getMExamId());
        db.deleteRecord(db.queryRecord(old.getId()));
        assertNull(db.queryRecord(old.getId()));

        PreferenceUtil.getInstance().persist("persist_web_address", "10.0.0.9:8687");
        // Under another web address no stored record is visible.
        assertEquals(0, db.loadAllRecords().size());
        TestSupport.storePhoneLogin("13900000000");
        // Switching the login phone hides the record even from a lookup by its own guid.
        assertNull(db.queryRecordByRecordGuid("r-2"));
    }

    private static User user(String name, String account) {
        // The account argument is what the login scoping matches; everything else is fixed filler.
        return new User(null, "13700000000", name, "1990-01-01", 170, 60, (byte) 0, (byte) 1, account,
                name + "-id", false, false, null);
    }

    private static MirhythmRecord record(String wsGuid, String guid, Date exam) {
        MirhythmRecord r = new MirhythmRecord();
        r.setMAccountName(PHONE);
        r.setMPatientName("Li Ming");
        r.setMPatientId("Li Ming-id");
        r.setMExamDate(exam);
        r.setMWsRecordGuid(wsGuid);
        r.setMRecordGuid(guid);
        r.setMExamDateTime(exam);
        return r;
    }
}
