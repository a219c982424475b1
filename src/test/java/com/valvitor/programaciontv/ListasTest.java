/*
 * Robolectric tests for the three lists over starred channels: search (menu 4), what's on now
 * (menu 5) and prime time (menu 6). `open` stars channels in Home, opens the entry and waits until
 * the screen hides its loading view. `row` and `rows` turn adapter rows into text so whole lists
 * can be compared. setLocalTime fixes the clock so that the programme on air and the prime-time
 * days come out the same on each run.
 */
package com.valvitor.programaciontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.modelo.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Search, What's on now and Prime time over the channels starred in Home. */
@RunWith(RobolectricTestRunner.class)
public class ListasTest extends TestSupport {

    /** Stars the given channels in Home, then opens the menu entry and waits for its list. */
    private static <A extends Activity> A open(int entry, Class<A> screen, int... starred) throws Exception {
        // Each call opens a fresh Home; the stars it taps persist in Home.canales and in
        // preferences.
        Home home = openHome().get();
        for (int channel : starred) tapStar(home, channel);
        tapMenu(home, entry);
        A a = openStarted(home, screen);
        waitFor(() -> a.findViewById(R.id.progreso).getVisibility() == View.GONE);
        return a;
    }

    private static ListAdapter adapter(Activity a) {
        return ((ListView) a.findViewById(R.id.list)).getAdapter();
    }

    /** What row i shows: separator text, or programme title and channel. */
    private static String row(Activity a, int i) {
        ListView list = a.findViewById(R.id.list);
        View v = list.getAdapter().getView(i, null, list);
        // View type 1 is a day separator, read from R.id.dia; any other row is read as "title /
        // channel".
        if (list.getAdapter().getItemViewType(i) == 1) return ((TextView) v.findViewById(R.id.dia)).getText().toString();
        return ((TextView) v.findViewById(R.id.programa)).getText() + " / " + ((TextView) v.findViewById(R.id.cadena)).getText();
    }

    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter(a).getCount(); i++) rows.add(row(a, i));
        return rows;
    }

    private static String emptyText(Activity a) {
        return ((TextView) a.findViewById(R.id.texto_vacio)).getText().toString();
    }

    @Test
    public void searchListsTheStarredChannelsAndFiltersByTitleIgnoringAccents() throws Exception {
        // At 14:40 the search still lists whole schedules, not only what is on air.
        setLocalTime(14, 40);
        Buscador buscador = open(4, Buscador.class, 0, 2);
        // every entry, each channel's last included: 36 of Cadena Uno, 7 of Tres TV
        assertEquals(36 + 7, adapter(buscador).getCount());
        assertEquals("Telediario matinal / Cadena Uno", row(buscador, 1));

        EditText box = buscador.findViewById(R.id.buscador);
        // Upper case and no accent still match "Película": seven titles across both channels,
        // Cadena Uno's first and Tres TV's last.
        box.setText("PELICULA");
        assertEquals(7, adapter(buscador).getCount());
        assertEquals("Película: El valle escondido / Cadena Uno", row(buscador, 0));
        assertEquals("Película de la tarde / Tres TV", row(buscador, 6));
        box.setText("musica");
        assertEquals(Arrays.asList("Música / Tres TV"), rows(buscador)); // the channel's last entry
        // A query that matches nothing switches the empty text to no_resultados.
        box.setText("zzz");
        assertEquals(0, adapter(buscador).getCount());
        assertEquals(buscador.getString(R.string.no_resultados), emptyText(buscador));
        box.setText("");
        assertEquals(43, adapter(buscador).getCount());

        ListView list = buscador.findViewById(R.id.list);
        // The verMas button on a programme row opens the details popup with that entry's title and
        // description.
        tap(list.getAdapter().getView(2, null, list).findViewById(R.id.verMas));
        assertEquals(View.VISIBLE, buscador.findViewById(R.id.popup_detalles).getVisibility());
        assertEquals("La mañana en directo", ((TextView) buscador.findViewById(R.id.programapop)).getText().toString());
        assertEquals("Actualidad, entrevistas y tertulia.", ((TextView) buscador.findViewById(R.id.detallespop)).getText().toString());
    }

    @Test
    public void searchFetchesAgainAChannelItCouldNotRead() throws Exception {
        Home home = openHome().get();
        tapStar(home, 0);
        server.stop();
        try {
            tapMenu(home, 4);
            Buscador unread = openStarted(home, Buscador.class);
            waitFor(() -> unread.findViewById(R.id.progreso).getVisibility() == View.GONE);
            assertEquals(0, adapter(unread).getCount());
        } finally {
            server = guia.GuideServer.start();
        }
        tapMenu(home, 4);
        Buscador again = openStarted(home, Buscador.class);
        waitFor(() -> again.findViewById(R.id.progreso).getVisibility() == View.GONE);
        assertEquals(36, adapter(again).getCount());
    }

    @Test
    public void whatsOnNowListsTheProgrammeOnAirOfEachStarredChannel() throws Exception {
        setLocalTime(14, 40);
        AhoraHaciendo ahora = open(5, AhoraHaciendo.class, 0, 2);
        // One row per starred channel, in grid order: the big channel's 14:00 news and the small
        // channel's programme running at 14:40.
        assertEquals(Arrays.asList("Telediario / Cadena Uno", "Telediario local / Tres TV"), rows(ahora));

        EditText box = ahora.findViewById(R.id.buscador);
        // Mixed case matches, since the filter lower-cases the query.
        box.setText("telediario LOCAL");
        assertEquals(Arrays.asList("Telediario local / Tres TV"), rows(ahora));
        box.setText("música");
        assertEquals(0, adapter(ahora).getCount());
        assertEquals(ahora.getString(R.string.no_resultados), emptyText(ahora));
        box.setText("");
        assertEquals(2, adapter(ahora).getCount());

        // before the day's first programme the big channel has nothing on air, and the small one
        // keeps its last programme, as on its detail screen
        setLocalTime(5, 30);
        // Built directly, without Home; the two channels starred above are still selected in
        // Home.canales.
        AhoraHaciendo temprano = Robolectric.buildActivity(AhoraHaciendo.class).setup().get();
        waitFor(() -> temprano.findViewById(R.id.progreso).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Música / Tres TV"), rows(temprano));
    }

    @Test
    public void withNoChannelStarredTheListsSayNoHayCadenas() throws Exception {
        // With no channel starred, search and what's on now both finish at once, with empty lists.
        Buscador buscador = open(4, Buscador.class);
        assertEquals(0, adapter(buscador).getCount());
        assertEquals(buscador.getString(R.string.no_hay_cadenas), emptyText(buscador));
        AhoraHaciendo ahora = Robolectric.buildActivity(AhoraHaciendo.class).setup().get();
        assertEquals(0, adapter(ahora).getCount());
        // The empty view is shown because showResults set an adapter with no rows.
        assertEquals(View.VISIBLE, ahora.findViewById(R.id.texto_vacio).getVisibility());
    }

    @Test
    public void primeTimeListsEachDaysPrimeTimeUnderItsHeader() throws Exception {
        setLocalTime(14, 40);
        PrimeTime primeTime = open(6, PrimeTime.class, 0, 1);
        // The third header names its day of the month, taken from the clock two days ahead (2 × 86
        // 400 000 ms).
        String tercerDia = DateFormat.format("dd", new Date().getTime() + 2 * 86400000L).toString();
        // Cadena Uno has nothing starting in the window: its 21:00 news is on air across it
        List<String> dia = Arrays.asList("Telediario / Cadena Uno", "Fútbol: Liga / Canal Dos");
        List<String> esperado = new ArrayList<>();
        // Each of the three day headers is followed by the same two rows.
        for (String cabecera : new String[] {" PrimeTime para hoy", " PrimeTime para mañana", " PrimeTime Día " + tercerDia}) {
            esperado.add(cabecera);
            esperado.addAll(dia);
        }
        assertEquals(esperado, rows(primeTime));
    }

    @Test
    public void primeTimeWindowLeavesOutItsEdges() throws Exception {
        setLocalTime(14, 40);
        String hoy = DateFormat.format("dd", new Date()).toString();
        ChannelInfo canal = new ChannelInfo();
        canal.setChannelName("Prueba");
        canal.setType("small");
        canal.setPrimaryColor("#ffffff");
        canal.setAccentColor("#eeeeee");
        canal.setSecondaryColor("#000000");
        for (String hora : new String[] {"21:41", "21:42", "22:54", "22:55"}) {
            canal.addTime(hora);
            canal.addTitle("Programa " + hora);
            canal.addDay(hoy);
        }
        canal.setSelected(true);
        canal.setLoaded(true);
        Home.canales = new ArrayList<>(Arrays.asList(canal));
        PrimeTime primeTime = Robolectric.buildActivity(PrimeTime.class).setup().get();
        waitFor(() -> adapter(primeTime) != null);
        List<String> filas = rows(primeTime);
        // Only 21:42 and 22:54 fall inside today's window; 21:41 and 22:55 are left out.
        assertEquals(Arrays.asList(" PrimeTime para hoy", "Programa 21:42 / Prueba", "Programa 22:54 / Prueba"), filas.subList(0, 3));
        // Five rows in all, the fourth being the header for tomorrow.
        assertEquals(5, filas.size());
        assertTrue(filas.get(3).endsWith("mañana"));
    }
}
