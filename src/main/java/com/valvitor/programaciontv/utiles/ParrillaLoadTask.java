/*
 * Fills one channel in Home.canales from a single grid page, appending only times and titles, with
 * no day or first-of-day entries. doInBackground runs loadParrilla when the channel is not loaded
 * yet. It then marks the channel loaded if any time was added. loadParrilla downloads the page,
 * cuts it from the "Parrilla hoy en" marker onward and skips tags. Each text run goes to a
 * two-state machine: a text starting with two digits is a time, and the next text is its title.
 */
package com.valvitor.programaciontv.utiles;

import android.os.AsyncTask;
import android.util.Log;

import com.valvitor.programaciontv.Home;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class ParrillaLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Page address without extension; loadParrilla appends ".html".
     */
    String baseUrl = "";
    int homeIndex = 0;

    public ParrillaLoadTask(String url, int homeIndex) {
        this.baseUrl = url;
        this.homeIndex = homeIndex;
    }

    /**
     * Parses the ISO-8859-1 grid page at baseUrl + ".html" into alternating hour/title pairs. Up
     * to three attempts; exceptions count as failed attempts, which drop the entries they appended
     * and close their page.
     */
    private void loadParrilla() {
        boolean resul = false;
        int numIntentos = 0;

        while (resul == false && numIntentos < 3) {
            // List sizes before this attempt, restored in the catch.
            int[] antes = Home.canales.get(homeIndex).getSizes();
            BufferedReader in = null;
            try {
                URL url = new URL(baseUrl+".html");
                in = new BufferedReader(
                        new InputStreamReader(url.openStream(), "ISO-8859-1"));
                String inputLine, html = "", source = "";

                while ((inputLine = in.readLine()) != null) {

                    source += inputLine.replaceAll("> <", "><")
                            .replaceAll("> ", ">")
                            .replaceAll(" <", "<");
                }

                // Tabs are stripped so they do not end up inside times or titles.
                source = source.replaceAll("\n", "").replaceAll("\t","");
                // The marker search starts at index 100. If the marker is not found, inicio is -1,
                // substring throws, and the attempt fails.
                int inicio = source.indexOf("Parrilla hoy en", 100);
                // &nbsp; entities are deleted rather than turned into spaces.
                html = source.substring(inicio, source.length()).replaceAll("&nbsp;", "");

                String actual = "";

                int i = 0;
                char character;

                //0 HORAS
                //1 TITULO
                //2 Fin

                int estadoActual = 0;

                // On the first pass, the marker text is skipped up to the first '<'. If no '<'
                // follows, charAt runs past the end, and the attempt fails.
                boolean primerCaracter = true;

                while (i < html.length() - 1) {

                    if(primerCaracter){
                        character = html.charAt(i);
                        while(!Character.toString(character).equalsIgnoreCase("<")){
                            i++;
                            character = html.charAt(i);
                        }
                        primerCaracter = false;
                    }

                    String str = Character.toString(html.charAt(i));
                    i++;

                    // A tag scan stops on its '>'. The next pass consumes that '>', and text
                    // collection begins after it.
                    if (str.equalsIgnoreCase("<")) {
                        // skip the tag up to its closing '>'
                        if (i < html.length() - 1)
                            str = Character.toString(html.charAt(i));
                        while (i < html.length() - 1 && !str.equals(">")) {
                            i++;
                            str = Character.toString(html.charAt(i));
                        }
                    } else {
                        // collect the text up to the next tag
                        if (i < html.length() - 1)
                            str = Character.toString(html.charAt(i));

                        while (i < html.length() - 1 && !str.equals("<")) {
                            actual += str;
                            i++;
                            if (i < html.length() - 1) {
                                str = Character.toString(html.charAt(i));
                            }
                        }
                        if (!actual.equalsIgnoreCase("")) {

                            // In state 0, only a text starting with two digits, e.g. "21:30", is
                            // kept as a time. Anything else is thrown away, so headings between
                            // entries are ignored.
                            if (estadoActual == 0) {
                                if ((actual.length() > 1 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1)))) {

                                    Home.canales.get(homeIndex).addTime(actual);

                                    estadoActual++;
                                    actual = "";

                                    if (estadoActual == 2) {
                                        estadoActual = 0;
                                    }

                                } else {
                                    actual = "";
                                }
                            } else if (estadoActual == 1) {
                                // The text right after a time is its title, and the state returns
                                // to 0. Times and titles stay in equal numbers unless the page
                                // ends right after a time.
                                Home.canales.get(homeIndex).addTitle(actual);
                                estadoActual++;
                                actual = "";

                                if (estadoActual == 2) {
                                    estadoActual = 0;
                                }
                            }
                            Log.d("gaso",actual);
                        }
                    }
                }
                Log.d("gaso", "SALGO");
                // Closing before resul is set means a failing close also counts as a failed
                // attempt.
                in.close();
                resul = true;
            } catch (Exception e) {
                e.printStackTrace();
                numIntentos++;
                Home.canales.get(homeIndex).restoreSizes(antes);
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A channel that already holds entries is not fetched again.
        if (!Home.canales.get(homeIndex).isLoaded()) {
            loadParrilla();
            // A channel that got no entry at all stays unloaded, so it is fetched again.
            Home.canales.get(homeIndex).setLoaded(!Home.canales.get(homeIndex).getTimes().isEmpty());
        }
        return null;
    }
}
