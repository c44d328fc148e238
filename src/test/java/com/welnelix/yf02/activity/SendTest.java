/*
 * Checks how command frames reach a controller. They go directly over TCP after Use, or through
 * the server stub when the controller is not on the device list. The tests also check the error
 * codes and timeout prompts of both paths.
 */
package com.welnelix.yf02.activity;

import static com.welnelix.yf02.activity.Launch.controller;
import static com.welnelix.yf02.activity.Launch.server;
import static com.welnelix.yf02.activity.Launch.timer;
import static org.junit.Assert.assertEquals;

import com.renrolor.util.XlwDevice;
import com.welnelix.yf02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Twenty zero bytes: the controller stub does not apply it, since its first byte is not 0x77,
     * but still answers with its light list.
     */
    private final byte[] frame = new byte[20];

    @Test
    public void useConnectsAndTurnOnTimeReachesController() throws Exception {
        Launch.StartApp();
        Launch.Use(controller.mac);
        // ret = 0 is the connect result the app shows for the chosen controller.
        Launch.WaitForPrompt("device mac = " + controller.mac + ", ret = 0");
        Launch.WaitFor("connection", () -> XlwDevice.getInstance().DeviceIsConnected(controller.mac) == 1);

        // Recorded times persist across tests in the shared stub, so the old entry is removed and
        // the wait sees only the new one.
        controller.onTime.remove(0);
        // 18:30 travels as the BCD bytes 0x18 0x30, which the stub prints back as "18:30".
        Launch.SetTime(R.id.TURN_ON_TIME, 18, 30);
        Launch.WaitFor("turn-on time", () -> "18:30".equals(controller.onTime.get(0)));
        // Byte 4 of the frame, the page, is 0x0a for a turn-on time.
        assertEquals(Integer.valueOf(0x0a), controller.lastPage.get(0));
        // The reply's count byte, 3 for lights 1 to 3, ends up in light_num.
        Launch.WaitFor("reply", () -> timer.get().light_num == 3);
    }

    @Test
    public void localSendErrors() throws Exception {
        Launch.StartApp();
        assertEquals(XlwDevice.ERR_MAC_INVALID, XlwDevice.getInstance().DeviceConnect("A0B1C2"));
        Launch.Use(controller.mac);
        // No controller stub listens on 5009, so the first send is accepted but never answered.
        XlwDevice.getInstance().SetLocalDataPort(5009);
        try {
            assertEquals(0, XlwDevice.getInstance().DoSendLocal(controller.mac, frame, frame.length));
            // A second send while the first is still waiting gives ERR_BUSY; the first later times
            // out as sn 0.
            assertEquals(XlwDevice.ERR_BUSY, XlwDevice.getInstance().DoSendLocal(controller.mac, frame, frame.length));
            Launch.WaitForPrompt("mac=" + controller.mac + ", sn=0, send time out");
        } finally {
            // The port and the connection are restored even on failure, because later tests share
            // the library.
            XlwDevice.getInstance().SetLocalDataPort(5000);
            XlwDevice.getInstance().DeviceConnect(controller.mac);
        }
    }

    @Test
    public void controllerOffTheLanIsReachedThroughServer() throws Exception {
        Launch.StartStubs();
        // Saving mac_used before StartApp makes the app pick controller without Use.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppData", 0).edit().putString("mac_used", controller.mac).commit();
        Launch.StartApp();
        // With the device list cleared, the test expects the command to go through the server
        // stub, which passes it to controller.
        XlwDevice.getInstance().DeviceClear();
        controller.offTime.remove(0);
        Launch.SetTime(R.id.TURN_OFF_TIME, 23, 15);
        Launch.WaitFor("turn-off time", () -> "23:15".equals(controller.offTime.get(0)));
        Launch.WaitFor("reply", () -> timer.get().light_num == 3);
    }

    @Test
    public void serverErrors() throws Exception {
        Launch.StartApp();
        // No stub has this MAC, so the server stub answers event=offline for the returned sn.
        int sn = XlwDevice.getInstance().DoSend("0123456789AB", frame, frame.length);
        Launch.WaitForPrompt("mac=0123456789AB, sn=" + sn + ", device offline");

        // With a 300 server timeout, and requests read but never answered, the timeout prompt
        // comes quickly; both settings are put back in finally.
        XlwDevice.getInstance().SetServerTimerout(300);
        server.answering = false;
        try {
            sn = XlwDevice.getInstance().DoSendServer(controller.mac, frame, frame.length);
            Launch.WaitForPrompt("mac=" + controller.mac + ", sn=" + sn + ", send time out");
        } finally {
            server.answering = true;
            XlwDevice.getInstance().SetServerTimerout(5000);
        }
    }
}
