/*
 * Robolectric tests for Home: the no-connection dialog, the channel grid and its stars, back
 * handling, the menu slide and reloading after a failed start. Helpers from TestSupport open Home
 * against the local guide server and tap grid stars and menu entries. Home.canales is static and
 * shared, so a second Home sees the channels the first one loaded and starred. sinConexion waits
 * for the latest dialog and checks that it is the no-connection one.
 */
package com.valvitor.programaciontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    /**
     * Returns the dialog so that a test can press its retry or exit button.
     */
    private static AlertDialog sinConexion() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) waitFor(() -> ShadowDialog.getLatestDialog());
        assertEquals("Sin conexión", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void withoutNetworkHomeOffersRetryAndSalirFinishes() throws Exception {
        // Clearing the active network makes Home see no connection as it starts.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        // The negative button is the exit one, and pressing it finishes Home.
        tap(sinConexion().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void gridShowsTheConfigChannelsInOrderWithTheirStars() throws Exception {
        Home home = openHome().get();
        GridView grid = home.findViewById(R.id.gridiew);
        String[] names = {"Cadena Uno", "Canal Dos", "Tres TV"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.nombreCadena)).getText().toString());
            // Every channel starts with an empty star, since nothing has been saved yet.
            assertEquals(R.drawable.starempty, shadowOf(((ImageView) cell.findViewById(R.id.star)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, home.findViewById(R.id.cargando).getVisibility());
        // the logo comes from the stand-in, a square in the channel's colour
        ImageView logo = grid.getChildAt(0).findViewById(R.id.imagenCadena);
        // Polled until pixel (24, 24) of the first cell's logo has the first channel's colour, so
        // the test also waits for the logo to arrive.
        waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 24) == Color.parseColor("#0d47a1"));
    }

    @Test
    public void starIsSavedByNameAndRestoredOnTheNextStart() throws Exception {
        Home home = openHome().get();
        // Starring stores a boolean under the channel's display name in the "Preferencias" file.
        tapStar(home, 1);
        assertTrue(home.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("Canal Dos", false));

        // A fresh Home must read the saved star back and show a full star for the same cell.
        Home again = openHome().get();
        assertTrue(Home.canales.get(1).isSelected());
        ImageView star = ((GridView) again.findViewById(R.id.gridiew)).getChildAt(1).findViewById(R.id.star);
        assertEquals(R.drawable.starfull, shadowOf(star.getDrawable()).getCreatedFromResId());

        tapStar(again, 1);
        // The default true passed to getBoolean shows that the key was written as false, not
        // removed.
        assertFalse(again.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("Canal Dos", true));
        assertFalse(Home.canales.get(1).isSelected());
        assertEquals(R.drawable.starempty, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backClosesTheMenuThenThePopupThenTheScreen() throws Exception {
        Home home = openHome().get();
        View menu = home.findViewById(R.id.menu);
        View popup = home.findViewById(R.id.popup_eleccion_histograma);
        // Each call to menu toggles the menu: open, then closed.
        home.menu(null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        home.menu(null);
        assertEquals(View.GONE, menu.getVisibility());

        home.menu(null);
        // With the menu open, back closes only the menu and leaves Home running.
        home.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(home.isFinishing());

        tapMenu(home, 2);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Back then closes the histogram popup, and only a further back finishes Home.
        home.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void openingTheMenuSlidesTheContentByTheMenuWidthOnADenseScreen() throws Exception {
        Home home = openHome().get();
        home.menu(null);
        Animation slide = home.findViewById(R.id.homeContent).getAnimation();
        int width = home.getResources().getDisplayMetrics().widthPixels;
        slide.initialize(width, 100, width, 100);
        Transformation t = new Transformation();
        // A sample at time 0 starts the animation and one at 10000 ms is past its end, so the
        // matrix holds the final offset.
        slide.getTransformation(0, t);
        slide.getTransformation(10000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        assertEquals(home.getResources().getDimension(R.dimen.pixelmenu), m[Matrix.MTRANS_X], 1f);
    }

    @Test
    public void configThatCannotBeReadEndsInSinConexionAndReintentarLoadsAgain() throws Exception {
        // With the server stopped the config cannot be read: the dialog appears and no channels
        // are loaded.
        server.stop();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        AlertDialog dialog = sinConexion();
        assertEquals(0, Home.canales.size());
        server = guia.GuideServer.start();
        // After the server is restarted, the retry button loads the config again and the grid
        // fills with three cells.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        GridView grid = controller.get().findViewById(R.id.gridiew);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("Tres TV", Home.canales.get(2).getChannelName());
    }
}
