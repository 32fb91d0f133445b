/*
 * Estimates how much battery each app has used and shows the results in a list. The figures come
 * from the system's hidden battery statistics and power profile, read through reflection. onResume
 * starts ShowBatteryConsumption, and its progress callback runs getBatteryConsumption on the main
 * thread. That method reads the stats service and, for each uid, adds up CPU time, extra
 * foreground time and network bytes, each scaled by a power figure. It keeps only uids with
 * nonzero power and a running process. It fills uidDetails and packageNamesList in the same order
 * and adds to totalPower. Tapping a row opens the system app details screen for that row's
 * package.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBatteryConsumption extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Sum of the power of every uid added to the list. It is reset to zero in onCreateView and
     * before each scan. It is static, so every instance of this fragment shares it.
     */
    public static double totalPower = 0;
    private ListView mUidList;
    private AdapterUidList mAdapter;
    ShowBatteryConsumption showBatteryConsumption;
    LinearLayout linearLayoutBatteryConsumption;
    ProgressBar pBarBatteryConsumption;
    /**
     * These three are set in turn by getBatteryConsumption: the service proxy, then the power
     * profile, then the parsed stats. getAverageDataCost reads mPowerProfile_ and mStats_, so it
     * can only be called after both are assigned.
     */
    private Object mBatteryInfo_;
    private Object mPowerProfile_;
    private Object mStats_;

    List<UidDetails> uidDetails;
    TextView tvBatteryConsumption;
    /**
     * Passed as the "which" argument to every per-process, per-uid and global stats getter below.
     */
    private int mStatsType = ConstantsBatteryStats.STATS_TOTAL;

    private static final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
    private static final String BATTERY_STATS_IMPL_CLASS = "com.android.internal.os.BatteryStatsImpl";
    private static final String BATTERY_STATS_CLASS = "android.os.BatteryStats";
    private static final String M_BATTERY_INFO_CLASS = "com.android.internal.app.IBatteryStats";
    private static final String UID_CLASS = BATTERY_STATS_IMPL_CLASS + "$Uid";
    private static final String PROC_CLASS = BATTERY_STATS_CLASS + "$Uid" + "$Proc";
    private static final String SENSOR_CLASS = BATTERY_STATS_CLASS + "$Uid" + "$Sensor";
    private static final String UID_ABSTRACT_CLASS = BATTERY_STATS_CLASS + "$Uid";
    /**
     * Written by getName as a side effect: the default activity icon first, then the app's own
     * icon when one is found. getBatteryConsumption reads it right after calling getName for the
     * same uid.
     */
    private Drawable icon;

    /**
     * Filled alongside the returned uid list, one entry per added row and in the same order, so a
     * list position indexes both this list and uidDetails.
     */
    List<String> packageNamesList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_power_usage, container, false);

        pBarBatteryConsumption = (ProgressBar) view
                .findViewById(R.id.pbar_battery_consumption);

        linearLayoutBatteryConsumption = (LinearLayout) view
                .findViewById(R.id.linearlayout_battery_consumption);

        mUidList=(ListView) view.findViewById(R.id.list_battery_consumption);
        tvBatteryConsumption = (TextView) view.findViewById(R.id.textView_battery_consumption);

        totalPower = 0;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // execute returns at once. The progress callback that refills packageNamesList is posted
        // to the main thread, which is still busy here, so the clear below always happens before
        // the refill.
        showBatteryConsumption = new ShowBatteryConsumption();
        showBatteryConsumption.execute();

        packageNamesList.clear();
        mUidList.setOnItemClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a scan still pending when the fragment leaves the foreground; a task that already
        // cancelled itself is left alone.
        if (showBatteryConsumption!=null && !showBatteryConsumption.isCancelled()) {
            showBatteryConsumption.cancel(true);
        }

    }

    /**
     * Looks up the permission's info through the package manager; a failed lookup is thrown to the
     * caller.
     */
    void usePermission(Context mContext) throws Exception {
        mContext.getPackageManager().getPermissionInfo("android.permission.ACCESS_FINE_LOCATION",0);
    }

    /**
     * Calls the hidden static FileUtils.setPermissions through reflection with the file's absolute
     * path and mode, passing -1 for both the owner and group arguments. The returned Integer is
     * unboxed as the result.
     */
    public int chmod(File path, int mode) throws Exception {
        Class fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions =
                fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
        return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
    }

    /**
     * @return all uid entries, sorted by the UID
     * @throws Exception if the hidden battery stats API can't be used
     */

    List<UidDetails> getBatteryConsumption() throws Exception {

        List<UidDetails> uidList = new ArrayList<>();
        // Gets the "batteryinfo" binder from the hidden ServiceManager and wraps it as an
        // IBatteryStats proxy through the Stub's asInterface.
        mBatteryInfo_ = Class.forName(M_BATTERY_INFO_CLASS + "$Stub").getDeclaredMethod("asInterface", IBinder.class).
                invoke(null, Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "batteryinfo"));

        // When no proxy is available, the layout's children are removed and replaced by a single
        // centered no-data message.
        if (mBatteryInfo_ == null) {
            LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.linearlayout_battery_consumption);
            linearLayout.removeAllViews();
            TextView tv = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT
            );
            layoutParams.setMargins(120, 280, 10, 10);
            layoutParams.gravity = Gravity.CENTER;
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.power_usage_no_data_text_size));
            tv.setText("No statistical data is available for this device.");
            linearLayout.addView(tv);
        }
        mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS).
                getConstructor(Context.class).newInstance(getActivity());

        // The service returns the stats as a marshalled byte array. It is loaded into a Parcel and
        // rewound to position 0 so that createFromParcel reads from the first byte.
        byte[] data = (byte[]) Class.forName(M_BATTERY_INFO_CLASS).getMethod("getStatistics").invoke(mBatteryInfo_);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        // Uses the BatteryStatsImpl's static CREATOR to rebuild a stats object from the parcel.
        // The parcel is recycled only after this call has consumed it.
        mStats_ = Class.forName(BATTERY_STATS_IMPL_CLASS).getField("CREATOR").getType().
                getMethod("createFromParcel", Parcel.class).invoke(Class.forName(BATTERY_STATS_IMPL_CLASS).getField("CREATOR").get(null), parcel);

        parcel.recycle();

        int which = mStatsType;
        String hardware= "cpu.active";
        // Average power the profile gives for an active CPU. Every process's CPU time is
        // multiplied by it.
        double normalCpuPower=(Double) Class.forName(POWER_PROFILE_CLASS).
                getMethod("getAveragePower", String.class).invoke(mPowerProfile_, hardware);
        // One blended cost per network byte, computed once from device-wide traffic and applied to
        // every uid's byte count below.
        double averageCostPerByte = getAverageDataCost();
        SparseArray<?> uidStats = (SparseArray<?>) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getUidStats").invoke(mStats_);
        String packageName = null;
        // Walks from index 1 to size - 1 inclusive, so the entry at index 0 is never visited. With
        // 5 entries, indexes 1 to 4 are read.
        for (int i = 1, size = uidStats.size() - 1; i <= size; i++) {//TODO Get the correct name as per default method.
            double power = 0, maxPower = 0;
            // A uid with no process stats has no package name; it must not keep the previous uid's.
            packageName = null;
            UidDetails uidDetail = new UidDetails(getActivity());
            Object mUidStats = uidStats.valueAt(i);
            PackageManager packageManager = getActivity().getPackageManager();
            // A uid is processed only when getName gives a name and the package manager also has a
            // name for it; any other uid is skipped.
            if(getName(uidStats.keyAt(i))!=null) {
                if (packageManager.getNameForUid(uidStats.keyAt(i)) != null) {
                    int uid = uidStats.keyAt(i);
                    uidDetail.setUid(uid);
                    uidDetail.setUidName(getName(uid));
                    getName(uid);
                    // Holds whatever the latest getName call for this uid left in the icon field.
                    uidDetail.setIcon(icon);
                    // Maps each process name of the uid to its process stats. An empty map leaves
                    // CPU and foreground time at zero.
                    Map<?, ?> processStats = (Map<?, ?>) Class.forName(UID_CLASS).getMethod("getProcessStats").invoke(mUidStats);
                    long cpuTime = 0;
                    long procForegroundTime = 0;
                    if (processStats.size() > 0) {
                        for (Map.Entry<?, ?> entry_procStat : processStats.entrySet()) {
                            packageName = (String) entry_procStat.getKey();
                            // Called once per process, so the uid keeps the name of the last entry
                            // the map iteration gives.
                            uidDetail.setPackageName((String) entry_procStat.getKey());
                            Object mProcessStats = entry_procStat.getValue();
                            long userTime = (Long) Class.forName(PROC_CLASS).getMethod("getUserTime", int.class).invoke(mProcessStats, which);
                            long systemTime = (Long) Class.forName(PROC_CLASS).getMethod("getSystemTime", int.class).invoke(mProcessStats, which);
                            long foregroundTime = (Long) Class.forName(PROC_CLASS).getMethod("getForegroundTime", int.class).invoke(mProcessStats, which);
                            // Foreground, user and system times are each scaled by 10 before use.
                            // Example: user 30 and system 20 give (30 + 20) x 10 = 500, which adds
                            // 500 x normalCpuPower to power.
                            procForegroundTime += foregroundTime * 10;
                            long tmpCpuTime = (userTime + systemTime) * 10;
                            double processPower = tmpCpuTime * normalCpuPower;
                            cpuTime += tmpCpuTime;
                            power += processPower;
                            // maxPower tracks the largest single-process figure.
                            if (maxPower < processPower) {
                                maxPower = processPower;
                            }
                        }
                    }

                    // Foreground time beyond the CPU time is charged at the same CPU rate.
                    // Example: foreground 800 and CPU 500 add 300 x normalCpuPower.
                    if (procForegroundTime > cpuTime) {
                        long longTime = procForegroundTime - cpuTime;
                        power += (longTime) * normalCpuPower;
                    }
                    // The CPU and foreground total is divided by 1000 before the network cost,
                    // which is not divided, is added.
                    power /= 1000;
                    //TODO: Check what is fg_only Otherwise power returned is different
                    //TODO Check:: Wifi+
                    long tcpBytesRcvd = (Long) Class.forName(UID_ABSTRACT_CLASS).getMethod("getTcpBytesReceived", int.class).invoke(mUidStats, mStatsType);
                    long tcpBytesSent = (Long) Class.forName(UID_ABSTRACT_CLASS).getMethod("getTcpBytesSent", int.class).invoke(mUidStats, mStatsType);
                    // The uid's TCP bytes received plus sent are multiplied by the blended
                    // per-byte cost. Example: 2,000 bytes at a cost of 0.001 add 2.
                    power += (tcpBytesRcvd + tcpBytesSent) * averageCostPerByte;


                    Map<?, ?> sensorStats = (Map<?, ?>) Class.forName(UID_CLASS).getMethod("getSensorStats").invoke(mUidStats);
                    // Reads each sensor's handle. The sensors add nothing to power.
                    for (Map.Entry<?, ?> sensorEntry : sensorStats.entrySet()) {
                        Object sensor =  sensorEntry.getValue();
                        int sensorNumber = (Integer) Class.forName(SENSOR_CLASS).getMethod("getHandle").invoke(sensor);
                    }

                    // Only uids with nonzero power that currently have a running process are kept.
                    // That is the only place where packageNamesList, totalPower and the result
                    // list grow, which keeps them in step.
                    if ((power != 0)) {
                        if (checkRunningProcs(uidDetail.getUid(), getActivity())) {
                            uidDetail.setPowerUsage(power);
                            // May add null when the uid had no process stats, because packageName
                            // was reset for this uid.
                            packageNamesList.add(packageName);
                            totalPower += power;
                            uidList.add(uidDetail);
                        }
                    }
                }
            }
        }
        return uidList;
    }

    private boolean checkRunningProcs(long uid,Context mContext) {
        // Returns true if any running app process has the given uid. The whole list is scanned and
        // each match is logged.
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean running=false;
        List<ActivityManager.RunningAppProcessInfo> listOfRunningProcess = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : listOfRunningProcess)
        {
            if (runningAppProcessInfo.uid==uid) {
                running=true;
                Log.d("uid run",""+uid);
            }
        }
        return running;
    }

    private double getAverageDataCost() throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException, ClassNotFoundException {

        // Both profile power figures are divided by 3600 before being turned into per-byte costs.
        final double WIFI_POWER = (Double) Class.forName(POWER_PROFILE_CLASS).
                getMethod("getAveragePower", String.class).invoke(mPowerProfile_,"wifi.active") / 3600;
        final double MOBILE_POWER = (Double) Class.forName(POWER_PROFILE_CLASS).
                getMethod("getAveragePower", String.class).invoke(mPowerProfile_,"radio.active") / 3600;
        long mobileTcpByteRcvd = (Long) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getMobileTcpBytesReceived", int.class).invoke(mStats_, mStatsType);
        long mobileTcpByteSent = (Long) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getMobileTcpBytesSent", int.class).invoke(mStats_, mStatsType);
        long mobileData = mobileTcpByteRcvd + mobileTcpByteSent;
        long totalTcpByteRcvd = (Long) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getTotalTcpBytesReceived", int.class).invoke(mStats_, mStatsType);
        long totalTcpByteSent = (Long) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getTotalTcpBytesSent", int.class).invoke(mStats_, mStatsType);
        // Wi-Fi traffic is taken as all TCP bytes minus the mobile bytes. Example: a total of
        // 10,000 and mobile 4,000 leave 6,000.
        long wifiData = totalTcpByteRcvd + totalTcpByteSent - mobileData;
        // The radio data uptime is divided by 1000 and then used as the millisecond divisor in the
        // throughput formula.
        long radioDataUptimeMs = (Long) Class.forName(BATTERY_STATS_IMPL_CLASS).getMethod("getRadioDataUptime").invoke(mStats_) / 1000;

        // Mobile throughput in bits per second. Example: 1,000,000 bytes over 40,000 ms gives
        // 1,000,000 x 8 x 1000 / 40,000 = 200,000 bps. When no radio uptime or no mobile traffic
        // is recorded, 200 kbps is assumed. Fractions are kept, so a slow link costs more per
        // byte rather than infinitely much.
        final double mobileBps = radioDataUptimeMs != 0 && mobileData != 0
                ? mobileData * 8 * 1000.0 / radioDataUptimeMs
                : 200000; // default of 200 Kbps

        // Power per byte is the radio power divided by bytes per second (bits per second / 8). At
        // 200,000 bps, that is MOBILE_POWER / 25,000.
        double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
        double wifiCostPerByte = WIFI_POWER / 125000.0; // bytes per second at 1 Mbps
        // Byte-weighted average of the two costs. Example: 1,000 mobile bytes at 2 and 3,000 Wi-Fi
        // bytes at 1 give (2,000 + 3,000) / 4,000 = 1.25. With no traffic at all, the result is 0
        // rather than a division by zero.
        return wifiData + mobileData != 0
                ? (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData) / (mobileData + wifiData)
                : 0;
    }

    String getName(int uid) {
        PackageManager pm = getActivity().getPackageManager();
        // Resets the shared icon field to the default, so a uid with no icon of its own never
        // keeps the previous uid's icon.
        icon=pm.getDefaultActivityIcon();
        String name = null;
        String[] packages = pm.getPackagesForUid(uid);
        // A uid with no packages is named by its number, for example "1000".
        if (packages == null) {
            name = Integer.toString(uid);
        } else {
            final String[] packageLabels = new String[packages.length];
            // A copy is made so labels can replace entries while packages keeps the raw package
            // names for the shared-user lookup.
            System.arraycopy(packages, 0, packageLabels, 0, packages.length);
            for (int i = 0; i < packageLabels.length; i++) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageLabels[i], 0);
                    CharSequence label = ai.loadLabel(pm);
                    if (label != null) {
                        packageLabels[i] = label.toString();
                    }
                    // The first package whose app has an icon supplies both the returned name and
                    // the icon.
                    if (ai.icon != 0) {
                        name=packageLabels[i];
                        icon=ai.loadIcon(pm);
                        return name;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // fall back to the raw package name or the shared user label
                }
                // With a single package, its label is returned, or its raw name if the lookup
                // failed. With several packages, the shared user label is tried instead.
                if (packageLabels.length == 1) {
                    name= packageLabels[0];
                    return name;
                } else {
                    // Returns the first shared user label found among the packages, along with
                    // that app's icon when it has one. Packages that can't be found are skipped.
                    for (String pkgName : packages) {
                        try {
                            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                            if (pi.sharedUserLabel != 0) {
                                final CharSequence nm = pm.getText(pkgName, pi.sharedUserLabel, pi.applicationInfo);
                                if (nm != null) {
                                    name= nm.toString();
                                    if (pi.applicationInfo.icon != 0 ) {
                                        icon=pi.applicationInfo.loadIcon(pm);
                                    }
                                    return name;
                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }

                    }
                }
            }
        }
        return name;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds an app details settings intent for the tapped row's package. The position indexes
        // both packageNamesList and uidDetails, which are filled in the same order.
        PlaySound.playClickSound(getActivity());
        Intent myIntent = new Intent();
        myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Nothing is launched when the row's entry in packageNamesList is null.
            if(packageNamesList.get(position)!=null){
                myIntent.setData(Uri.parse("package:" + uidDetails.get(position).getPackageName()));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getActivity().startActivity(myIntent);
            }
        }catch (Exception e){
                // On any exception in the try block, the same intent is set up again and started
                // without the null check.
                myIntent.setData(Uri.parse("package:" + uidDetails.get(position).getPackageName()));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getActivity().startActivity(myIntent);
        }
    }

    class ShowBatteryConsumption extends AsyncTask<Void, Integer, Void> {

        /**
         * Does no work off the main thread. It only publishes progress, so the whole scan runs in
         * onProgressUpdate on the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            publishProgress(0);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate();
            try {
                pBarBatteryConsumption.setProgress(100);
                tvBatteryConsumption.setText("Scanning all apps\n wait");
                // Zeroed before the scan so that repeated scans don't add to the previous total.
                totalPower = 0;

                // Any exception from the reflective scan is caught below, and the adapter is left
                // unchanged.
                uidDetails = getBatteryConsumption();

                mAdapter = new AdapterUidList(uidDetails, getActivity());
                mUidList.setAdapter(mAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The progress bar and status text are removed whether or not the scan succeeded.
            linearLayoutBatteryConsumption.removeView(pBarBatteryConsumption);
            linearLayoutBatteryConsumption.removeView(tvBatteryConsumption);
            // The task cancels itself once the single progress update has been handled.
            showBatteryConsumption.cancel(true);
        }
    }

}
