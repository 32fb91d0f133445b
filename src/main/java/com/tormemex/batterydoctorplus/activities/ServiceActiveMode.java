/*
 * Runs a background task every 5 seconds that applies the selected power mode: it turns Wi-Fi,
 * mobile data and Bluetooth off while the screen is off and back on when it is on, applies
 * low-battery settings once the stored charge reaches the alert level, and in advanced mode can
 * limit radio changes to a nightly window. Each tick rereads preferences, applies the mode,
 * measures one second of traffic, then samples the radio state. Static flags hold which radios the
 * user had on and which one-shot actions have fired, so those actions happen once per trigger
 * rather than every tick.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceActiveMode extends Service 
{ 
	/**
	 * These start values are replaced by readChargeVal in onCreate and by readValues on each tick
	 * before any mode logic reads them.
	 */
	int chargeVal=110,lowBatteryAlert=-10,brightnessVal=255,oldBrightnessVal=255,screenTimeOut=60000;
	/**
	 * Static, so these one-shot flags are shared by all instances in the process; true means the
	 * action may run on its next trigger.
	 */
	static boolean flagBrightnessControl=true,wifiDisabledByApp=false,flagLowBattery=true;
	
	/**
	 * Sampled only while the screen is on, so after the service turns a radio off with the screen
	 * off, these still hold the user's choice and tell the setters to turn that radio back on
	 * later.
	 */
	private static boolean wifiEnabledByUser,blueToothEnabledByUser,dataEnabledByUser;
    int globalStartHour,globalStartMin,globalEndHour,globalEndMin;
    boolean advancedModeWifi,advancedModeMobileData,advancedModeBluetooth,advancedModeScreenTimeout,advancedModeScreenBrightness,advancedModeNightSchedule,advancedModeLowBatterySettings;
	private String modeName;
	long receivedBytesKbps=0; 
	long sentBytesKbps=0;
	private ScheduledExecutorService scheduleTaskExecutor;
	
	
	
	 	/**
	 	 * Both branches read the same file named prefs; MODE_MULTI_PROCESS makes later reads
	 	 * reload values another process wrote.
	 	 */
	 	private SharedPreferences getMyPrefrences(Context mContext) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    return getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		 }
		else { return getSharedPreferences("prefs", Context.MODE_PRIVATE); }
		
	}
	
	 void readValues() {		
		
		readChargeVal();
		final SharedPreferences prefs = getMyPrefrences(getApplicationContext());
		// Per-mode keys append the mode name, e.g. the default Normal reads
		// setting_low_batteryNormal, defaulting to 20, with brightness 150 and a 30000 ms timeout.
		String modeName = prefs.getString("selected_modename", "Normal");
		lowBatteryAlert = prefs.getInt("setting_low_battery"+modeName, 20);
		brightnessVal = prefs.getInt("setting_brightness_value"+modeName, 150);
		screenTimeOut = prefs.getInt("setting_screen_timeout"+modeName, 30000);
		
		globalStartHour = prefs.getInt("setting_start_hour"+modeName, 0);
        globalStartMin = prefs.getInt("setting_start_min"+modeName, 0);
        globalEndHour = prefs.getInt("setting_end_hour"+modeName, 6);
        globalEndMin = prefs.getInt("setting_end_min"+modeName, 0);
        
		// Advanced options carry no mode suffix, so all modes share them.
		advancedModeWifi = prefs.getBoolean("advanced_wifi",false);
		advancedModeMobileData = prefs.getBoolean("advanced_mobile_data",false);
		advancedModeBluetooth = prefs.getBoolean("advanced_bluetooth",false);
		advancedModeScreenTimeout = prefs.getBoolean("advanced_screen_timeout",false);
		advancedModeScreenBrightness = prefs.getBoolean("advanced_brightness",false);
		advancedModeLowBatterySettings = prefs.getBoolean("advanced_low_battery_settings",false);
		advancedModeNightSchedule = prefs.getBoolean("advanced_night_schedule", false);
		 
		// Here this.modeName still holds the previous tick's mode, and the local variable shadows
		// it. A mode switch resets the timeout to 30000 ms and rearms both one-shot flags.
		// onCreate sets the field before the first tick, so it is non-null here.
		if(!this.modeName.equals(modeName)){
			setTimeout(30000, getApplicationContext());
			flagLowBattery=true;
			flagBrightnessControl=true;
		 }
		 // A new brightness value rearms the flag so setBrightness applies it once more.
		 if(oldBrightnessVal!=brightnessVal){
			 flagBrightnessControl=true;
		 }
		this.modeName=modeName;
		oldBrightnessVal=brightnessVal;
	}
	
	 int getScreenTimeOut(){
		// Falls back to 60000 ms when the system setting is missing.
		int timeOut = 60000;
		try {
			timeOut =Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return timeOut;
	}

	
	 void readChargeVal() {
		  // Charge comes from this stored value, default 25, reread on every tick; the battery
		  // itself is not queried here.
		  chargeVal = getMyPrefrences(getApplicationContext()) .getInt("battery_level", 25);
	}
	


	@Override
	public IBinder onBind(Intent intent) { 
		return null; 
	} 

	 @Override 
	public void onCreate() 
	{ 
		    super.onCreate(); 
		   
			// One task per service instance; later start commands reuse it. It runs at once and
			// then every 5 s. Each run blocks about 1 s in
			// calculateDataTransmission. readValues must come before setMode so the current mode
			// and limits are used. setNetworkValues runs last so the user's radio state is sampled
			// after this tick's changes.
			scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
			 setNetworkValues(getApplicationContext(),0);
			 modeName = getMyPrefrences(getApplicationContext()).getString("selected_modename", "Normal");
			 readChargeVal();
		    	scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
		    	      public void run() {
		    	    	  readValues();
		    	  			setMode(modeName, getApplicationContext()); 	
		    	  				calculateDataTransmission(getApplicationContext());	    	    	  	    
		    	  		setNetworkValues(getApplicationContext(), 0);
		    	 }
		    	    }, 0, 5, TimeUnit.SECONDS);
	}
	 
	

	 
	@Override 
	  public int onStartCommand(Intent intent, int flags, int startId) {
	     // START_STICKY lets the system recreate the service after it is killed, and the new
	     // onCreate schedules a fresh task.
	     return START_STICKY; 
	  }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts a tick sleeping in calculateDataTransmission; the interruption is
		// caught there and the rest of that tick still runs.
		scheduleTaskExecutor.shutdownNow();
	}
	    
	    public void setNetworkValues(Context mContext,int sleepValue){
	    	 if(isScreenOn(mContext)){
		    	 wifiEnabledByUser=isWifiEnabled(mContext);
		    	 blueToothEnabledByUser=isBlueToothEnabled();
		    	 dataEnabledByUser=isMobileDataEnabled(mContext);
	    	 }
	     
	    }
	    
	    
	    
	    private boolean isWifiEnabled(Context mContext){
	    	boolean wifiEnabled=false;
	    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
	    		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		    	// Enabling counts as on, so a radio the user is just turning on is kept as the
		    	// user's choice.
		    	if(wifiManager.isWifiEnabled() || wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLING ||wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
		    		wifiEnabled =true;
	    	 }
	    	return wifiEnabled;
	    }
	    private boolean isBlueToothEnabled(){
	    	boolean blueToothEnabled=false;
	    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
	    		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    		if(mBluetoothAdapter.isEnabled())
	    			blueToothEnabled=true;
	    	}
			return blueToothEnabled;
	    }
	    protected boolean isMobileDataEnabled(Context mContext){
	    	boolean isMobileDataEnabled=false;
	    	 final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    	// Only a connected data state counts; data that is on but not connected reads as
		    	// off, so settingMobileData leaves it alone.
		    	if(tm.getDataState()==TelephonyManager.DATA_CONNECTED)	    				   			
		    		isMobileDataEnabled=true;
	    	return isMobileDataEnabled;
	    } 
	    boolean isDownloadingViaMobileData(Context mContext){
	    	final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    	// True only for the suspended state; setMobileDataEnabled makes no change while it
	    	// holds.
	    	if(tm.getDataState()==TelephonyManager.DATA_SUSPENDED)	    				   			
	    		return true;
	    	else
	    		return false;
	    }
	    
		void calculateDataTransmission(Context mContext) {
		
			// Byte totals across all interfaces are read one second apart, so the difference
			// divided by 1000 is roughly kB per second; e.g. 12000 bytes received gives 12. The
			// sleep holds the tick for that second.
			long TotalRxBeforeTest = TrafficStats.getTotalRxBytes();
			long TotalTxBeforeTest = TrafficStats.getTotalTxBytes();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			
				e.printStackTrace();
			}
		
			long TotalTxAfterTest = TrafficStats.getTotalTxBytes();
			long TotalRxAfterTest = TrafficStats.getTotalRxBytes();
		
			receivedBytesKbps = ((TotalRxAfterTest - TotalRxBeforeTest) / 1000);
			sentBytesKbps = ((TotalTxAfterTest- TotalTxBeforeTest) / 1000);
			
		}
		
		private void setMode(String mode,Context mContext) {
			// Prefix checks, so any name starting with one of these strings picks that mode; names
			// matching no prefix change nothing.
			if(mode.startsWith("General Power Saving"))
				setPowerSavingMode(mContext);
			else if (mode.startsWith("Intelligent"))
				setIntelligentMode(mContext);
			else if(mode.startsWith("Advanced Mode"))
				setAdvancedMode(mContext);
			else if(mode.startsWith("Normal"))
				setNormalMode(mContext);
			
		}
		
		private void setNormalMode(Context mContext) {
								
		
		}

	    private void setPowerSavingMode(Context mContext) {
	    	// Low-battery settings are applied once per drop to or below the alert level. The drop
	    	// and brightness flags are rearmed when charge is above the level or the mode changes.
	    	if(chargeVal <= lowBatteryAlert){
	    		if(flagLowBattery){
	    			setLowBatterySettings(lowBatteryAlert,mContext);
	    			flagLowBattery=false;
	    		}
	    	}
	    	else{	
				// Above the alert level the screen-based Wi-Fi and data rules run on every tick;
				// this mode leaves Bluetooth as it is.
				flagLowBattery=true;
				flagBrightnessControl=true;
		    	setWifiMode(isScreenOn(mContext),mContext);
		    	settingMobileData(mContext,isScreenOn(mContext));	
	    	}
			
			}
	    
			private void setIntelligentMode(Context mContext) {

				if(chargeVal <= lowBatteryAlert){
		    		if(flagLowBattery){
		    			setLowBatterySettings(lowBatteryAlert,mContext);
		    			flagLowBattery=false;
		    		}
		    	}
		    	else{	
					// As in the power saving mode, but Bluetooth also follows the screen.
					flagLowBattery=true;
					flagBrightnessControl=true;
					setWifiMode(isScreenOn(mContext),mContext);			
					settingMobileData(mContext,isScreenOn(mContext));	
					setBlueTooth(isScreenOn(mContext));
		    	}
			}
			private void setAdvancedMode(Context mContext) {
	    						
				 // Like the other modes: once per drop to or below the alert level, when the option
				 // is on.
				 if(advancedModeLowBatterySettings && chargeVal<=lowBatteryAlert){
					 if(flagLowBattery){
			    			setLowBatterySettings(lowBatteryAlert,mContext);
			    			flagLowBattery=false;
			    	  }
				 }	    			
		    	else{	
					// This branch also runs whenever the low-battery option is off, rearming both
					// flags on every tick.
					flagLowBattery=true;				
					flagBrightnessControl=true;
		    	}
				// When enabled, the night schedule replaces the per-radio toggles below. It is
				// skipped while low-battery handling is on and charge is at or under the alert level.
				if(advancedModeNightSchedule){
					if(!advancedModeLowBatterySettings || chargeVal>lowBatteryAlert)
							setNightSchedule(mContext);
				}
				else{
					if(advancedModeWifi)
							setWifiMode(isScreenOn(mContext),mContext);
				
					if(advancedModeMobileData)
							settingMobileData(mContext,isScreenOn(mContext));
				
					if(advancedModeBluetooth)
							setBlueTooth(isScreenOn(mContext));
				}
				
			}
				
			
			
		    private boolean isScreenOn(Context mContext) {
				final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				return pm.isScreenOn(); // check if screen is on
			 }
	    
		
			
			
			
				
				
				/**
				 * Only Wi-Fi the user had on is touched. With the screen off it goes off only when
				 * the last sample was under 5 kB/s received and 2 kB/s sent, e.g. 3 and 1 turn it
				 * off but 6 and 0 keep it on; with the screen on it is turned back on.
				 */
				private void setWifiMode(Boolean isScreenOn,Context mContext) {
					if(wifiEnabledByUser){
						WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						
				    	if(!isScreenOn){
				    		// only switch off when there is hardly any traffic
				    		if(receivedBytesKbps<5 && sentBytesKbps<2 && wifiManager.isWifiEnabled())
				    			wifiManager.setWifiEnabled(isScreenOn);
				    	}else{
				    		if(!wifiManager.isWifiEnabled())
				    			wifiManager.setWifiEnabled(isScreenOn);
				    	}		    
					}
					
				}
				
				private void setBlueTooth(boolean isScreenOn) {
					// Acts only when the user had Bluetooth on, and calls enable or disable every
					// time, even if already in that state.
					if(blueToothEnabledByUser){
					final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
			    	if(isScreenOn)
			    		mBluetoothAdapter.enable();
			    	else
			    		mBluetoothAdapter.disable();
					}
				}
				

				/**
				 * Passing false to each radio setter takes the screen-off path, so Wi-Fi still
				 * needs low traffic to go off. Brightness and timeout depend on their advanced
				 * options only when the mode name is exactly Advanced Mode; other modes apply
				 * both. Brightness is applied only while its flag is set.
				 */
				private void setLowBatterySettings(int setPoint,Context mContext) {
					
					if(chargeVal<=setPoint){
						
				    	setWifiMode(false,mContext);
				    	setBlueTooth(false);							
						settingMobileData(mContext,false);
						if(modeName.equals("Advanced Mode")){
							if(advancedModeScreenBrightness)
								 setBrightness(brightnessVal,mContext);
						}else{
							 setBrightness(brightnessVal,mContext);
						}
						 if(modeName.equals("Advanced Mode")){
								if(advancedModeScreenTimeout)
									 setTimeout(screenTimeOut,mContext);
							}else{
								setTimeout(screenTimeOut,mContext);
							}
				    	
					}
					else{
						flagBrightnessControl=true;
					}
				}

				void settingMobileData(Context mContext,boolean isScreenOn){
					// Acts only when data was connected at the last screen-on sample.
					if(dataEnabledByUser){
							setMobileDataEnabled(mContext, isScreenOn);	
					}
				}
			    protected void setMobileDataEnabled(Context context, boolean enabled) {
			    	
			    	// The change goes through the ConnectivityManager's private mService object
			    	// and its setMobileDataEnabled(boolean), found by reflection; any failure
			    	// there is printed and otherwise ignored.
			    	if(!isDownloadingViaMobileData(context)){
			        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				        try{
				        final Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
				        iConnectivityManagerField.setAccessible(true);
				        Object iConnectivityManager = iConnectivityManagerField.get(conman);
				        final Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
				        final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				        setMobileDataEnabledMethod.setAccessible(true);		        
				     
				        setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
				        }catch (Exception e) {
							e.printStackTrace();
						}
			    	}
			    }
			
			
			
			
			private void setBrightness(int  brightValue,Context mContext) {
				if(flagBrightnessControl){
				
					// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; the
					// value reaches ActivityDummy as the brightness extra, and clearing the flag
					// stops a relaunch on every 5 s tick.
					Intent intent = new Intent(mContext,ActivityDummy.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 intent.putExtra("brightness", brightValue);
					 mContext.startActivity(intent);
					 flagBrightnessControl=false;
					 
				}
				
			}
			private void setTimeout(int  screenOffTimeout,Context mContext) {
					  Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,screenOffTimeout);
				
			}
			
			
			
			
			private int getCurrentHour() {
				return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			}
			private int getCurrentMin() {
				return Calendar.getInstance().get(Calendar.MINUTE);
			}
			void setNightSchedule(Context mContext) {
			    
				// Times are in minutes since midnight, e.g. 22:30 gives 1350. With no times saved
				// the window is 00:00 to 06:00, as the settings screen shows.
				int startVal=globalStartHour*60+globalStartMin;
		
			    int endVal=globalEndHour*60+globalEndMin;
			    int currentVal=getCurrentHour() *60 + getCurrentMin();
			    
			    int maxVal=23*60+59;
			    int zeroVal=0;
			    
			    // A window whose start is before its end includes both ends, e.g. 01:00 to 06:00
			    // covers 60 to 360. A wrapping window includes its start but not its end: 22:00 to
			    // 06:00 gives 1320 and 360, so 23:30 (1410) and 05:59 (359) are inside but 06:00
			    // (360) is not. Equal start and end match neither branch and change nothing.
			    if(startVal < endVal){
			    	  if(currentVal>=startVal && currentVal<=endVal){
			    		  controlNetwork(mContext);				    		 
			    	  }
			      }
			    else if(startVal > endVal){
			    	  // schedule wraps past midnight
			    	  if((currentVal>=startVal && currentVal<=maxVal) || (currentVal>=zeroVal && currentVal<endVal)){
			    		   controlNetwork(mContext);				    		
			    	  }
			      }
			}
			
			
			/**
			 * Applies the same screen-based rules as the other modes to all three radios.
			 */
			void controlNetwork(Context mContext){
				
				setWifiMode(isScreenOn(mContext),mContext);
				
				settingMobileData(mContext,isScreenOn(mContext));
				
				setBlueTooth(isScreenOn(mContext));
			}
			/**
			 * Takes the screen-on path for all three radios, turning back on each one the user had
			 * on.
			 */
			void enableNetwork(Context mContext){
			    	
					setWifiMode(true,mContext);
				
					settingMobileData(mContext,true);
				
					setBlueTooth(true);
			}
	
}
