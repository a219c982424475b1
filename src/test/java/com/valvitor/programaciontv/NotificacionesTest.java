/*
 * Robolectric test of the favourites screen. Favourites are stored in the "favoritos" preference
 * as titles joined by '#'. Rows add titles through their agregar button, and the search box adds
 * typed text through botonAgregar. The second tab lists the favourites and removes them by row.
 * The helpers read that preference, build a row to reach its button, and peek at the next
 * scheduled alarm.
 */
package com.valvitor.programaciontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** Favourites (menu 3): adding by row and by text, removing, and the refresh alarm. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest extends TestSupport {

    private static String favoritos(Context c) {
        return c.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString("favoritos", null);
    }

    private static View rowButton(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.agregar);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(Context c) {
        return shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void favouritesAreAddedByRowAndByTextAndRemovingTheLastCancelsTheAlarm() throws Exception {
        Home home = openHome().get();
        tapStar(home, 0);
        tapMenu(home, 3);
        Notificaciones screen = openStarted(home, Notificaciones.class);
        EditText box = screen.findViewById(R.id.buscador);
        box.setText("C"); // typed and cleared while the channels still load
        box.setText("");
        waitFor(() -> screen.findViewById(R.id.progreso).getVisibility() == View.GONE);
        ListView list = screen.findViewById(R.id.list);
        // Only Cadena Uno is starred, so all 36 of its entries are listed.
        assertEquals(36, list.getAdapter().getCount());
        // No alarm is set while there are no favourites.
        assertNull(alarm(screen));

        // The first favourite schedules the refresh alarm.
        tap(rowButton(list, 1));
        assertEquals("Telediario matinal", favoritos(screen));
        // Read in GMT+1, the alarm falls at 06:20 or 18:20, whichever comes first within the next
        // 12 hours.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"));
        at.setTimeInMillis(alarm(screen).triggerAtTime);
        assertTrue(at.get(Calendar.HOUR_OF_DAY) == 6 || at.get(Calendar.HOUR_OF_DAY) == 18);
        assertEquals(20, at.get(Calendar.MINUTE));
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 12 * 3600 * 1000L);

        // Adding the same title again leaves the preference unchanged and shows a toast.
        tap(rowButton(list, 1));
        assertEquals("Ya tienes ese programa añadido a favoritos.", ShadowToast.getTextOfLatestToast());
        // a title held inside a favourite's is a favourite of its own
        tap(rowButton(list, 4));
        assertEquals("Telediario matinal#Telediario", favoritos(screen));
        View agregar = screen.findViewById(R.id.botonAgregar);
        // "Cine" is added once and the second tap is refused. "matinal" is added although it is
        // part of an existing favourite, and an empty box adds nothing.
        box.setText("Cine");
        tap(agregar);
        tap(agregar);
        box.setText("matinal");
        tap(agregar);
        box.setText("");
        tap(agregar);
        assertEquals("Telediario matinal#Telediario#Cine#matinal", favoritos(screen));

        // The info button shows a popup that ok hides.
        tap(screen.findViewById(R.id.botonInfo));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.popup_info).getVisibility());
        screen.ok(null);
        assertEquals(View.GONE, screen.findViewById(R.id.popup_info).getVisibility());

        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView favourites = screen.findViewById(R.id.listTab2);
        assertEquals(4, favourites.getAdapter().getCount());
        // Removing the first row each time shrinks the list by one: 3, 2, 1 left.
        for (int left = 3; left > 0; left--) {
            tap(rowButton(favourites, 0));
            assertEquals(left, favourites.getAdapter().getCount());
        }
        assertEquals("matinal", favoritos(screen));
        // The alarm stays while one favourite is left.
        assertTrue(alarm(screen) != null);
        tap(rowButton(favourites, 0));
        // Removing the last favourite leaves an empty string, not a missing key, and cancels the
        // alarm.
        assertEquals("", favoritos(screen));
        assertNull(alarm(screen));
    }
}
