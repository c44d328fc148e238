/*
 * Shows a splash screen, configures status checking on the shared XlwDevice singleton and starts a
 * device search. Two seconds after each resume it opens MainTabActivity and finishes. The switch
 * is a Runnable posted to a UI-thread Handler in onResume and cancelled in onPause. Leaving before
 * the delay ends prevents the launch, and coming back schedules a fresh one. The chosen controller
 * MAC is kept under "mac_used" in the private "AppData" preferences.
 */
package com.welnelix.yf02.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.EditText;

import com.renrolor.util.XlwDevice;
import com.welnelix.yf02.R;
import com.welnelix.yf02.jni.ledcom;
import com.welnelix.yf02.jni.udpthread;

public class SplashActivity extends Activity
{
	public String m_strMacUsed;
	public static ledcom dataJNI;
	public static udpthread mudpthread;
	public static EditText Sendtowifi;
	/**
	 * Created on the UI thread during construction, so posted runnables run there and may start
	 * activities.
	 */
	private Handler handler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);					
		ReadSetting();
		
		
	}
	
	@Override  
    protected void onResume() 
	{
        super.onResume();

        // Reloads the stored MAC just before leaving; an absent key leaves an empty string in
        // m_strMacUsed.
        Runnable runnable=new Runnable() 
        {
            @Override  
            public void run() 
            { 
            	LoadMac();
                Intent intent = new Intent(SplashActivity.this,MainTabActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        };
         //延迟时间
        handler.postDelayed(runnable, 2000);
    
	}

	@Override
	protected void onPause()
	{
		// Null removes every pending callback on this handler, cancelling a switch that has not
		// run yet.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	void ReadSetting()
	{
		XlwDevice.getInstance().SetStatusCheck(3000);

		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		LoadMac();
		XlwDevice.getInstance().DeviceSearch();
	}
	
	private void LoadMac()
	{
		String section = "AppData";
		SharedPreferences settings = getSharedPreferences(section,MODE_PRIVATE);
			m_strMacUsed = settings.getString("mac_used", "");
	}	
	private void SetMac(String mac)
	{
		m_strMacUsed = mac;

		String section = "AppData";
		SharedPreferences settings = getSharedPreferences(section,MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mac_used", m_strMacUsed);
		// commit writes synchronously, so the MAC is stored before DeviceConnect and the activity
		// switch.
		editor.commit();
	}
	private void DoChooseDevice()
	{
		// The array is sized from the device count at this moment; picking an entry stores that
		// MAC, connects to it and moves on.
		final String[] arrayMac = new String[XlwDevice.getInstance().DeviceCount()];
		for(int i=0;i<XlwDevice.getInstance().DeviceCount();i++)
		{
			arrayMac[i] = XlwDevice.getInstance().DeviceMacGet(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select controller");
		builder.setItems(arrayMac, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			SetMac(arrayMac[which]);
			XlwDevice.getInstance().DeviceConnect(arrayMac[which]);

            Intent intent = new Intent(SplashActivity.this,MainTabActivity.class);
            startActivity(intent);
            SplashActivity.this.finish();
		}
		});
		builder.create().show();	
	}
	  @Override
	  protected void onStop()
	    {
		   super.onStop();
	    }
}
