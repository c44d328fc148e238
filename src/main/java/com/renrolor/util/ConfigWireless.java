/*
 * Broadcasts a smart-config frame on one background thread. run queues DoSend, which builds the
 * lengths from the static ssid and key. It then sends zero-filled UDP datagrams of those lengths
 * to m_broadcast:PORT, one every 5 ms, cycling through the frame. Set ssid, key and timeOut before
 * calling run. stop ends the loop by zeroing timeOut, and cancel also interrupts the task.
 */
package com.renrolor.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Smart config: tells a controller that is not on a network yet the SSID and key of the home
 * Wi-Fi. Such a controller sees only the lengths of the datagrams in the air, so the frame travels
 * in lengths: GUIDE, 1 + SSID length, 1 + key length, 1 + each SSID byte, 1 + each key byte,
 * 1 + (sum of those bytes mod 256). The frame is sent again and again to the broadcast address
 * until timeOut.
 */
public class ConfigWireless {

    public final static int PORT = 25002;
    /** Length of the datagram that starts a frame; data lengths are 1 to 256. */
    public final static int GUIDE = 600;

    public static byte[] ssid = new byte[0];
    public static String key = "";
    /** Datagrams sent so far. */
    public static int progress = 0;
    /** Absolute time (ms) at which sending ends. */
    public static long timeOut = 0;

    private static ConfigWireless instance = null;
    private static ExecutorService service = Executors.newSingleThreadExecutor();
    private Future<?> future = null;

    public String m_broadcast = "255.255.255.255";

    private ConfigWireless() {
    }

    public static ConfigWireless getInstance() {
        if (instance == null) {
            instance = new ConfigWireless();
        }

        return instance;
    }

    public void run() {
        future = service.submit(new Runnable() {
            @Override
            public void run() {
                DoSend();
            }
        });
    }

    public void stop() {
        timeOut = 0;
    }

    public void cancel() {
        stop();
        if (future != null) {
            future.cancel(true);
        }
    }

    private void DoSend() {
        byte[] keyBytes = key.getBytes();
        // The frame has three header lengths, one length per data byte and one checksum. For
        // example, SSID "ab" and key "c" give 600, 3, 2, 98, 99, 100, then 1 + (294 & 0xff) = 39.
        int[] lengths = new int[4 + ssid.length + keyBytes.length];
        lengths[0] = GUIDE;
        lengths[1] = 1 + ssid.length;
        lengths[2] = 1 + keyBytes.length;
        int sum = 0;
        for (int i = 0; i < ssid.length + keyBytes.length; i++) {
            // The mask turns signed bytes into 0..255, which keeps every length within 1..256 and
            // inside the zeros buffer.
            int value = (i < ssid.length ? ssid[i] : keyBytes[i - ssid.length]) & 0xff;
            lengths[3 + i] = 1 + value;
            sum += value;
        }
        lengths[lengths.length - 1] = 1 + (sum & 0xff);

        byte[] zeros = new byte[GUIDE];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName(m_broadcast);
            // The clock is checked before each datagram, so a past or zeroed timeOut sends nothing
            // more. After the checksum the index wraps back to the guide.
            for (int i = 0; System.currentTimeMillis() < timeOut; i = (i + 1) % lengths.length) {
                socket.send(new DatagramPacket(zeros, lengths[i], address, PORT));
                progress++;
                // An interrupt from cancel during this pause ends sending through the catch.
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
        }
    }
}
