/*
 * Checks that CacheMap stores its flags under the GID currently set on AppConfiguration, and that
 * its timed entries expire: a monster mark within five minutes and a group answer after a day.
 * Each test restarts the backend process state first and sets GID directly to switch users.
 */
package com.garmeren.android.dao;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestBackend;
import com.garmeren.android.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestBackend.restartProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void flagsAreKeptPerGid() {
        AppConfiguration.get().GID = 1L;
        CacheMap.saveFavItemId(context, 42);
        CacheMap.blockUser(context, 7L, 9L, "Ben");
        assertTrue(CacheMap.hasFavItemId(context, 42));
        assertTrue(CacheMap.isBlocked(context, 7L, 9L));

        // After switching GID to 2, both the favourite and the block written under GID 1 must read
        // as absent, even for identical ids.
        AppConfiguration.get().GID = 2L;
        assertFalse(CacheMap.hasFavItemId(context, 42));
        assertFalse(CacheMap.isBlocked(context, 7L, 9L));
    }

    @Test
    public void monstersLastFiveMinutesAndGroupAnswersADay() {
        AppConfiguration.get().GID = 1L;
        long now = System.currentTimeMillis();
        CacheMap.saveMonster(context, 5, now);
        assertTrue(CacheMap.hasMonster(context, 5));
        // Saved with a time five minutes before the test began, the monster already reads as gone,
        // so an entry lasts less than five minutes from its save time.
        CacheMap.saveMonster(context, 5, now - 5 * 60 * 1000);
        assertFalse(CacheMap.hasMonster(context, 5));

        // Answer 1 saved for the pair 3, 4 reads back as 1 while it is fresh.
        CacheMap.saveInGroup(context, 3, 4, 1);
        assertEquals(1, CacheMap.isInGroup(context, 3, 4));
        // The answer's save time lives in the preferences file "ingroup1" (GID 1) under the key
        // "t-3-4"; moving it back a day and a second makes isInGroup return -1 instead of the
        // saved 1.
        context.getSharedPreferences("ingroup1", 0).edit()
                .putLong("t-3-4", now - Constant.TIME_ONE_DAY - 1000).commit();
        assertEquals(-1, CacheMap.isInGroup(context, 3, 4));
    }
}
