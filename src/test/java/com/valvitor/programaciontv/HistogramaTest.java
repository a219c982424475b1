/*
 * Robolectric tests for three of Home's menu entries. Each test opens Home through TestSupport and
 * taps an entry. It then checks the choice popup, the intent Home starts, or the HTML that
 * Histograma hands to its WebView. The helper `loaded` waits until the WebView's shadow has
 * recorded a loadDataWithBaseURL call. Page assertions therefore run on the text after Histograma
 * has rewritten it.
 */
package com.valvitor.programaciontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Home's menu entries 2 (histograms), 7 (share) and 8 (author page). */
@RunWith(RobolectricTestRunner.class)
public class HistogramaTest extends TestSupport {

    /**
     * Waits through waitFor for the shadow's record of the last loadDataWithBaseURL call and
     * returns that record.
     */
    private static ShadowWebView.LoadDataWithBaseURL loaded(Histograma screen) throws Exception {
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
        return waitFor(web::getLastLoadDataWithBaseURL);
    }

    @Test
    public void popularHistogramIsRewrittenForTheScreen() throws Exception {
        Home home = openHome().get();
        tapMenu(home, 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.popup_eleccion_histograma).getVisibility());
        tap(home.findViewById(R.id.cadenasPopulares));
        assertEquals(View.GONE, home.findViewById(R.id.popup_eleccion_histograma).getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = loaded(openStarted(home, Histograma.class));
        assertEquals("http://localhost:8089/histograma/", page.baseUrl);
        assertTrue(page.data.contains("style=\"height: 100%; width: 100%;\""));
        assertFalse(page.data.contains("800px"));
        assertTrue(page.data.contains("Canal Dos (9)"));
    }

    @Test
    public void fullHistogramGetsTheStyleBlockAndTheBodyRewrite() throws Exception {
        Home home = openHome().get();
        tapMenu(home, 2);
        tap(home.findViewById(R.id.histogramaCompleto));
        // The full histogram page gets an extra style block before </head>, and a rewritten
        // element sized to zero.
        Histograma screen = openStarted(home, Histograma.class);
        ShadowWebView.LoadDataWithBaseURL page = loaded(screen);
        assertTrue(page.data.contains(".gr_parrilla{width: 100%; height: 100%; position: absolute}</style></head>"));
        assertTrue(page.data.contains("qves-not-logged\"  style=\"width: 0px;height: 0px;\">"));
        assertTrue(page.data.contains("Tres TV (7)"));

        // the progress dialog shown over the page: cancelling it closes the screen
        Dialog progreso = ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        progreso.cancel();
        waitFor(screen::isFinishing);
    }

    @Test
    public void withoutTheFullAddressesThePopularHistogramOpensAtOnce() throws Exception {
        Home home = openHome().get();
        // Sets Home's private full-histogram address to empty through reflection; with it empty,
        // entry 2 skips the choice popup.
        Field full = Home.class.getDeclaredField("dirCompleto");
        full.setAccessible(true);
        full.set(home, "");
        tapMenu(home, 2);
        assertEquals(View.GONE, home.findViewById(R.id.popup_eleccion_histograma).getVisibility());
        Intent started = shadowOf(home).peekNextStartedActivity();
        // Type 0 is the popular histogram, which Home starts directly with the popular address.
        assertEquals(0, started.getIntExtra("tipo", -1));
        assertEquals("http://localhost:8089/histograma/popular", started.getStringExtra("dir"));
    }

    @Test
    public void aPageThatCannotBeReadLeavesAnEmptyPage() throws Exception {
        // Builds Histograma directly with an address the server does not serve; the page it loads
        // is then an empty string.
        Intent intent = new Intent().putExtra("tipo", 0)
                .putExtra("dir", "http://localhost:8089/histograma/ninguno").putExtra("dirBase", "http://localhost:8089/");
        Histograma screen = Robolectric.buildActivity(Histograma.class, intent).setup().get();
        assertEquals("", loaded(screen).data);
    }

    @Test
    public void shareAndAuthorEntriesStartTheirIntents() throws Exception {
        Home home = openHome().get();
        // Entry 7 wraps an ACTION_SEND with the share text inside a chooser intent.
        tapMenu(home, 7);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.textoCompartir), send.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 8 opens the author's page with ACTION_VIEW.
        tapMenu(home, 8);
        Intent author = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, author.getAction());
        assertEquals("http://www.autor.example", author.getDataString());
    }
}
