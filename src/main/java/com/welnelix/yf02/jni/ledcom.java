package com.welnelix.yf02.jni;

/** Type of SplashActivity.dataJNI, which nothing uses. */
public class ledcom {
}
