/*
 * Runs smart config from the Timer tab. With Wi-Fi on, the SSID and the typed password must reach
 * the controller stub, which answers, and the password must never appear in the log. With Wi-Fi
 * off, only a prompt shows. Stop must halt sending while no controller answers.
 */
package com.welnelix.yf02.activity;

import static com.welnelix.yf02.activity.Launch.controller;
import static com.welnelix.yf02.activity.Launch.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.renrolor.util.XlwDevice;
import com.welnelix.yf02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

    /** Wi-Fi on (SSID HomeNet) or off, Smart Config pressed on the started app, the password typed and Ok pressed. */
    private static void SmartConfig(boolean wifi, String password) throws Exception {
        WifiManager wifiManager = (WifiManager) timer.get().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(wifi);
        // The shadow WifiInfo supplies the SSID that the dialog title and the sent frame both
        // carry.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifiManager).setConnectionInfo(info);
        // Cleared so that a null dialog below means none was opened, as happens with Wi-Fi off,
        // and the password step is skipped.
        ShadowAlertDialog.reset();

        timer.get().findViewById(R.id.btn_smartsetting).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            assertEquals("ssid:HomeNet", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void smartConfigTellsControllerSsidAndKey() throws Exception {
        Launch.StartApp();
        SmartConfig(true, "secret12");
        // count=(1) because second has smart-config mode off and does not answer.
        Launch.WaitForPrompt("Controller Found(count=(1): mac=" + controller.mac + ", ip=127.0.0.1");
        assertEquals("HomeNet", controller.ssid);
        assertEquals("secret12", controller.key);
        // No log line may contain the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret12"));
        }
    }

    @Test
    public void wifiOff() throws Exception {
        Launch.StartApp();
        SmartConfig(false, null);
        Launch.WaitForPrompt("Wifi is not open");
    }

    @Test
    public void stopEndsSending() throws Exception {
        Launch.StartApp();
        // With no controller in smart-config mode nothing answers, so sending goes on until
        // stopped; the flag is restored in finally.
        controller.smartMode = false;
        try {
            SmartConfig(true, "secret12");
            Launch.WaitForPrompt("SmartConfig passed= ");
            timer.get().findViewById(R.id.btn_smartstop).performClick();
            // The wait lets a step already under way finish; the two progress reads, 300 ms apart,
            // must then match.
            Thread.sleep(100);
            int sent = XlwDevice.getInstance().SmartConfigProgressGet();
            Thread.sleep(300);
            assertEquals(sent, XlwDevice.getInstance().SmartConfigProgressGet());
        } finally {
            controller.smartMode = true;
        }
    }
}
