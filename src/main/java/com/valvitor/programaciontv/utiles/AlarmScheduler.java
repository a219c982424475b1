/*
 * Schedules the broadcast that wakes AlarmReceiver, aiming at the next 06:20 or 18:20 in the GMT+1
 * zone. scheduleNextRefresh picks the time and scheduleAlarm replaces any pending alarm with a new
 * one. The alarm is always built with request code 1 and AlarmReceiver as the target, so each new
 * schedule replaces the last one.
 */
package com.valvitor.programaciontv.utiles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valvitor.programaciontv.broadservices.AlarmReceiver;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmScheduler {


    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Extras play no part in matching PendingIntents, so this intent without the extra still
        // finds and cancels the alarm that scheduleAlarm set with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static void scheduleAlarm(Context context, long triggerAtMillis) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Cancels first so that only one refresh alarm is ever pending.
        cancelAlarm(context);
        intent.putExtra("programaciontv", "programaciontv");
        // AlarmReceiver ignores broadcasts that lack this extra value.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // From API 23 the alarm is set as an alarm clock, which the system delivers at the
            // exact time, even while the device is idle.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    public static void scheduleNextRefresh(Context context) {
        Calendar cl1 = Calendar.getInstance();
        // The fields set below are read in GMT+1, so 06:20 means 06:20 in that zone on its current
        // date.
        cl1.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        cl1.set(Calendar.HOUR_OF_DAY, 6);
        cl1.set(Calendar.MINUTE, 20);
        cl1.set(Calendar.SECOND, 0);

        Calendar cl2 = Calendar.getInstance();
        cl2.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        cl2.set(Calendar.HOUR_OF_DAY, 18);
        cl2.set(Calendar.MINUTE, 20);
        cl2.set(Calendar.SECOND, 0);

        long now = System.currentTimeMillis();

        long fechaEjecucion;

        // With GMT+1 times: at 05:00 the target is 06:20 today, at 10:00 it is 18:20 today, and at
        // 20:00 it is 06:20 tomorrow.
        if (now > cl1.getTimeInMillis()) {
            //Set the time for next day morning
            if (now > cl2.getTimeInMillis()) {
                // Adds 86,400,000 ms; GMT+1 has no daylight shift, so this lands on 06:20 the next
                // day.
                fechaEjecucion = cl1.getTimeInMillis() + 24 * 60 * 60 * 1000; //add one day
            } else {
                fechaEjecucion = cl2.getTimeInMillis();
            }
        } else {
            fechaEjecucion = cl1.getTimeInMillis();
        }

        // Schedule the alarm!

        scheduleAlarm(context, fechaEjecucion);

    }
}
