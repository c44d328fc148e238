/*
 * Fills the tab host with two tabs whose content is an Intent, so TimerActivity and
 * SettingActivity each run inside their own tab.
 */
package com.welnelix.yf02.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/** The main screen: a Timer tab and a Setting tab. */
public class MainTabActivity extends TabActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("timer").setIndicator("Timer")
				.setContent(new Intent(this, TimerActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("setting").setIndicator("Setting")
				.setContent(new Intent(this, SettingActivity.class)));
	}
}
