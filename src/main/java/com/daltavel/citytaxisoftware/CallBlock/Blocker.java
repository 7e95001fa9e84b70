/*
 * Listens for phone-state broadcasts to tell whether an incoming call arrives while the driver is
 * busy, and holds two ways to end the current call through the hidden telephony interface.
 * onReceive reads the "mode" setting from the "myPrefs" store, the "Status" integer from
 * "GlobalStatus" and the class name of the top activity. Only a ringing state with mode "all" goes
 * further, and then a status of 3 or one of the listed trip screens on top leads to reading
 * LocationDashboard.blockCallFlag. blockCall and disconnectCall work on their own, each reaching
 * endCall by reflection and printing any failure.
 */
package com.daltavel.citytaxisoftware.CallBlock;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.daltavel.citytaxisoftware.Activities.LocationDashboard;

import java.lang.reflect.Method;

public class Blocker extends BroadcastReceiver {

    /**
     * Same value as Context.MODE_PRIVATE, so both preference stores read below are private to the
     * app.
     */
    private static final int MODE_PRIVATE = Context.MODE_PRIVATE;
    private SharedPreferences myPrefs;
    /**
     * Set on each ringing broadcast from the "incoming_number" extra; it is null when the
     * broadcast carries no number.
     */
    private String incommingNumber;

    private String incommingName = null;
    /**
     * Filled by blockCall with the object that getITelephony returns.
     */
    private ITelephony telephonyService;
    ActivityManager am = null;
    String currentRunningActivityName;
    /**
     * Holds the GlobalStatus "Status" integer as text, so 3 is compared as "3"; a missing key
     * gives "0".
     */
    String status="0";

    @Override
    public void onReceive(Context context, Intent intent) {
        myPrefs = context.getSharedPreferences("myPrefs",MODE_PRIVATE);
        String mode = myPrefs.getString("mode", "not retrieved");
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task; it is empty when the app has none (a
        // process started for this broadcast), and then no screen is on top.
        java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        currentRunningActivityName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
        SharedPreferences prefs = context.getSharedPreferences("GlobalStatus", MODE_PRIVATE);
        status= String.valueOf(prefs.getInt("Status",0));
        // Mode "cancel" skips everything, and a missing mode reads as "not retrieved", which
        // passes this test but then fails the "all" test below.
        if (!mode.equals("cancel")) {
            Bundle bundle = intent.getExtras();
            // The state is compared ignoring case with the ringing constant, so idle and off-hook
            // broadcasts stop here.
            String callState = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (callState != null) {
                if (callState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    incommingNumber = bundle.getString("incoming_number");

                    if (mode.equals("all")) {
                        // A call counts as arriving during work when the stored status is 3 or any
                        // one of the four named screens is the top activity; either condition
                        // alone is enough.
                        if (status.equals("3")||currentRunningActivityName.equals("com.daltavel.citytaxisoftware.Activities.TotalFare")||
                                currentRunningActivityName.equals("com.daltavel.callcabsoftware.Activities.LocationDashboard")||
                                currentRunningActivityName.equals("com.daltavel.citytaxisoftware.Activities.StartTrip")||
                                currentRunningActivityName.equals("com.daltavel.citytaxisoftware.Activities.FinalResultActivity"))
                        {
                            // Call blocking is currently disabled; the flag is only read
                            int blockCallFlag = LocationDashboard.blockCallFlag;
                        }

                    }
                }
            }
        }
    }
    /**
     * Finds the TelephonyManager's private getITelephony method by reflection, makes it
     * accessible, stores its result in telephonyService and invokes endCall on it; any failure at
     * any step is printed and the call stays up.
     */
    public void blockCall(Context context, Bundle bundle) {


        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(tm);
            ITelephony.class.getMethod("endCall").invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the phone service proxy without a TelephonyManager: ServiceManagerNative.asInterface
     * wraps a local Binder into a service manager object, its getService("phone") gives the phone
     * binder, and ITelephony's nested stub turns that binder into an interface on which endCall is
     * invoked.
     */
    public void disconnectCall(){
        try{
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;

            Method telephonyCall;
            Object telephonyObject;
            Object serviceManagerObject;

            telephonyClass = Class.forName(telephonyName);
            // Takes the first nested class of ITelephony as its stub, so the order returned by
            // getClasses decides which class is used.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);

            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");

            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyCall = telephonyClass.getMethod("endCall");

            telephonyCall.invoke(telephonyObject);

        }catch(Exception e){
            // Any reflective failure, such as a hidden class or method not being found, is printed
            // and the method returns normally.
            e.printStackTrace();
        }
    }
}
