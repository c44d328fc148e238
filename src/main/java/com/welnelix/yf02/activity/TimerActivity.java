/*
 * Lets the user pick turn-on and turn-off times for the current light and sends them to the
 * controller as a fixed command frame. It also drives controller search, selection and SmartConfig
 * Wi-Fi setup through the XlwDevice singleton. Device callbacks and the one-second timer never
 * touch views directly: they store text in a field and post message 101 or 102 to MsgHandler,
 * which updates the TextViews on the UI thread. The times are kept both in "ip_save.cfg" and in
 * the "test" preferences. The selected MAC is shared with SplashActivity under "mac_used" in
 * "AppData".
 */
package com.welnelix.yf02.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrolor.util.XlwDevice;
import com.welnelix.yf02.R;
import com.welnelix.yf02.utils.DataManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class TimerActivity extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	EditText Turn_off_Time_Text;
	EditText Turn_on_Time_Text;
	ImageButton back_button_off;
	
		
		private Timer myTimer;
		private String m_strMacUsed;
		
		private long m_iTickSmartConfigStart = 0;
		private int m_iSmartconfigProgress = 0;
		private ArrayList<String> m_listMac = new ArrayList<String>();
		private String m_strPrompt;
		private TextView txtPrompt;
		private String m_strMacPrompt;
		private TextView txtMac;

		/**
		 * click_id names the field that opened the time picker, 3 for turn-on and 2 for turn-off;
		 * click_id_temp holds the field of the last sent command.
		 */
		volatile int click_id=0;
		volatile int click_id_temp=0;
		boolean connected = false;
		/**
		 * A linear scan keeps m_listMac free of duplicates; a MAC already present is ignored.
		 */
		private void AddMac(String mac)
		{
			for(int i=0;i<m_listMac.size();i++)
			{
				if(m_listMac.get(i).equals(mac))
					return;
			}
			m_listMac.add(mac);
		}
		/**
		 * Writes to txtMac directly, so it must run after DoInit has looked that view up; with no
		 * saved MAC the IP lookup is made for an empty string.
		 */
		private void LoadMac()
		{

			String section = "AppData";
			SharedPreferences settings = getSharedPreferences(section,MODE_PRIVATE);
				m_strMacUsed = settings.getString("mac_used", "");
				m_strMacPrompt = "MAC = " + m_strMacUsed +", ip = " + XlwDevice.getInstance().DeviceIpGet(m_strMacUsed);
				txtMac.setText(m_strMacPrompt);
		}	
		/**
		 * Unlike LoadMac, this updates txtMac through message 101 instead of setting the view
		 * itself.
		 */
		private void SetMac(String mac)
		{
			m_strMacUsed = mac;
			m_strMacPrompt = "MAC = " + m_strMacUsed +", ip = " + XlwDevice.getInstance().DeviceIpGet(m_strMacUsed);

			String section = "AppData";
			SharedPreferences settings = getSharedPreferences(section,MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
				editor.putString("mac_used", m_strMacUsed);
			editor.commit();
			MsgHandler.sendEmptyMessage(101);
		}
		/**
		 * Callable from the timer thread and device callbacks, because the view update is posted
		 * to MsgHandler as message 102 rather than done here.
		 */
		private void SetPrompt(String prompt)
		{
			Log.v("xlw",prompt);
			m_strPrompt = prompt;
			MsgHandler.sendEmptyMessage(102);	
		}
		 public int light_num;
		 int light_id;
		byte[] CMD;
		int[] CMD_INT;
		/**
		 * Filled from bytes 3 to 12 of each received frame and passed on to SettingActivity.
		 */
		public int[] light_id_array=new int [10];
		/**
		 * Starts a Timer thread that ticks every 1000 ms from now on. While a SmartConfig start
		 * time is set, it reports elapsed seconds and the library's progress value. After 60
		 * seconds it clears the start time, which stops the reports.
		 */
		private void MySetTimer()
		{
			myTimer = new Timer(); 

			    TimerTask mytask = new TimerTask() 
			    { 
			      @Override
			      public void run() 
			      {
			          // Copied to a local so the zero check and the elapsed arithmetic use one
			          // value even if the UI thread clears the field meanwhile; start 10000 and
			          // now 25500 give 15 seconds by integer division.
			          long tickStart = m_iTickSmartConfigStart;
			          if(tickStart>0)
			          {
				    	  if((System.currentTimeMillis() - tickStart) > 60*1000)
				    	  {
				    		  m_iTickSmartConfigStart = 0;

				    	  }
				    	  else
				    	  {
				    		  m_iSmartconfigProgress = XlwDevice.getInstance().SmartConfigProgressGet();
				    		  SetPrompt(String.format("SmartConfig passed= %d sec, packet = %d", (System.currentTimeMillis() - tickStart)/1000, m_iSmartconfigProgress));
				    	  }
			          }
			      }
			    };
			 
			    myTimer.schedule(mytask, 0, 1000); 

		}
		/**
		 * Built during construction on the UI thread, so handleMessage runs there and may touch
		 * views. Message 100 stops SmartConfig and clears its start time, 101 shows m_strMacPrompt
		 * and 102 shows m_strPrompt.
		 */
		public Handler MsgHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) 
	        {
	            super.handleMessage(msg);
	            if(msg.what==100)
	            {
	            	XlwDevice.getInstance().SmartConfigStop();
	        		m_iTickSmartConfigStart = 0;

	            }
	            if(msg.what == 101)
	            {
	            	txtMac.setText(m_strMacPrompt);
	            }
	            if(msg.what == 102)
	            {
	            	txtPrompt.setText(m_strPrompt);
	            }
	        }
	    };
  
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_controller);
    	back_button_off=(ImageButton)findViewById(R.id.back_button);
    	Turn_on_Time_Text=(EditText)findViewById(R.id.TURN_ON_TIME);
    	Turn_off_Time_Text=(EditText)findViewById(R.id.TURN_OFF_TIME);
    	// TYPE_NULL keeps the soft keyboard closed, so the times change only through the picker
    	// dialog.
    	Turn_on_Time_Text.setInputType(InputType.TYPE_NULL);
    	Turn_off_Time_Text.setInputType(InputType.TYPE_NULL);
    	final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);  
 
        DataManager Data_application=(DataManager)getApplicationContext();
        // Index of the current light, written into byte 3 of every command.
        light_id=Data_application.getCurIndex();
    	

		Turn_on_Time_Text.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Resetting click_id_temp to 0 makes the next pick differ from the last sent
				// state, so it is always sent even with the same hour and minute; returning true
				// consumes the touch.
				click_id=3;
				click_id_temp=0;
				showDialog(TIME_DIALOG_ID);
				return true;
			}
						
		});
		
		Turn_off_Time_Text.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				click_id=2;
				click_id_temp=0;
				showDialog(TIME_DIALOG_ID);
				return true;
			}
						
		});
 
        back_button_off.setOnClickListener(new View.OnClickListener() {
      	  public void onClick(View v) {
      	    	  finish();
      	    		SaveSetting();
      	      }
      	     });   
		// load runs after ReadSetting and always sets both texts, either from the file or to the
		// defaults. Its values therefore replace the texts ReadSetting set, while the background
		// colours ReadSetting chose stay.
		ReadSetting();
		load();
		
		DoInit();
	}
	
    static final int TIME_DIALOG_ID = 0;
    private int mHour;
    private int mMinute;
    private int mHour_temp;
    private int mMinute_temp;



    /**
     * Formats the pick as the hour plus a two-digit minute, so 9 and 5 give "9:05" and 18 and 0
     * give "18:00". The text goes into the field named by click_id. Page 0x0a is sent only when
     * the hour, minute or target field differs from the last send.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
                {
                    String sTime;
                    mHour = hourOfDay;
                    mMinute = minute;
                    String sHour = String.valueOf(mHour);
                    String sMinute = String.valueOf(mMinute);
                    if (mMinute < 10) 
                    {
                        if (mMinute == 0) {
                            sTime = sHour + ":" + "00";
                        } 
                        else 
                        {
                            sTime = sHour + ":" + "0" + sMinute;
                        }
                    } 
                    else 
                    {
                        sTime = sHour + ":" + sMinute;
                    }
                    
                    if(click_id==3)
                    {
                    	Turn_on_Time_Text.setText(sTime);
                    }
                    else if(click_id==2)
                    {
                    	Turn_off_Time_Text.setText(sTime);
                    }
            		// The remembered copies are updated before sending, so picking the same value
            		// again for the same field sends nothing.
            		if(mHour_temp!=mHour||mMinute_temp!=mMinute||click_id_temp!=click_id)
            		{
            			mHour_temp=mHour;
            			mMinute_temp=mMinute;
            			click_id_temp=click_id;
            			Timer_Send_Data(0x0a);
            		}
                    
                }
    };
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	
	/**
	 * Wires the five buttons and looks up the two prompt views. It then installs the device
	 * listener, starts status checking and the progress timer, and loads the stored MAC last,
	 * which needs txtMac to exist.
	 */
	public void DoInit()
	{

		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_use).setOnClickListener(this);
		findViewById(R.id.btn_smartstart).setOnClickListener(this);
		findViewById(R.id.btn_smartsetting).setOnClickListener(this);
		findViewById(R.id.btn_smartstop).setOnClickListener(this);
		txtPrompt = (TextView)findViewById(R.id.txt_prompt);
		txtMac = (TextView)findViewById(R.id.txt_mac);

		XlwDevice.getInstance().SetXlwDeviceListener
		(new XlwDevice.XlwDeviceListener() {			
			
			@Override
			public void onStatusChange(String mac, int status) {
				SetPrompt(String.format("Controller Changed: mac=%s, status=%d", mac,status));
				
			}
			
			@Override
			public boolean onSmartFound(String mac, String ip, String version, String capability) {

				// Clearing the start time ends the timer's progress reports once a controller has
				// answered SmartConfig.
				m_iTickSmartConfigStart = 0;
				AddMac(mac);
	    		XlwDevice.getInstance().SmartConfigStop();
				SetPrompt(String.format("Controller Found(count=(%d): mac=%s, ip=%s", m_listMac.size(),mac, ip));
				
				return true;
			}
			
			@Override
			public boolean onSearchFound(String mac, String ip, String version, String capability, String vid) {
				SetPrompt(String.format("Found Controller, mac=%s, ip=%s", mac,ip));

				return true;
			}
			
			@Override
				public void onReceive(String mac, byte[] buffer, int len)
				{
					// A frame needs at least 13 bytes, with a length no larger than the buffer:
					// byte 2 is the light count and bytes 3 to 12 are ten light ids. Bytes are
					// signed, so values above 127 arrive as negatives.
					if(buffer == null || len < 13 || len > buffer.length)
						return;
					light_num=buffer[2];
					for(int i=0;i<10;i++)
					light_id_array[i]=buffer[i+3];
					SettingActivity.Get_Light_num(light_num);

					SettingActivity.Get_Light_id(light_id_array);
				}
			
			// Maps each known XlwDevice error code to a readable prompt; any other code is shown
			// as its number.
			@Override
			public void onSendError(String mac, int sn, int err) {
				if(err==XlwDevice.ERR_BUSY)
					SetPrompt(String.format("mac=%s, sn=%d, send busy",mac, sn));
				else if(err==XlwDevice.ERR_TIMER_OUT)
					SetPrompt(String.format("mac=%s, sn=%d, send time out",mac, sn));
				else if(err==XlwDevice.ERR_MAC_INVALID)
					SetPrompt(String.format("mac=%s, sn=%d, device mac invalid",mac, sn));
				else if(err==XlwDevice.ERR_DEVICE_OFFLINE)
					SetPrompt(String.format("mac=%s, sn=%d, device offline",mac, sn));
				else if(err==XlwDevice.ERR_IP_NOT_EXIST)
					SetPrompt(String.format("mac=%s, sn=%d, device not in local network",mac, sn));
				else
					SetPrompt(String.format("mac=%s, sn=%d, err=%d",mac, sn, err));

			}
		});

		XlwDevice.getInstance().SetStatusCheck(3000);

		MySetTimer();
		LoadMac();
	}
	 @Override  
		public void onPause()
		{
		 // Writes the time texts to "ip_save.cfg" every time the activity leaves the foreground.
		 save();
		 super.onPause();
		}
	 

	@Override
	public void onClick(View v) 
	{
		
		
		if(v.getId()==R.id.btn_search)
		{
			XlwDevice.getInstance().DeviceSearch();
		}
		if(v.getId()==R.id.btn_use)
		{
			DoChooseDevice();
		}
		if(v.getId()==R.id.btn_smartstart)
		{



			// Sends the current times with page 0x0c instead of the 0x0a used after a pick.
			Timer_Send_Data(0x0c);
	
		}
		if(v.getId()==R.id.btn_smartsetting)
		{
			DoSmartConfigStart();
		}
		if(v.getId()==R.id.btn_smartstop)
		{
			Log.v("lxw","stop smartconfig()");
			// Clearing the start time here also stops the timer's progress prompts.
			m_iTickSmartConfigStart = 0;
    		XlwDevice.getInstance().SmartConfigStop();
		}
	}
	
	
	private void uiState(boolean isOpen)
	{

	}
 

	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case TIME_DIALOG_ID:
	        return new TimePickerDialog(this, mTimeSetListener, mHour,
	                mMinute, true);
	    }
	    return null;
		}

	/**
	 * Lists the MACs known to XlwDevice. Picking one persists it through SetMac, connects to it
	 * and shows the connect return code.
	 */
	private void DoChooseDevice()
	{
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
			int iRet = XlwDevice.getInstance().DeviceConnect(arrayMac[which]);
			SetPrompt(String.format("device mac = %s, ret = %d", arrayMac[which],iRet));
		}
		});
		builder.create().show();	
	}
	private void DoSmartConfigStart()
	{
		
		final EditText inputPass = new EditText(this);
		WifiManager wifiManager =(WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled())
		{
			SetPrompt("Wifi is not open");
		}
		else
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssidNow = wifiInfo.getSSID();
			// Android reports a normal SSID wrapped in double quotes, so a leading quote causes
			// the first and last characters to be dropped: the name home in quotes becomes home.
			if(ssidNow!=null && ssidNow.length()>0 )
			{
				String strHead = ssidNow.substring(0, 1);
				if (strHead.equals("\"")){
					ssidNow = ssidNow.substring(1, ssidNow.length()-1);
				}
				final String ssidUse = ssidNow;	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("ssid:" + ssidUse);
				builder.setView(inputPass);
				builder.setNegativeButton("Cancel", null);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						
						// The 60*1000 timeout matches the timer's 60-second window; only on
						// success is the start time set, which starts the progress reports.
						if(!XlwDevice.getInstance().SmartConfigStart(ssidUse,
								inputPass.getText().toString(),60*1000))
						{
				    		SetPrompt("Setting Failed, mabey is start by another app");
						}
						else
						{
							m_iTickSmartConfigStart = System.currentTimeMillis();
						}
					}
					});
				builder.show();
			}
			else
			{
				SetPrompt("Wifi is not open");
			}
		}
		
		
		
		
	}
//==============================================
	public void save()
	 {
		System.out.println("save()");
		  // Stores both texts as turn_on and turn_off in the private file "ip_save.cfg", replacing
		  // its content; file errors are caught and ignored.
		  Properties properties = new Properties();
		  
		    String turn_on_string=Turn_on_Time_Text.getText().toString();
		    String turn_off_string=Turn_off_Time_Text.getText().toString();

		    properties.put("turn_on", turn_on_string);
		    properties.put("turn_off", turn_off_string);
		    
		    try 
		     {
		    	 FileOutputStream Stream_theme;
		         //第一个参数为文件名 第二个为文件的打开模式  
		         Stream_theme = openFileOutput("ip_save.cfg", Context.MODE_PRIVATE); 
			    	  
			      properties.store(Stream_theme,"");
			      Stream_theme.close();
		        
		     } 
		     
		     catch (FileNotFoundException e) 
		     {
			
		     }
		     catch (IOException e) 
		     {

		     }
	 }

	    /**
	     * Reads the same file back; a missing or unreadable file sets 18:00 and 22:00 and returns
	     * before any property lookup.
	     */
	    void load()
	    {
	    	
		    Properties properties = new Properties();
		    
		     
		    try 
		    {
		    	FileInputStream Stream_theme;
		         Stream_theme = openFileInput("ip_save.cfg");
		         properties.load(Stream_theme);
		        
		    }
		    catch (FileNotFoundException e)
		    {
		       Turn_on_Time_Text.setText("18:00");
		       Turn_off_Time_Text.setText("22:00");
			
		       return;
		    } 
	        catch (IOException e)
		    {
	        	Turn_on_Time_Text.setText("18:00");
		        Turn_off_Time_Text.setText("22:00");
	        	
		        return;
		    }
	        

		    


		            String turn_on_string=properties.getProperty("turn_on");
		            String turn_off_string=properties.getProperty("turn_off");
		           	Turn_on_Time_Text.setText(turn_on_string);		     
		           	Turn_off_Time_Text.setText(turn_off_string);

	    }
	         /**
	          * Clears the whole "test" preferences, then writes the MAC and the trimmed times;
	          * commit writes synchronously.
	          */
	         void SaveSetting()
	     	//记忆控制器MAC
	    	 {
		    	 	
		    		SharedPreferences mySharedPreferences = getSharedPreferences("test",Activity.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = mySharedPreferences.edit();
		    			
		    			String turn_on_string=Turn_on_Time_Text.getText().toString().trim();
		            	String turn_off_string=Turn_off_Time_Text.getText().toString().trim();
		    		
		    		editor.clear();
		    		
		    		editor.putString("macstring", m_strMacUsed);
		     		editor.putString("turnontime", turn_on_string);   	
		     		editor.putString("turnofftime", turn_off_string); 
		     		
	    			editor.commit();  
	    			
	    		
	    	 }
	    	 /**
	    	  * Restores the same three values; a field with saved text gets an opaque grey
	    	  * background and an empty one opaque white.
	    	  */
	    	 void ReadSetting()
	    	 {
	     		//创建SharedPreferences对象 
			        SharedPreferences sharedPreferences = getSharedPreferences("test",MODE_PRIVATE);
			        
			        m_strMacUsed=sharedPreferences.getString("macstring", "");

			        
			        Turn_on_Time_Text.setText(sharedPreferences.getString("turnontime", ""));

			        
			        Turn_off_Time_Text.setText(sharedPreferences.getString("turnofftime", ""));

				     if(!Turn_on_Time_Text.getText().toString().trim().equals(""))
				     {
				    	 Turn_on_Time_Text.setBackgroundColor(0xffaaaaaa);
				     }
				     else
				     {
				    	 Turn_on_Time_Text.setBackgroundColor(0xffffffff);
				     }
				     
				     if(!Turn_off_Time_Text.getText().toString().trim().equals(""))
				     {
				    	 Turn_off_Time_Text.setBackgroundColor(0xffaaaaaa);
				     }
				     else
				     {
				    	 Turn_off_Time_Text.setBackgroundColor(0xffffffff);
				     }
	    	 }
	/**
	 * Turns a decimal 0 to 99 into packed BCD with one digit per nibble: 45 becomes 4*16+5 = 69,
	 * which is 0x45.
	 */
	int ChangeValue(int c_value)
	{
		   return c_value/10*16 + c_value%10;
	}
	 /**
	  * Builds a 20-byte frame. It holds three fixed header bytes, the light index and the page
	  * argument. Next come the picked hour and minute and the current hour, minute and second, all
	  * in BCD, then click_id and zeros. Bytes 17 to 19 are never written and stay zero from array
	  * creation.
	  */
	 public void Timer_Send_Data(int page)
		{
		 	Calendar c_temp = Calendar.getInstance();
		 	int hour_temp=c_temp.get(Calendar.HOUR_OF_DAY);
		 	int min_temp=c_temp.get(Calendar.MINUTE);
		 	int sec_temp=c_temp.get(Calendar.SECOND);	  
		 	
			CMD=new byte[20];
			CMD_INT=new int[20];
			CMD_INT[0]=0x77;
			CMD_INT[1]=0x68;
			CMD_INT[2]=0xAB;
			CMD_INT[3]=light_id;
			CMD_INT[4]=page;
			CMD_INT[5] = ChangeValue(mHour);
			CMD_INT[6] = ChangeValue(mMinute);
			CMD_INT[7]=ChangeValue(hour_temp);
			CMD_INT[8]=ChangeValue(min_temp);
			CMD_INT[9]=ChangeValue(sec_temp);
			CMD_INT[10] = click_id;
			CMD_INT[11]=0;
			CMD_INT[12]=0;
			CMD_INT[13]=0;
			CMD_INT[14]=0;
			CMD_INT[15]=0;
			CMD_INT[16]=0;

			for(int i=0;i<17;i++)
			{
					CMD[i]=0;
			}	
			for(int i=0;i<17;i++)
			{
					// byteValue keeps the low eight bits, so 0xAB is stored as the signed byte -85
					// with the same bit pattern.
					CMD[i]=Integer.valueOf(CMD_INT[i]).byteValue();
			}
			// Sent to the MAC loaded from "AppData", which is an empty string when none has been
			// chosen.
			XlwDevice.getInstance().DoSend(m_strMacUsed, CMD, 20);
		}
	@Override  
    protected void onResume() 
    {
        super.onResume();

         DataManager Data_application=(DataManager)getApplicationContext();
         // Re-read on every resume, so commands carry the current light index.
         light_id=Data_application.getCurIndex();
	         }
	 

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Both the timer thread and the listener would otherwise outlive the activity; cancelling
		// and clearing them stops callbacks into a destroyed activity.
		myTimer.cancel();
		XlwDevice.getInstance().SetXlwDeviceListener(null);
		super.onDestroy();
	}
}
