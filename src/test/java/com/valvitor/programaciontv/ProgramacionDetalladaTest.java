/*
 * Robolectric tests for the detail screen, opened by tapping a channel in Home's grid. They check
 * the colours of the screen and of each row, the day headers, the programme on air and the details
 * popup. They also check what the parser stored in Home.canales, and that a channel that could not
 * be read is fetched again later. openChannel waits until the screen hides its loading view, and
 * row builds the view for a list position.
 */
package com.valvitor.programaciontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.modelo.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class ProgramacionDetalladaTest extends TestSupport {

    /** Taps channel i in Home's grid, then waits for the detail screen's list. */
    private static ProgramacionDetallada openChannel(int i) throws Exception {
        Home home = openHome().get();
        GridView grid = home.findViewById(R.id.gridiew);
        grid.performItemClick(grid.getChildAt(i), i, i);
        ProgramacionDetallada screen = openStarted(home, ProgramacionDetallada.class);
        waitFor(() -> screen.findViewById(R.id.progreso).getVisibility() == View.GONE);
        return screen;
    }

    private static View row(ProgramacionDetallada screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(ProgramacionDetallada screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void bigChannelShowsThreeDaysMarksTheProgrammeOnAirAndItsDetails() throws Exception {
        // At 14:40 the big channel shows three days of 12 rows each, 36 in all, and each day opens
        // with a header.
        setLocalTime(14, 40);
        ProgramacionDetallada screen = openChannel(0);
        assertEquals("Cadena Uno", text(screen, R.id.nombreCadena));
        int kind = Color.parseColor("#0d47a1");
        // The channel's primary colour tints its name, the separator and the header.
        assertEquals(kind, ((TextView) screen.findViewById(R.id.nombreCadena)).getCurrentTextColor());
        assertEquals(kind, ((ColorDrawable) screen.findViewById(R.id.separador).getBackground()).getColor());
        assertEquals(kind, ((ColorDrawable) screen.findViewById(R.id.cabecera).getBackground()).getColor());
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        assertEquals(3 * 12, adapter.getCount());
        int today = LocalDate.now(ZoneId.systemDefault()).getDayOfMonth();
        for (int day = 0; day < 3; day++) {
            assertEquals(1, adapter.getItemViewType(day * 12));
            // Each header names its day of the month: today, tomorrow and the day after.
            assertTrue(text(row(screen, day * 12), R.id.dia).contains(" " + LocalDate.now(ZoneId.systemDefault()).plusDays(day).getDayOfMonth() + " de "));
        }

        // Row 4 is the programme on air: 14:00, with the hour in dark grey, while the next row
        // keeps the channel colour.
        View onAir = row(screen, 4);
        assertEquals("14:00", text(onAir, R.id.hora));
        assertEquals("Telediario", text(onAir, R.id.desc));
        assertEquals(Color.parseColor("#404040"), ((TextView) onAir.findViewById(R.id.hora)).getCurrentTextColor());
        assertEquals(kind, ((TextView) row(screen, 5).findViewById(R.id.hora)).getCurrentTextColor());

        tap(row(screen, 5).findViewById(R.id.verMas));
        View popup = screen.findViewById(R.id.popup_detalles);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The popup shows the tapped row's day as two digits, and its time, title and description.
        assertEquals("Día " + String.format("%02d", today), text(screen, R.id.diapop));
        assertEquals("15:00", text(screen, R.id.horapop));
        assertEquals("Película: El valle escondido", text(screen, R.id.programapop));
        assertEquals("Drama familiar en un pueblo del Pirineo.", text(screen, R.id.detallespop));
        tap(screen.findViewById(R.id.okpop));
        assertEquals(View.GONE, popup.getVisibility());

        tap(row(screen, 1).findViewById(R.id.verMas));
        // Back with the popup open closes only the popup; the second back finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void beforeTheDaysFirstProgrammeNoneOfItsRowsIsOnAir() throws Exception {
        // At 5:30 no programme of the first day has started, so rows 1 to 11 all keep the channel
        // colour.
        setLocalTime(5, 30);
        ProgramacionDetallada screen = openChannel(0);
        int kind = Color.parseColor("#0d47a1");
        for (int position = 1; position < 12; position++) {
            assertEquals(kind, ((TextView) row(screen, position).findViewById(R.id.hora)).getCurrentTextColor());
        }
    }

    @Test
    public void smallChannelShowsTodaysGridWithTheProgrammeOnAir() throws Exception {
        setLocalTime(14, 40);
        // The small channel shows a single day: a header and six programmes, ending at 01:00.
        ProgramacionDetallada screen = openChannel(2);
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        assertEquals(7, adapter.getCount());
        View onAir = row(screen, 1);
        assertEquals("12:00", text(onAir, R.id.hora));
        assertEquals("Telediario local", text(onAir, R.id.desc));
        assertEquals(Color.parseColor("#404040"), ((TextView) onAir.findViewById(R.id.hora)).getCurrentTextColor());
        // The verMas button is hidden on the small channel's rows.
        assertEquals(View.INVISIBLE, onAir.findViewById(R.id.verMas).getVisibility());
        assertEquals("01:00", text(row(screen, 6), R.id.hora));
    }

    @Test
    public void parserKeepsEntriesAlignedAndGivesUpOnAPageItCannotRead() throws Exception {
        ProgramacionDetallada screen = openChannel(0);
        ChannelInfo uno = Home.canales.get(0);
        // a description of two digits, an age rating, is kept like any other
        assertEquals("12", uno.getDescriptions().get(9));
        // "Saber y jugar" has no description: the next time comes where it would be
        assertEquals("Saber y jugar", uno.getTitles().get(6));
        assertEquals("", uno.getDescriptions().get(6));
        assertEquals("20:00", uno.getTimes().get(7));
        assertEquals("Documental: Mares del norte", uno.getTitles().get(7));
        assertEquals("La vida bajo el hielo del Ártico.", uno.getDescriptions().get(7));
        // The four lists stay the same length, and index 12 starts the second day.
        assertEquals(uno.getTimes().size(), uno.getTitles().size());
        assertEquals(uno.getTimes().size(), uno.getDescriptions().size());
        assertEquals(uno.getTimes().size(), uno.getDays().size());
        assertTrue(uno.isFirstOfDay(12) && !uno.isFirstOfDay(13));
        screen.finish();

        Home home = openHome().get();
        // With the server stopped, the channel's list is empty and the channel stays unloaded.
        server.stop();
        try {
            GridView grid = home.findViewById(R.id.gridiew);
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            ProgramacionDetallada unread = openStarted(home, ProgramacionDetallada.class);
            waitFor(() -> unread.findViewById(R.id.progreso).getVisibility() == View.GONE);
            assertEquals(0, ((ListView) unread.findViewById(R.id.list)).getAdapter().getCount());
            assertFalse(Home.canales.get(1).isLoaded());
        } finally {
            server = guia.GuideServer.start();
        }
        // a channel that could not be read is fetched again the next time it is opened
        GridView grid = home.findViewById(R.id.gridiew);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ProgramacionDetallada again = openStarted(home, ProgramacionDetallada.class);
        waitFor(() -> again.findViewById(R.id.progreso).getVisibility() == View.GONE);
        // After the restart, opening the channel again fetches and shows three days of 10 rows.
        assertEquals(3 * 10, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
    }
}
