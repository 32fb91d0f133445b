/*
 * Collects shared string keys, display labels and numeric values in one place; as interface fields
 * they are implicitly public, static and final. Several strings also serve as SharedPreferences
 * keys. The battery receiver opens the file named by PREFS_NAME and writes the level, plug type,
 * health, temperature, voltage and technology under these keys. It reads the low-battery threshold
 * from a key built from SETTING_LOW_BATTERY plus the selected mode name.
 */
package com.tormemex.batterydoctorplus.activities;

public interface ConstantsModeNames {

	/**
	 * Mode names also act as key suffixes, so renaming one orphans any threshold already stored
	 * under the old combined key; modeNormal is the fallback when SELECTED_MODE_NAME has no stored
	 * value.
	 */
	String modeNormal = "Normal";
	String modeIntelligent = "Intelligent";
	String modeGeneralPowerSaving = "General Power Saving";
	String modeAdvanced = "Advanced Mode";

	String GAMING = "Gaming";

	// Stores the mode names in SharedPref
	String MODE_NAME = "mode_name";

	String AIRPLANE_MODE = "Airplane Mode";
	String EDGE_WEB = "Edge Web";
	String THREE_G_WEB = "3G Web";
	String YOU_TUBE = "Youtube";
	String TIPS = " Tips";
	String TIPS_WIFI = "Wi-Fi";
	String TIPS_BLUETOOTH = "Bluetooth";
	String TIPS_GPS = "Gps";
	String TIPS_MOBILE_DATA = "Mobile Data";
	String TIPS_BRIGHTNESS = "Brightness";

	String contentWifi = "Wi-Fi";
	String contentBluetooth = "Bluetooth";
	String contentAudioBluetooth = "Audio(Bluetooth)";
	String contentMobileData = "Mobile Data";
	String contentRadio = "Radio";
	String contentScreenBrightness = "Screen Brightness";
	String contentScreenTimeOut = "Screen Timeout";
	String contentLowBattery = "Low Battery Value";
	String contentLowBatterySettings = "Low Battery Settings";
	String contentNightSchedule = "Night Schedule";
	String contentDisplay = "Display";
	String contentStandBy = "StandBy";
	String contentCpu = "CPU";
	String contentSensor = "Sensors";
	String contentGps = "Gps";
	String contentRadioOnPoorSignal = "TalkTime(Poor Signal)";
	String contentNotAllowed = "    Not";
	String contentAllowed = "    Allowed";
	String UsageTalkTime = "Talk Time";
	String UsageAudioTime = "Audio Time";
	String UsageVideoTime = "Video Time";
	String UsageWifiTime = "Wi-Fi Time";
	/**
	 * The battery receiver uses these labels as preference keys, so editing the text, trailing
	 * colon included, changes where values are saved and read.
	 */
	String BatteryHealth = "Battery Health:";
	String BatteryTemp = "Battery Temp:";
	String BatteryVoltage = "Battery Voltage:";
	String BatteryCapacity = "Capacity:";
	String BatteryTech = "Battery Tech:";

	int AIRPLANE_MODE_CONSUMPTION = 2;
	int EDGE_WEB_CONSUMPTION = 300;
	int THREE_G_WEB_CONSUMPTION = 225;
	int YOU_TUBE_CONSUMPTION = 340;
	int GAME_CONSUMPTION = 200;
	String SHOW_TUTORIAL     = "show_tutorials";
	String BUNDLE_INT		 = "bundleInt";
	
	// Charge input values
	double ACChargeInput = 1100;
	double usbChargeInput = 900;
	
	//flurry
	String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	//app rater
	String APP_RATER_COUNT  = "app_rater_count";
	String USER_SCREEN_TIMEOUT = "user_screen_time_out";
	
	//battery level notification
	String BATTERY_LEVEL             = "battery_level";
	/**
	 * The receiver treats a stored plug type of 0 as unplugged and compares the old and new values
	 * to detect when a charger is connected or removed.
	 */
	String PLUG_TYPE                 = "plug_type";

	String APP_SOUND = "app_sound";
	String APP_ENTER_COUNT = "app_enter_count";
	
	
	String PREFS_NAME                         = "prefs";
	String SELECTED_MODE_NAME                 = "selected_modename";
	/**
	 * For example, with the Normal mode selected the receiver reads the int at key
	 * setting_low_batteryNormal and falls back to 20 when it is absent.
	 */
	String SETTING_LOW_BATTERY                = "setting_low_battery";
	String SETTING_SCREEN_TIMEOUT             = "setting_screen_timeout";
	String SETTING_BRIGHTNESS_VALUE           = "setting_brightness_value";
	String SETTING_START_HOUR                 = "setting_start_hour";
	String SETTING_START_MIN                  = "setting_start_min";
	String SETTING_END_HOUR                   = "setting_end_hour";
	String SETTING_END_MIN                    = "setting_end_min";
	String SETTING_UPLINK                     = "setting_uplink";
	String SETTING_DOWNLINK                   = "setting_downlink";

	String ADVANCED_WIFI                      = "advanced_wifi";

	String ADVANCED_BLUETOOTH                 = "advanced_bluetooth";
	
	String ADVANCED_SCREEN_TIMEOUT            = "advanced_screen_timeout";
				
	String ADVANCED_BRIGHTNESS                = "advanced_brightness";
				
	String ADVANCED_MOBILE_DATA               = "advanced_mobile_data";
				
	String ADVANCED_LOW_BATTERY_SETTINGS      = "advanced_low_battery_settings";
				
	String ADVANCED_NIGHT_SCHEDULE            = "advanced_night_schedule";
				
}
