/*
 * Checks the app's lifecycle under Robolectric. The splash screen must start the main screen
 * exactly once, and never after it is left. Times chosen on the Timer tab must survive destroying
 * and recreating it, while the java.util.Timer threads that startup created must end. A light list
 * reply must fill the Setting tab, and the row picked there becomes the light index of later time
 * commands.
 */
package com.welnelix.yf02.activity;

import static com.welnelix.yf02.activity.Launch.controller;
import static com.welnelix.yf02.activity.Launch.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.welnelix.yf02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The Timer- threads now running. */
    private static Set<Thread> Timers() {
        // java.util.Timer names its threads "Timer-" plus a number; the copy lets callers diff two
        // snapshots.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void splashOpensMainOnceAndNotAfterLeaving() throws Exception {
        Launch.StartStubs();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A pause and resume before the delay ends must not schedule a second start.
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // getNextStartedActivity consumes the intent, so null here shows there was exactly one
        // start.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Left before its 2 s delay, a paused and stopped splash starts nothing, even after 3 s.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void timesAreKeptAcrossRestart() throws Exception {
        Set<Thread> timers = Timers();
        Launch.StartApp();
        Set<Thread> started = Timers();
        // Only threads that appeared during StartApp count, so Timer- threads left by other tests
        // are ignored.
        started.removeAll(timers);
        assertFalse(started.isEmpty());
        Launch.SetTime(R.id.TURN_ON_TIME, 7, 5);
        Launch.SetTime(R.id.TURN_OFF_TIME, 23, 45);
        timer.pause().stop().destroy();
        // Each of them must end within 2 s of the Timer activity being destroyed.
        for (Thread thread : started) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }

        // Replaces Launch.timer, so later helpers read the new activity; the hour shows without a
        // leading zero, so 7 and 5 read "7:05".
        timer = Robolectric.buildActivity(TimerActivity.class, Launch.Tab("timer")).setup();
        assertEquals("7:05", Launch.Text(timer.get(), R.id.TURN_ON_TIME));
        assertEquals("23:45", Launch.Text(timer.get(), R.id.TURN_OFF_TIME));
    }

    @Test
    public void replyFillsSettingListAndPickedLightIsAddressed() throws Exception {
        Launch.StartApp();
        SettingActivity.Get_Light_num(0);
        Launch.Use(controller.mac);
        timer.get().findViewById(R.id.btn_smartstart).performClick();
        ListView list = Robolectric.buildActivity(SettingActivity.class, Launch.Tab("setting")).setup().get().getListView();
        // controller's reply lists lights 1, 2 and 3, so the list fills to three rows.
        Launch.WaitFor("light list", () -> list.getCount() == 3);
        assertEquals("Light 2", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        // The Timer screen is paused and resumed, as a tab switch would do, before the next
        // command is sent.
        timer.pause().resume();
        Launch.SetTime(R.id.TURN_ON_TIME, 6, 40);
        // Row 1 was picked, so the frame's light byte is 1 and the stub records "06:40" under that
        // key.
        Launch.WaitFor("time command to light 1", () -> "06:40".equals(controller.onTime.get(1)));
    }
}
