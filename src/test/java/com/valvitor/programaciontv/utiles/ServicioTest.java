package com.valvitor.programaciontv.utiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.valvitor.programaciontv.TestSupport;
import com.valvitor.programaciontv.broadservices.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The background refresh: AlarmReceiver, then Servicio's work against the guide stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest extends TestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns on two channels and stores the favourites string, then runs onHandleWork synchronously
     * on the test thread. Sorting the collected notification texts makes the comparison
     * independent of the order in which they were posted.
     */
    private List<String> notices(String favourites) {
        context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                .putBoolean("Cadena Uno", true).putBoolean("Tres TV", true).putString("favoritos", favourites).commit();
        Servicio servicio = Robolectric.buildService(Servicio.class).create().get();
        servicio.onHandleWork(new Intent());
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void alarmWithTheMarkerBooksTheNextOneAndHandsTheWorkToServicio() {
        new AlarmReceiver().onReceive(context, new Intent().putExtra("otra", "programaciontv"));
        // An intent without the "programaciontv" extra books no alarm and queues no job.
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        new AlarmReceiver().onReceive(context, new Intent().putExtra("programaciontv", "programaciontv"));
        // With the marker present, the next alarm is booked, and job id 50 is queued for Servicio.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(Servicio.class.getName(),
                context.getSystemService(JobScheduler.class).getPendingJob(50).getService().getClassName());
    }

    @Test
    public void servicioNotifiesEachProgrammeWhoseTitleHoldsAFavourite() {
        // Fixes the local clock at 14:40 so the expected list does not depend on when the test
        // runs.
        setLocalTime(14, 40);
        List<String> expected = new ArrayList<>();
        for (String day : new String[] {"Hoy", "Mañana", "Pasado mañana"}) {
            expected.addAll(Arrays.asList(day + " Telediario", day + " Telediario", day + " Telediario matinal"));
        }
        expected.addAll(Arrays.asList("Hoy Telediario local", "Hoy Dibujos de la mañana"));
        Collections.sort(expected);
        // The favourites mix a term that matches no title, an upper-case term and a lower-case
        // term. The expected texts show that "TELEDIARIO" matches "Telediario" and "dibujos"
        // matches "Dibujos", so matching ignores case.
        assertEquals(expected, notices("zzz#TELEDIARIO#dibujos"));
        // The notifications are posted on channel "1", which Servicio creates.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("1"));
    }

    @Test
    public void servicioPostsNothingWhenNoTitleHoldsAFavourite() {
        // A favourite that no title contains yields an empty list, so no notification is posted.
        assertEquals(Collections.emptyList(), notices("Concierto de Año Nuevo"));
    }
}
