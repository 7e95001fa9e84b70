/*
 * On a battery-low broadcast, saves a log entry titled "Receiver" with the message "Device Battery
 * Low" through DriverLogSave.SaveLogServer.
 */
package com.daltavel.citytaxisoftware.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milerex.bgloc.daltavelServices.DriverLogSave;

public class BatteryLowReceiver extends BroadcastReceiver {
    DriverLogSave _objDriverLog = new DriverLogSave();
    private Context context;
    String title, msg;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        title = "Receiver";
        msg = "Device Battery Low";
        ///Save Log In Local & Server
        _objDriverLog.SaveLogServer(context, title, msg);
    }
}
