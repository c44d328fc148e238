/*
 * Stores one int for the app's whole lifetime; it is 0 until setCurIndex is called, and any value,
 * negative included, is kept as given.
 */
package com.welnelix.yf02.utils;

import android.app.Application;

/**
 * The application: holds the index of the light chosen on the Setting tab, which every command
 * of the Timer tab carries.
 */
public class DataManager extends Application {

	private int m_curIndex = 0;

	public int getCurIndex() {
		return m_curIndex;
	}

	public void setCurIndex(int index) {
		m_curIndex = index;
	}
}
