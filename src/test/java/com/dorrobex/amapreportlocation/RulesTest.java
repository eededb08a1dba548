/*
 * These tests check two rules directly, with no HostExample: WakerLock's timeout, with device time
 * advanced through the main looper, and the interval stored when startLocation gets no report
 * object.
 */
package com.dorrobex.amapreportlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The rules that the jobs rest on and that JobsTest does not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wakerLockHoldsUntilTheLatestTimeout() {
        WakerLock lock = new WakerLock();
        lock.lock();
        // lock() before init is expected to leave nothing held.
        assertFalse(lock.isLocking());
        lock.init(app);
        lock.lock(500);
        idle(300);
        // The second lock at 300 ms moves the release to 300 + 500 = 800 ms, so the lock is still
        // held at 600 and gone at 850.
        lock.lock(500);
        idle(300);
        assertTrue(lock.isLocking());
        idle(250);
        assertFalse(lock.isLocking());
    }

    @Test
    public void intervalIsThirtySecondsWithoutReport() throws Exception {
        new UzAMapReportLoc(new UZWebView(app))
                .jsmethod_startLocation(new UZModuleContext(new JSONObject(), ret -> { }));
        // The arguments have no report object, and the test expects 30000 ms in set_interval.
        assertEquals(30000, PreferenceManager.getDefaultSharedPreferences(app).getLong("set_interval", 0));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
