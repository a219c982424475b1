package com.valvitor.programaciontv.broadservices;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valvitor.programaciontv.utiles.AlarmScheduler;
import com.valvitor.programaciontv.utiles.Servicio;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only on intents carrying the marker extra set by AlarmScheduler; an intent with no
        // extras at all throws here.
        if (intent.getExtras().getString("programaciontv", "").equalsIgnoreCase("programaciontv")) {

            // The next alarm is booked first so the cycle continues even if the refresh fails.
            AlarmScheduler.scheduleNextRefresh(context);

            Intent myIntent = new Intent(context, Servicio.class);
            ComponentName comp = new ComponentName(context.getPackageName(), Servicio.class.getName());

            //If we are using Android Oreo or higher
            //Start the service with the given intent as a parameter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the work goes through JobIntentService's queue, reusing the received
                // intent retargeted at Servicio.
                Servicio.startWork(context, intent.setComponent(comp));
            }
            //Else, use the normal method
            else {
                context.startService(myIntent);
            }
        }
    }
}
