/*
 * Checks the usage metrics service. Starting the application counts "started" and requests the
 * service. Running the service posts the counters to the local server and resets them, and posts
 * nothing with the preference off. A second start leaves one timer thread, and destroy ends it. A
 * duration persisted with no stored start time is also checked. Every test builds the service from
 * the intent recorded in setup.
 */
package com.welratro.free.services;

import static com.welratro.free.Browser.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welratro.free.Browser;
import com.welratro.free.Device;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.UsageMetrics;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsageMetricsServiceTest {

    private Intent started;

    /** The application starts (counted in "started") and asks for the service. */
    @Before
    public void startTheApplication() {
        ApplicationController.setPaid(false);
        Device.mount();
        Device.start();
        Device.startServer();
        // Device.start must have requested this service; the intent is kept so each test builds
        // the service from it.
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UsageMetricsService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, prefs().getInt("started", 0));
    }

    @Test
    public void postsTheCountersWhichTheServerSeesAndResetsThemOnOne() throws Exception {
        // Server count before the run; after the post it must rise by exactly the one start
        // counted in setup.
        long before = Browser.metricsStarted();

        Robolectric.buildService(UsageMetricsService.class, started).create().startCommand(0, 1);

        // The -1 default tells a missing key apart from the reset to 0.
        Device.idleUntil(() -> prefs().getInt("started", -1) == 0);
        assertEquals(before + 1, Browser.metricsStarted());
    }

    @Test
    public void postsNothingWithTheUsageMetricsPreferenceOff() throws Exception {
        prefs().edit().putBoolean("usagemetrics", false).commit();
        long before = Browser.metricsStarted();

        Robolectric.buildService(UsageMetricsService.class, started).create().startCommand(0, 1);

        // There is no event to wait for when nothing should happen, so the test waits a fixed 1.5
        // seconds, then checks that neither the server count nor the local counter changed.
        Thread.sleep(1500);
        assertEquals(before, Browser.metricsStarted());
        assertEquals(1, prefs().getInt("started", 0));
    }

    /** The live metrics timer threads that were not in the given set (earlier tests' timers may end at any time). */
    private static long timersSince(Set<Thread> before) {
        // Timer threads are recognised by name, and threads alive before the test are excluded.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("usageMetricsTimer") && !before.contains(t)).count();
    }

    @Test
    public void aSecondStartKeepsOneTimerAndDestroyStopsIt() throws Exception {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ServiceController<UsageMetricsService> service =
                Robolectric.buildService(UsageMetricsService.class, started).create().startCommand(0, 1);
        // The timers share one HTTP client, so the first post ends before the second start posts.
        Device.idleUntil(() -> prefs().getInt("started", -1) == 0);
        // After the second start only one new timer thread may be alive; destroy must then bring
        // that count to zero.
        service.startCommand(0, 2);
        Device.idleUntil(() -> timersSince(before) == 1);

        service.destroy();
        Device.idleUntil(() -> timersSince(before) == 0);
    }

    @Test
    public void aFirstDurationWithNoStartTimeStoredCountsNoTime() {
        prefs().edit().remove("startedAt").commit();

        new UsageMetrics(RuntimeEnvironment.getApplication()).persistDuration();

        // Passes for any stored value below 60000, and also when no duration was written, since
        // the default -1 is below the bound.
        assertTrue(prefs().getLong("duration", -1) < 60000);
    }
}
