/*
 * Fills one channel in Home.canales according to the channel's type, while a progress dialog is
 * shown. For "big" channels, doInBackground loads three consecutive days with loadDay, using the
 * channel's own URL plus the date. For "small" channels, it parses one grid page with
 * loadSmallSchedule and tags each entry with today's day. Both parsers skip tags, read text runs
 * in order and append to the channel's parallel lists through a small state machine. Each attempt
 * notes the list sizes, so a failure trims away its appends. Cancelling the dialog cancels the
 * task; the task result is the channel index.
 */
package com.valvitor.programaciontv.utiles;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.valvitor.programaciontv.Home;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Integer result carries homeIndex as the task's result.
 */
public class ScheduleLoadTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Dialog supplied by the caller; the task only registers a cancel listener on it and dismisses
     * it on cancel.
     */
    ProgressDialog progressDialog;
    int homeIndex;

    public ScheduleLoadTask(ProgressDialog progressDialog, int homeIndex) {
        this.progressDialog = progressDialog;
        this.homeIndex = homeIndex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered on the UI thread before the background work starts. A cancel from the dialog
        // then calls cancel(true), which may interrupt the running download, and closes the
        // dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same article parser as the three-day loader, but the URL comes from the channel itself, with
     * "&f=dd/MM/yyyy" appended. Unlike that loader, a "Leer +" node here only switches to state 2,
     * and at most one state branch runs per text node. A failed attempt drops the entries it
     * appended and closes its page.
     */
    private void loadDay(final CharSequence day, int homeIndex) {
        boolean resul = false;
        int numIntentos = 0;

        while (resul == false && numIntentos < 3) {
            // List sizes before this attempt; the catch restores them, so a failed page leaves no
            // partial entries.
            int[] antes = Home.canales.get(homeIndex).getSizes();
            BufferedReader in = null;
            try {
                Log.d("gaso", Home.canales.get(homeIndex).getChannelName());
                // The address is read from the channel entry, so it must be set before the task
                // runs. The date goes in f as dd/MM/yyyy.
                URL url = new URL(Home.canales.get((homeIndex)).getUrl()+"&f="+day);
                in = new BufferedReader(
                        new InputStreamReader(url.openStream(), "UTF8"));
                String inputLine, html = "", source = "";

                while ((inputLine = in.readLine()) != null) {

                    // Removing spaces beside angle brackets keeps a lone space between tags from
                    // becoming a text node.
                    source += inputLine.replaceAll("> <", "><")
                            .replaceAll("> ", ">")
                            .replaceAll(" <", "<");
                }

                // Takes the first article block. If either tag is absent, indexOf gives -1,
                // substring throws, and the attempt fails.
                html = source.substring(source.indexOf("<article>", 0), source.indexOf("</article>", 0));

                String actual = "";

                int i = 0;

                //0 HORAS
                //1 TITULO
                //2 DESCRIPCION

                int estadoActual = 0;
                // The first text met in state 0 on each page is taken as a time even without
                // leading digits, and only that entry gets firstOfDay true.
                boolean esPrimero = true;

                // The bound of length - 1 leaves the last character of the block unread.
                while (i < html.length() - 1) {
                    String str = Character.toString(html.charAt(i));
                    i++;

                    // A tag scan stops with i on '>'. The next pass consumes it, so a text run
                    // starts at the character after the tag.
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

                            // The last description is removed and the following text becomes the
                            // new description. On an empty description list the remove throws, and
                            // the attempt fails.
                            if(actual.contains("Leer +")){
                                Home.canales.get(homeIndex).getDescriptions().remove(Home.canales.get(homeIndex).getDescriptions().size()-1);
                                actual = "";
                                estadoActual = 2;
                            } else {

                                // Texts containing "[Tráiler]" are discarded in every state.
                                if(!actual.contains("[Tráiler]")) {
                                    if (estadoActual == 0) {
                                        // A time is recognised by two leading digits, as in
                                        // "21:30".
                                        if ((actual.length() > 1 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1))) || esPrimero == true) {
                                            if (esPrimero) {
                                                esPrimero = false;
                                                Home.canales.get(homeIndex).addFirstOfDay(true);
                                            } else {
                                                Home.canales.get(homeIndex).addFirstOfDay(false);
                                            }
                                            Home.canales.get(homeIndex).addTime(actual);
                                            // Day tag from the first two characters of the date,
                                            // e.g. "07" for the 7th.
                                            Home.canales.get(homeIndex).addDay(day.subSequence(0, 2).toString());
                                            estadoActual++;

                                            actual = "";
                                            if (estadoActual == 3) {
                                                estadoActual = 0;
                                            }

                                        } else if (!actual.contains("(Emp") && !actual.contains("(ads") && !actual.contains("(Aca") && !actual.contains("(Hace m") && !actual.contains("Tráiler")) {

                                            // A non-time text in state 0 continues the previous
                                            // programme. E.g. title "Cine", description "Western"
                                            // and text "Dos pistoleros" give title "Cine. Western"
                                            // and description "Dos pistoleros". Get and remove
                                            // throw on empty lists, failing the attempt.
                                            int ultima_posicion = Home.canales.get(homeIndex).getTitles().size() - 1;
                                            String tituloAnterior = Home.canales.get(homeIndex).getTitles().get(ultima_posicion);

                                            Home.canales.get(homeIndex).getTitles().remove(ultima_posicion);
                                            Home.canales.get(homeIndex).addTitle(tituloAnterior.trim() + ". " + Home.canales.get(homeIndex).getDescriptions().get(Home.canales.get(homeIndex).getDescriptions().size() - 1));

                                            Home.canales.get(homeIndex).getDescriptions().remove(Home.canales.get(homeIndex).getDescriptions().size() - 1);
                                            Home.canales.get(homeIndex).addDescription(actual);
                                            actual = "";
                                            estadoActual = 0;
                                        } else {
                                            // Notes such as "(Emp" or "(Hace m" are discarded, and
                                            // the state stays 0.
                                            actual = "";
                                        }
                                    } else if (estadoActual == 1) {
                                        // The text after a time is its title.
                                        Home.canales.get(homeIndex).addTitle(actual);
                                        estadoActual++;
                                        actual = "";
                                    } else if (estadoActual == 2) {
                                        // A "HH:" text in state 2 means no description was given.
                                        // An empty one is added, and the time starts the next
                                        // entry.
                                        if (actual.length() > 2 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1)) && ":".equalsIgnoreCase(String.valueOf(actual.charAt(2)))) {
                                            Home.canales.get(homeIndex).addDescription("");
                                            Home.canales.get(homeIndex).addTime(actual);
                                            Home.canales.get(homeIndex).addDay(day.subSequence(0, 2).toString());
                                            Home.canales.get(homeIndex).addFirstOfDay(false);
                                            actual = "";
                                            estadoActual = 1;
                                        } else {
                                            // Any other text is the description; the state wraps
                                            // from 3 to 0 to wait for the next time.
                                            Home.canales.get(homeIndex).addDescription(actual);
                                            estadoActual++;

                                            if (estadoActual == 3) {
                                                actual = "";
                                                estadoActual = 0;
                                            }
                                        }
                                    }
                                }else{
                                    actual = "";
                                }
                            }
                        }
                    }
                }

                // Closing comes before resul is set, so a failing close also rolls back and
                // retries.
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

    /**
     * Grid parser for "small" channels. The page carries no date, so every entry is tagged with
     * today's day of month. A failed attempt drops the entries it appended and closes its page.
     */
    private void loadSmallSchedule(String url, int homeIndex) {
        // Up to three attempts; resul turns true only after a page is parsed and closed.
        boolean resul = false;
        int numIntentos = 0;

        while (resul == false && numIntentos < 3) {
            int[] antes = Home.canales.get(homeIndex).getSizes();
            BufferedReader in = null;
            try {
                // url is the channel's address, to which ".html" is appended.
                String nuevaUrl = url+".html";
                URL Url = new URL(nuevaUrl);
                InputStream is = Url.openStream();
                // Grid pages are read as ISO-8859-1, while article pages are read as UTF-8.
                InputStreamReader ir = new InputStreamReader(is, "ISO-8859-1");
                in = new BufferedReader(ir);
                String inputLine, html = "", source = "";

                while ((inputLine = in.readLine()) != null) {

                    source += inputLine.replaceAll("> <", "><")
                            .replaceAll("> ", ">")
                            .replaceAll(" <", "<");
                }

                // Tabs are stripped so they do not end up inside times or titles.
                source = source.replaceAll("\n", "").replaceAll("\t","");
                // The marker search starts at index 100. A missing marker gives -1, substring
                // throws, and the attempt fails.
                int inicio = source.indexOf("Parrilla hoy en", 100);
                html = source.substring(inicio, source.length()).replaceAll("&nbsp;", "");

                String actual = "";

                int i = 0;
                char character;

                //0 HORAS
                //1 TITULO
                //2 Fin

                int estadoActual = 0;

                // On the first pass, the marker text is skipped up to the first '<'. If none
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

                    // A tag scan stops on '>', which the next pass consumes before text collection
                    // begins.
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

                            if (estadoActual == 0) {
                                // Only a text starting with two digits is kept as a time; other
                                // texts in state 0 are thrown away.
                                if ((actual.length() > 1 && Character.isDigit(actual.charAt(0)) && Character.isDigit(actual.charAt(1)))) {

                                    // The day is read from the clock for each entry, without the
                                    // before-05:00 shift used for big channels. A grid read at
                                    // 02:00 is tagged with that calendar day.
                                    Home.canales.get(homeIndex).addDay(DateFormat.format("dd/MM/yyyy", new Date()).subSequence(0, 2).toString());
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
                                // The text after a time is its title, and the state returns to 0
                                // for the next time.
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
                // A failing close here also counts as a failed attempt and rolls back the entries.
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
    protected Integer doInBackground(Void... voids) {
        // A task cancelled before its work begins loads nothing.
        if (isCancelled()) {
            cancel(true);
        } else {

            // A channel already marked loaded is not fetched again.
            if (!Home.canales.get(homeIndex).isLoaded()) {
                // The type match ignores case, so "BIG" also takes this path.
                if(Home.canales.get(homeIndex).getType().equalsIgnoreCase("big")) {
                    int restaDia = 0;

                    SimpleDateFormat s = new SimpleDateFormat("HH:mm");
                    Date date = new Date();
                    String hora_actual = s.format(date);
                    hora_actual = hora_actual.substring(0, 2);
                    // Before 05:00 the three days start one day (86400000 ms) earlier. At 02:30
                    // they are yesterday, today and tomorrow.
                    int horaMadrugada = Integer.parseInt(hora_actual);
                    if (horaMadrugada < 5)
                        restaDia = 86400000;

                    loadDay(DateFormat.format("dd/MM/yyyy",
                            new Date().getTime() - restaDia), homeIndex);

                    loadDay(DateFormat.format("dd/MM/yyyy",
                            new Date().getTime() + (86400000) - restaDia), homeIndex);

                    // 86400000 * 2 = 172800000 fits in an int, so this product does not overflow
                    // before it is added to the long timestamp.
                    loadDay(DateFormat.format("dd/MM/yyyy",
                            new Date().getTime() + (86400000 * 2) - restaDia), homeIndex);

                    // Marked loaded once it holds an entry. Channels of any other type are never
                    // marked loaded and are checked again on each run.
                    Home.canales.get(homeIndex).setLoaded(!Home.canales.get(homeIndex).getTimes().isEmpty());
                }else if(Home.canales.get(homeIndex).getType().equalsIgnoreCase("small")){
                    // Small channels get one grid page, tagged with today's day of month.
                    loadSmallSchedule(Home.canales.get(homeIndex).getUrl(),homeIndex);
                    Home.canales.get(homeIndex).setLoaded(!Home.canales.get(homeIndex).getTimes().isEmpty());
                }
            }


        }
        // The channel index is returned in both the cancelled and the normal path.
        return homeIndex;
    }
}
