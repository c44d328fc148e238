package com.welnelix.yf02.jni;

/** Type of SplashActivity.mudpthread, which nothing uses. */
public class udpthread {
}
