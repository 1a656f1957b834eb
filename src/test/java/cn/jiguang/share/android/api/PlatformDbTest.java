package cn.jiguang.share.android.api;

import cn.jiguang.share.android.helper.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformDbTest {

    @Test
    public void storedAccountIsReadBackAndFollowsItsExpiry() {
        PlatformDb db = new PlatformDb(TestSdk.app(), "Twitter", 0);
        assertFalse(db.isValid());
        db.putToken("tk");
        db.putRefreshToken("secret");
        db.putUserId("42");
        db.putExpiresIn(0);
        PlatformDb again = new PlatformDb(TestSdk.app(), "Twitter", 0);
        assertTrue("a token without expiry does not expire", again.isValid());
        assertEquals("tk", again.getToken());
        assertEquals("secret", again.getRefreshToken());
        assertEquals("42", again.getUserId());
        assertFalse("another platform's store is apart", new PlatformDb(TestSdk.app(), "SinaWeibo", 0).isValid());

        again.putExpiresIn(3600);
        assertTrue(db.isValid());
        again.putExpiresIn(-1);
        assertTrue(db.isValid());
        again.removeAccount();
        assertFalse(db.isValid());
        assertNull(db.getUserId());
    }
}
