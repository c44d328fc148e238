/*
 * Fixtures and helpers shared by every test class in the run. StartStubs binds the controller and
 * server stubs on loopback once and points the library at them. StartApp then replays the launch
 * and sets tabs and timer, which Tab, Text, WaitFor, Use and SetTime all read, so StartApp must
 * run first. Work that library threads post to the main looper runs only during WaitFor or an
 * explicit idle, so every screen check goes through WaitFor.
 */
package com.welnelix.yf02.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.renrolor.util.ConfigWireless;
import com.renrolor.util.XlwDevice;
import com.renrolor.util.XlwDeviceSearch;
import com.welnelix.yf02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ControllerStub;
import stubs.ServerStub;

/**
 * The start: the controller and server stand-ins on 127.0.0.1, the library's addresses pointed at
 * 127.0.0.1, then the app launched as its host would (SplashActivity; after its 2 s,
 * MainTabActivity; then its Timer tab), and what the Timer screen shows, printed.
 * The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * controller has TCP port 5000 and lights 1, 2 and 3; second has no data port (0), light 4,
     * and smart-config mode off.
     */
    public static ControllerStub controller;
    public static ControllerStub second;
    public static ServerStub server;
    /**
     * Set by StartApp; Tab reads its tab host.
     */
    public static MainTabActivity tabs;
    /**
     * The Timer tab that every helper works on; a test may replace it with a rebuilt one.
     */
    public static ActivityController<TimerActivity> timer;

    /** The stand-ins, once a run, and the library's addresses. */
    public static void StartStubs() throws Exception {
        // These three lines run on every call; only the stub creation below is guarded.
        XlwDeviceSearch.getInstance().m_broadcast = "127.0.0.1";
        ConfigWireless.getInstance().m_broadcast = "127.0.0.1";
        XlwDevice.getInstance().SetServer("127.0.0.1");
        // The stubs bind fixed UDP ports and TCP 5000, and a second bind in the same run would
        // fail. They are therefore made once and shared, along with their flags and recorded
        // times.
        if (controller == null) {
            controller = new ControllerStub("A0B1C2D3E4F5", 5000, 1, 2, 3);
            second = new ControllerStub("A0B1C2D3E4F6", 0, 4);
            // With only controller in smart-config mode, a smart-config round finds exactly one
            // controller.
            second.smartMode = false;
            server = new ServerStub(controller, second);
            controller.start();
            second.start();
            server.start();
        }
    }

    public static TimerActivity StartApp() throws Exception {
        StartStubs();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets the splash screen's 2 s delay pass on the paused main looper, so it starts
        // MainTabActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        // The Timer activity is built from the tab's own intent rather than hosted inside the tab.
        timer = Robolectric.buildActivity(TimerActivity.class, Tab("timer")).setup();
        return timer.get();
    }

    public static Intent Tab(String tag) {
        // Shadow.extract reaches the shadow TabSpec, which keeps the tab's content intent.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag(tag));
        return spec.getContentAsIntent();
    }

    public static String Text(TimerActivity screen, int id) {
        // Works for any TextView, buttons included, which start uses to print their labels.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs what the library's threads posted to the main thread until done holds; fails after 10 s. */
    public static void WaitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and checks the deadline only after done, so a condition that holds on
        // the last pass still succeeds; fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // Runs the messages posted so far, so screen updates from library threads are visible
            // to done.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + what + "; the prompt shows: " + Text(timer.get(), R.id.txt_prompt));
            }
        }
    }

    public static void WaitForPrompt(String prompt) throws InterruptedException {
        // Uses startsWith, so extra text after the expected head, such as a trailing ip, is
        // allowed.
        WaitFor(prompt, () -> Text(timer.get(), R.id.txt_prompt).startsWith(prompt));
    }

    /** A new device list and Search, then Use and pick mac in the dialog of found controllers. */
    public static void Use(String mac) throws InterruptedException {
        XlwDevice.getInstance().DeviceClear();
        timer.get().findViewById(R.id.btn_search).performClick();
        // Both controllers must be counted, and mac must report status 11, before Use is pressed;
        // otherwise the dialog could lack mac.
        WaitFor("search", () -> XlwDevice.getInstance().DeviceCount() == 2 && XlwDevice.getInstance().DeviceStatusGet(mac) == 11);
        timer.get().findViewById(R.id.btn_use).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items are MAC strings, so the index of mac is the row to click.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(mac));
    }

    /** Touches the time field and sets hour:minute in the time picker. */
    public static void SetTime(int id, int hour, int minute) {
        // The time field opens its TimePickerDialog on a touch-down, not on a click.
        timer.get().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // The positive button hands the time to the activity, which shows it and sends it, as the
        // tests observe.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void start() throws Exception {
        TimerActivity screen = StartApp();

        // Each tab's content intent must name its activity class.
        assertEquals(TimerActivity.class.getName(), Tab("timer").getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), Tab("setting").getComponent().getClassName());
        for (int id : new int[] {R.id.txt_mac, R.id.txt_prompt, R.id.TURN_ON_TIME, R.id.TURN_OFF_TIME, R.id.btn_search,
                R.id.btn_use, R.id.btn_smartstart, R.id.btn_smartsetting, R.id.btn_smartstop}) {
            System.out.println(screen.getResources().getResourceEntryName(id) + ": " + Text(screen, id));
        }
        assertEquals("18:00", Text(screen, R.id.TURN_ON_TIME));
        assertEquals("22:00", Text(screen, R.id.TURN_OFF_TIME));
    }
}
