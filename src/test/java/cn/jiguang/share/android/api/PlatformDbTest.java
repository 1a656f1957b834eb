/*
 * Checks that PlatformDb treats a stored token as valid until its stored expiry time has passed.
 */
package cn.jiguang.share.android.api;

import cn.jiguang.share.android.helper.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformDbTest {

    @Test
    public void aTokenIsValidUntilItsExpiryHasPassed() {
        // The test expects this db, for Twitter with 0, to be kept in the preferences file
        // jshare_Twitter_0, which it edits below.
        PlatformDb db = new PlatformDb(TestSdk.app(), "Twitter", 0);
        db.putToken("tk");
        db.putExpiresIn(3600);
        assertTrue(db.isValid());
        // The stored expiry is moved an hour into the past.
        TestSdk.app().getSharedPreferences("jshare_Twitter_0", 0).edit()
                .putLong("expiresTime", System.currentTimeMillis() - 3600 * 1000).commit();
        // commit writes before it returns, so isValid already reads the expiry that was moved
        // back.
        assertFalse(db.isValid());
    }
}
