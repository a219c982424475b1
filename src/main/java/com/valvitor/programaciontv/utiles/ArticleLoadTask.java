/*
 * Loads three consecutive days of programmes into one channel of the shared Home.canales list.
 * doInBackground picks the start date and calls loadDay once per day, in date order. It then marks
 * the channel loaded only if it holds at least one time. loadDay downloads a page, keeps its first
 * article block and walks it character by character, separating tags from text. Each text run
 * drives a three-state machine that appends to the channel's parallel time, day, first-of-day,
 * title and description lists. Each attempt notes the list sizes first, so a failure can trim away
 * what it appended.
 */
package com.valvitor.programaciontv.utiles;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.valvitor.programaciontv.Home;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs off the UI thread. Its only shared state is the channel at homeIndex, which every step
 * reads and writes through Home.canales.
 */
public class ArticleLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Page address without the date; loadDay appends "&f=" and the date to it.
     */
    String baseUrl = "";
    /**
     * Index in Home.canales of the channel that all appends go to.
     */
    int homeIndex = 0;

    public ArticleLoadTask(String url, int homeIndex) {
        this.baseUrl = url;
        this.homeIndex = homeIndex;
    }

    /**
     * Fetches one day's page and appends parallel hour, day, first-of-day, title and description
     * entries to the channel. Up to three attempts; any exception, including a missing article
     * block, counts as one failed attempt, which drops the entries it appended and closes its page.
     */
    private void loadDay(final CharSequence day) {
        // resul becomes true only after a page has been parsed and closed; numIntentos caps the
        // loop at three attempts.
        boolean resul = false;
        int numIntentos = 0;

        while (resul == false && numIntentos < 3) {
            // List sizes before this attempt; restoreSizes(antes) in the catch trims the lists
            // back, so a half-parsed page leaves no partial entries.
            int[] antes = Home.canales.get(homeIndex).getSizes();
            BufferedReader in = null;
            try {
                // The date goes in the f parameter in the dd/MM/yyyy form built by doInBackground.
                URL url = new URL(baseUrl+"&f="+day);
                in = new BufferedReader(
                        new InputStreamReader(url.openStream(), "UTF8"));
                String inputLine, html = "", source = "";

                while ((inputLine = in.readLine()) != null) {

                    // Removing spaces beside angle brackets makes a lone space between two tags
                    // vanish, so it never becomes a text node. readLine drops line ends, so lines
                    // are simply joined.
                    source += inputLine.replaceAll("> <", "><")
                            .replaceAll("> ", ">")
                            .replaceAll(" <", "<");
                }

                // Starts at the opening tag itself, so the scan's first character is '<'. The
                // block stops just before the first closing article tag.
                html = source.substring(source.indexOf("<article>", 0), source.indexOf("</article>", 0));

                // Text of the current node. It is cleared whenever a node is consumed or
                // discarded.
                String actual = "";

                int i = 0;

                //0 HORAS
                //1 TITULO
                //2 DESCRIPCION

                int estadoActual = 0;
                // On each page, the first text met in state 0 is taken as a time even without
                // leading digits, and only that entry gets firstOfDay true.
                boolean esPrimero = true;

                // The bound of length - 1 means the last character of the block is never read.
                while (i < html.length() - 1) {
                    String str = Character.toString(html.charAt(i));
                    i++;

                    // A tag scan stops with i on its '>'. The next pass reads that '>' as a
                    // non-'<' character and starts collecting from the character after it. A tag
                    // followed at once by another tag therefore yields empty text.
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
                        // add stays true only while no branch above has consumed this node. The
                        // state-1 and state-2 blocks below test it, so one node is stored at most
                        // once.
                        boolean add = true;
                        if (!actual.equalsIgnoreCase("")) {

                            // A "Leer +" link ends a shortened description: the last description
                            // is dropped and the next text is read as the description. On an empty
                            // description list the remove throws, and the attempt fails.
                            if(actual.contains("Leer +")){
                                Home.canales.get(homeIndex).getDescriptions().remove(Home.canales.get(homeIndex).getDescriptions().size()-1);
                                Log.d("gaso", "asdasd");
                                actual = "";
                                estadoActual = 2;
                                add = false;
                            }

                            // Any text containing "[Tráiler]" is discarded, whatever the state.
                            if(!actual.contains("[Tráiler]")){
                                if (estadoActual == 0) {
                                    // A time is recognised by two leading digits, as in "21:30".
                                    if ((actual.length() > 1 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1))) || esPrimero == true) {
                                        if (esPrimero) {
                                            esPrimero = false;
                                            Home.canales.get(homeIndex).addFirstOfDay(true);
                                        } else {
                                            Home.canales.get(homeIndex).addFirstOfDay(false);
                                        }
                                        Home.canales.get(homeIndex).addTime(actual);
                                        // Day of month from the first two characters of the date,
                                        // e.g. "07" for the 7th.
                                        Home.canales.get(homeIndex).addDay(day.subSequence(0, 2).toString());
                                        estadoActual++;
                                        add = false;
                                        actual = "";
                                        if (estadoActual == 3) {
                                            estadoActual = 0;
                                        }

                                    } else if (!actual.contains("(Emp") && !actual.contains("(ads") && !actual.contains("(Aca") && !actual.contains("(Hace m") && !actual.contains("Tráiler")) {

                                        // In state 0, a text that is not a time continues the
                                        // previous programme. Its title becomes "title. old
                                        // description" and this text replaces the description.
                                        // E.g. title "Cine", description "Western" and text "Dos
                                        // pistoleros" give title "Cine. Western" and description
                                        // "Dos pistoleros". Get and remove throw on empty lists,
                                        // failing the attempt.
                                        int ultima_posicion = Home.canales.get(homeIndex).getTitles().size() - 1;
                                        String tituloAnterior = Home.canales.get(homeIndex).getTitles().get(ultima_posicion);

                                        Home.canales.get(homeIndex).getTitles().remove(ultima_posicion);
                                        Home.canales.get(homeIndex).addTitle(tituloAnterior.trim() + ". " + Home.canales.get(homeIndex).getDescriptions().get(Home.canales.get(homeIndex).getDescriptions().size() - 1));

                                        Home.canales.get(homeIndex).getDescriptions().remove(Home.canales.get(homeIndex).getDescriptions().size() - 1);
                                        Home.canales.get(homeIndex).addDescription(actual);
                                        actual = "";
                                        estadoActual = 0;
                                        add = false;
                                    } else {
                                        // Notes containing "(Emp", "(ads", "(Aca", "(Hace m" or
                                        // "Tráiler" are discarded, and the state stays 0 so the
                                        // next time starts a new entry.
                                        actual = "";
                                    }
                                }
                                // The text right after a time is its title.
                                if (estadoActual == 1 && add) {
                                    Home.canales.get(homeIndex).addTitle(actual);
                                    estadoActual++;
                                    actual = "";
                                    add = false;
                                }
                                if (estadoActual == 2 && add) {
                                    // A time such as "22:15" in state 2 means the programme had no
                                    // description. An empty description keeps the lists aligned,
                                    // and the time starts the next entry, so the parser jumps to
                                    // state 1.
                                    if (actual.length() > 2 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1)) && ":".equalsIgnoreCase(String.valueOf(actual.charAt(2)))) {
                                        Home.canales.get(homeIndex).addDescription("");
                                        Home.canales.get(homeIndex).addTime(actual);
                                        Home.canales.get(homeIndex).addDay(day.subSequence(0, 2).toString());
                                        Home.canales.get(homeIndex).addFirstOfDay(false);
                                        actual = "";
                                        estadoActual = 1;
                                        add = false;
                                    } else {
                                        // Any other text is the description; the state then wraps
                                        // from 3 to 0 to wait for the next time.
                                        Home.canales.get(homeIndex).addDescription(actual);
                                        estadoActual++;

                                        if (estadoActual == 3) {
                                            actual = "";
                                            estadoActual = 0;
                                            add = false;
                                        }
                                    }
                                }
                            }else{
                                actual = "";
                            }
                            Log.d("gaso", actual);
                        }
                    }
                }

                Log.d("gaso", "SALGO");
                // Closing comes before resul is set, so a failing close also counts as a failed
                // attempt and rolls back the entries.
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
        // An already loaded channel is skipped, so running the task again does no network work.
        if (!Home.canales.get(homeIndex).isLoaded()) {


            int restaDia = 0;

            SimpleDateFormat s = new SimpleDateFormat("HH:mm");
            Date date = new Date();
            String hora_actual = s.format(date);
            hora_actual = hora_actual.substring(0, 2);
            // The hour runs from 00 to 23. Before 05:00 the start moves back one day (86400000
            // ms). At 02:30 the days loaded are yesterday, today and tomorrow; from 05:00 they are
            // today, tomorrow and the day after.
            int horaMadrugada = Integer.parseInt(hora_actual);
            if (horaMadrugada < 5)
                restaDia = 86400000;

            loadDay(DateFormat.format("dd/MM/yyyy",
                    new Date().getTime() - restaDia));

            loadDay(DateFormat.format("dd/MM/yyyy",
                    new Date().getTime() + (86400000) - restaDia));

            // 86400000 * 2 = 172800000 fits in an int, so this int product does not overflow
            // before it is added to the long timestamp.
            loadDay(DateFormat.format("dd/MM/yyyy",
                    new Date().getTime() + (86400000 * 2) - restaDia));

            // A channel that got no entry at all stays unloaded, so it is fetched again.
            Home.canales.get(homeIndex).setLoaded(!Home.canales.get(homeIndex).getTimes().isEmpty());
        }
        return null;
    }
}
