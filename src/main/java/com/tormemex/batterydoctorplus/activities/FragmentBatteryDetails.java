/*
 * Shows five battery properties as name and value rows in a list, rebuilt each time the fragment
 * resumes. Technology, voltage, health and temperature are read from the "prefs" shared
 * preferences, with defaults for any missing keys. Capacity comes from the hidden power profile,
 * read through reflection. The name and value arrays share indexes, so row i pairs the label and
 * value at index i.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Fragment showing the stored battery details.
 */

public class FragmentBatteryDetails extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_battery_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getBatteryDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private SharedPreferences getMyPrefrences(Context mContext) {
        SharedPreferences prefs;
        // From Honeycomb on, the file is opened in multi-process mode so that values written by
        // another process are reloaded. Older versions open it as private.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = mContext.getSharedPreferences("prefs",
                    Context.MODE_MULTI_PROCESS);
        } else {
            prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public void getBatteryDetails() {


        SharedPreferences prefs = getMyPrefrences(getActivity());
        String tech = "Battery Tech: ";
        String techDetails = getBatteryTech(prefs);

        String voltage = "Battery Voltage: ";
        String voltageDetails = getBatteryVoltage() + " mV";

        String health = "Battery Health: ";
        String healthDetails = getBatteryHealth(prefs);

        String temp = "Battery Temp: ";
        String tempDetails = getBatteryTemp(prefs) + " \u2103";

        String capacity = "Capacity: ";
        String capacityDetails = getBatteryCapacity() + " mAh";

        String[] batteryDetNames = new String[5];
        String[] batteryDetValues = new String[5];

        batteryDetNames[0] = tech;
        batteryDetValues[0] = techDetails;
        batteryDetNames[1] = voltage;
        batteryDetValues[1] = voltageDetails;
        batteryDetNames[2] = health;
        batteryDetValues[2] = healthDetails;
        batteryDetNames[3] = temp;
        batteryDetValues[3] = tempDetails;
        batteryDetNames[4] = capacity;
        batteryDetValues[4] = capacityDetails;

        // Looks the list up in the activity's view tree, which holds the fragment's view by the
        // time onResume runs.
        ListView listView = (ListView) getActivity().findViewById(R.id.list_battery_details);
        AdapterBatteryUsage adapter = new AdapterBatteryUsage(getActivity(),batteryDetNames,batteryDetValues);
        listView.setAdapter(adapter);
    }

    private String getBatteryTemp(SharedPreferences prefs) {
        // The stored value is divided by 10 with integer division, which drops the remainder. The
        // default 330 shows "33", and 335 also shows "33".
        int batterytemp = prefs.getInt("Battery Temp:", 330);
        return Integer.toString(batterytemp / 10);

    }

    private String getBatteryVoltage() {
        // Reads the shared preferences again through getMyPrefrences instead of taking them as a
        // parameter. A missing key gives 4000, shown as "4000 mV".
        int batteryVoltage = getMyPrefrences(getActivity()).getInt("Battery Voltage:",
                4000);
        return Integer.toString(batteryVoltage);

    }

    private String getBatteryTech(SharedPreferences prefs) {
        return prefs.getString("Battery Tech:",
                "Li-ion");
    }

    double getBatteryCapacity() {
        // Builds a PowerProfile for the activity and asks it for the "battery.capacity" figure.
        // Any reflection failure is logged and leaves 0, which the list shows as "0.0 mAh".
        String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
        Object mPowerProfile_ = null;
        String hardware = "battery.capacity";
        double batteryCapacity = 0;
        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS).
                    getConstructor(Context.class).newInstance(getActivity());
            batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS).
                    getMethod("getAveragePower", String.class).invoke(mPowerProfile_, hardware);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    private String getBatteryHealth(SharedPreferences prefs) {
        String health = "UNKNOWN";
        // Unknown is the default, and any unlisted code also shows "UNKNOWN".
        int healthValue = prefs.getInt("Battery Health:", BatteryManager.BATTERY_HEALTH_UNKNOWN);
        // Each known BatteryManager health code maps to its own text.
        if (healthValue == BatteryManager.BATTERY_HEALTH_GOOD)
            health = "GOOD";
        else if (healthValue == BatteryManager.BATTERY_HEALTH_OVERHEAT)
            health = "OverHeat";
        else if (healthValue == BatteryManager.BATTERY_HEALTH_DEAD)
            health = "Dead";
        else if (healthValue == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
            health = "Over Voltage";
        else if (healthValue == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
            health = "UNSPECIFIED FAILURE";
        else if (healthValue == BatteryManager.BATTERY_HEALTH_COLD)
            health = "COLD";

        return health;
    }
}
