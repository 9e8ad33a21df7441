/*
 * Tests SqliteHelper on the Robolectric test application's database: the stored login token and
 * biometric value, how selects copy them into AppStatic fields, and the day count since the stored
 * cache date.
 */
package la.tplus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {

    private final SqliteHelper helper = new SqliteHelper(RuntimeEnvironment.getApplication());

    /** Row ids come from the real clock's milliseconds, so the next insert waits for the next one. */
    private static void nextMillisecond() throws InterruptedException {
        // Two milliseconds guarantee at least one clock tick has passed.
        Thread.sleep(2);
    }

    @Test
    public void loginTokenIsKeptMirroredAndClearedWhenDuplicated() throws InterruptedException {
        assertTrue(helper.insertUserLogin("token-1"));
        // Blanking the static first shows the select itself writes it.
        AppStatic.loginToken = "";
        assertEquals("token-1", helper.selectUserToken());
        assertEquals("token-1", AppStatic.loginToken);

        helper.deleteUserToken();
        assertEquals("", helper.selectUserToken());

        // Two stored tokens make the select give "" and blank AppStatic.loginToken; token-4 is
        // then read back alone.
        helper.insertUserLogin("token-2");
        nextMillisecond();
        assertTrue(helper.insertUserLogin("token-3"));
        assertEquals("", helper.selectUserToken());
        assertEquals("", AppStatic.loginToken);
        nextMillisecond();
        assertTrue(helper.insertUserLogin("token-4"));
        assertEquals("token-4", helper.selectUserToken());
    }

    @Test
    public void biometricValueIsKeptAndMirrored() {
        assertTrue(helper.insertBiometric("finger-1"));
        AppStatic.fingerprint = "";
        assertEquals("finger-1", helper.selectBiometric());
        assertEquals("finger-1", AppStatic.fingerprint);
        helper.deleteBiometric();
        assertEquals("", helper.selectBiometric());
        assertEquals("", AppStatic.fingerprint);
    }

    @Test
    public void cacheDaysCountFromTheStoredDate() {
        // A fresh database already holds a cache row dated today, which the UPDATE below relies
        // on.
        assertEquals(0, helper.getClearCacheDays());
        // SQLite's date function sets the stored date three days back, so three days are expected.
        helper.getWritableDatabase().execSQL("UPDATE tb_cache SET cache_date = date('now', '-3 days')");
        assertEquals(3, helper.getClearCacheDays());
        // Resets the stored date to today, bringing the count back to 0.
        assertTrue(helper.updateCacheClear());
        assertEquals(0, helper.getClearCacheDays());
    }
}
