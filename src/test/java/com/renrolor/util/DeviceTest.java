/*
 * Drives the device library directly and through the started app. A UDP search over loopback must
 * find both controller stubs, and the periodic status check must report a controller that stops
 * answering and report it again once it answers. The string parsers and the smart-config reply
 * handler must split or reject input exactly as asserted. Every check that reads the prompt needs
 * Launch.StartApp first, since the prompt lives on Launch.timer.
 */
package com.renrolor.util;

import static com.welnelix.yf02.activity.Launch.controller;
import static com.welnelix.yf02.activity.Launch.second;
import static com.welnelix.yf02.activity.Launch.timer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnelix.yf02.R;
import com.welnelix.yf02.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void searchFindsBothControllersAndUseListsThem() throws Exception {
        Launch.StartApp();
        // The library's device list is a singleton that may still hold controllers from an earlier
        // test; clearing it makes the count below start from zero.
        XlwDevice.getInstance().DeviceClear();
        timer.get().findViewById(R.id.btn_search).performClick();
        Launch.WaitForPrompt("Found Controller, mac=");
        assertEquals("ip=127.0.0.1", Launch.Text(timer.get(), R.id.txt_prompt).split(", ")[2]);
        // The first prompt can come from either controller, so this waits until the second reply
        // has been counted too.
        Launch.WaitFor("two controllers", () -> XlwDevice.getInstance().DeviceCount() == 2);

        timer.get().findViewById(R.id.btn_use).performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(2, items.length);
        assertEquals("127.0.0.1", XlwDevice.getInstance().DeviceIpGet(controller.mac));
        assertEquals("127.0.0.1", XlwDevice.getInstance().DeviceIpGet(second.mac));
    }

    @Test
    public void statusGoesDownWhenControllerStopsAnsweringAndUpAgain() throws Exception {
        Launch.StartApp();
        Launch.Use(controller.mac);
        XlwDevice.getInstance().SetStatusCheck(200);
        try {
            // The search socket then leaves second out of its replies; the flag is reset in
            // finally because the stubs are shared by every later test in the run.
            second.answering = false;
            Launch.WaitForPrompt("Controller Changed: mac=" + second.mac + ", status=10");
            // controller keeps answering, so its status stays 11 while second's drops to 10.
            assertEquals(11, XlwDevice.getInstance().DeviceStatusGet(controller.mac));
        } finally {
            second.answering = true;
        }
        // Waited on outside the try, so answering is already true again and the same prompt
        // reports 11.
        Launch.WaitForPrompt("Controller Changed: mac=" + second.mac + ", status=11");
    }

    @Test
    public void stringRulesAndMalformedSmartReplyDropped() throws Exception {
        // Only the first ":" is cut: "wifi_notify::event=smartok," gives head "wifi_notify", an
        // empty value, and a rest that keeps the second colon.
        XlwString.StrRet ret = XlwString.StrGetHeadAndCut("wifi_notify::event=smartok,", ":");
        assertArrayEquals(new String[] {"wifi_notify", "", ":event=smartok,"}, new String[] {ret.key, ret.value, ret.left});
        ret = XlwString.StrGetKeyValueAndCut("mac=A0B1,ver", "=", ",");
        assertArrayEquals(new String[] {"mac", "A0B1", "ver"}, new String[] {ret.key, ret.value, ret.left});
        // With no "," nothing is taken and the whole input stays in left.
        ret = XlwString.StrGetKeyValueAndCut("ver", "=", ",");
        assertArrayEquals(new String[] {"", "", "ver"}, new String[] {ret.key, ret.value, ret.left});
        // A field without "=" comes back as a key with an empty value, and its "," is consumed.
        ret = XlwString.StrGetKeyValueAndCut("null,", "=", ",");
        assertArrayEquals(new String[] {"null", "", ""}, new String[] {ret.key, ret.value, ret.left});
        ret = XlwString.StrGetHeadAndCut(null, ":");
        assertArrayEquals(new String[] {"", "", ""}, new String[] {ret.key, ret.value, ret.left});

        Launch.StartApp();
        XlwSmartResponse.getInstance().DoSmartResponse("127.0.0.1", "wifi_notify::event=smartok,mac=" + controller.mac + ",cap=timer,\r\n");
        // Runs what the call posted to the main thread, so an empty prompt really means the reply
        // was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // This reply lacks a ver field; the next differs only by ver=1 and is accepted with count
        // 1.
        assertEquals("", Launch.Text(timer.get(), R.id.txt_prompt));
        XlwSmartResponse.getInstance().DoSmartResponse("127.0.0.1", "wifi_notify::event=smartok,mac=" + controller.mac + ",ver=1,cap=timer,\r\n");
        Launch.WaitForPrompt("Controller Found(count=(1): mac=" + controller.mac + ", ip=127.0.0.1");
    }
}
