/*
 * The lights live in static fields so they can be stored while no instance is shown. Call
 * Get_Light_num before Get_Light_id, since only the latter redraws, and only while m_shown is set
 * between onResume and onPause. The chosen row is kept in the DataManager application object as a
 * list position.
 */
package com.welnelix.yf02.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnelix.yf02.utils.DataManager;

/**
 * Lists the lights that the controller's last reply named; picking one makes it the light that
 * the Timer tab's commands address.
 */
public class SettingActivity extends ListActivity
{
	private static int light_num = 0;
	private static int[] light_id = new int[10];
	private static SettingActivity m_shown = null;

	public static void Get_Light_num(int num)
	{
		// The count is clamped to 0..10 so ShowLights never reads past light_id: 12 becomes 10 and
		// -1 becomes 0.
		light_num = Math.max(0, Math.min(num, light_id.length));
	}

	public static void Get_Light_id(int[] ids)
	{
		// Ids beyond the ten slots are ignored, and slots that are not overwritten keep older ids.
		System.arraycopy(ids, 0, light_id, 0, Math.min(ids.length, light_id.length));
		if (m_shown != null) {
			m_shown.ShowLights();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_shown = this;
		ShowLights();
	}

	@Override
	protected void onPause()
	{
		m_shown = null;
		super.onPause();
	}

	private void ShowLights()
	{
		String[] names = new String[light_num];
		for (int i = 0; i < light_num; i++) {
			names[i] = "Light " + light_id[i];
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		getListView().setItemChecked(((DataManager) getApplicationContext()).getCurIndex(), true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		((DataManager) getApplicationContext()).setCurIndex(position);
	}
}
