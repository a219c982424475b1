/*
 * Background work that refreshes programme guides and posts a notification for each upcoming
 * programme whose title contains a saved favourite. onHandleWork loads the preferences and the
 * favourites, then loadXML fetches the channel list, restores the channel selection, scrapes each
 * selected channel's guide pages and compares every title with the favourites. The fields prefs,
 * favoritos, channels and requestId carry state between these steps, so prefs must be set before
 * any method reads the preferences. Scraping is done by hand: tags are skipped and each text run
 * between tags is read as a time, title or description, depending on a small field counter.
 */
package com.valvitor.programaciontv.utiles;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.valvitor.programaciontv.Home;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.ChannelInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

//Service that we use to download the EPG information and send the notifications
public class Servicio extends JobIntentService {

    /**
     * Set at the start of onHandleWork; cargarFavoritos and restaurarSelecion read it.
     */
    SharedPreferences prefs;
    /**
     * The favourite titles, stored in one preference string separated by '#'.
     */
    ArrayList<String> favoritos;

    /**
     * Serves both as the notification id and as the request code of its tap intent. It goes up by
     * one per notification, so the notifications of a run do not replace one another.
     */
    int requestId = 0;

    /**
     * Reads one "small" layout page: fetches url + ".html" as ISO-8859-1, removes spaces next to
     * tags, starts at the "Parrilla hoy en" marker and then takes text runs in turn as time and
     * title. Each time gets today's day of the month, because the page is read as covering today.
     * No first-of-day marks are added.
     */
    private void fillInfoChannelSmall(String url, int pos) {
        boolean fin = false;
        int max_intentos = 0;

        // Up to three attempts; any exception, including a missing marker, counts as one try: the
        // entries it added are dropped, its page is closed and the page is fetched again.
        while(!fin && max_intentos < 3) {
            // Sizes taken before this attempt, so that a failure can drop only what this attempt
            // added.
            int[] antes = channels.get(pos).getSizes();
            BufferedReader in = null;
            try {
                String codigoHTML = "";
                String urs = url + ".html";
                URL ur = new URL(urs);
                in = new BufferedReader(new InputStreamReader(ur.openStream(), "ISO-8859-1"));
                String inputLine;

                while ((inputLine = in.readLine()) != null)
                    codigoHTML += inputLine.replaceAll("> <", "><").replaceAll("> ", ">").replaceAll(" <", "<");

                // readLine already drops line ends, so lines are joined directly; this step mainly
                // strips tabs.
                codigoHTML = codigoHTML.replaceAll("\n", "").replaceAll("\t", "");
                String inicioBusq = "Parrilla hoy en";
                // The search starts at index 100. If the marker is missing, indexOf gives -1 and
                // the substring below throws, which counts as a failed attempt.
                int ini = codigoHTML.indexOf(inicioBusq, 100);

                String codPagina = codigoHTML.substring(ini, codigoHTML.length());
                // Removing the entity keeps it out of the text runs that become times and titles.
                codPagina = codPagina.replaceAll("&nbsp;", "");

                char valorchar;
                String valorString;
                String htm = "";
                int contador = 0, campo = 0;
                // The first pass skips any text before the first '<', which here includes the
                // marker text itself.
                boolean primera = true;

                // Stops one character short of the end, so the last character is never read.
                while (contador < codPagina.length() - 1) {
                    if (primera)
                    {
                        //Recorremos el código hasta encontrar la etiqueta de apertura
                        valorchar = codPagina.charAt(contador);
                        // Throws if no '<' follows, which ends the attempt as a failure.
                        while (!Character.toString(valorchar).equalsIgnoreCase("<")) {
                            contador++;
                            valorchar = codPagina.charAt(contador);
                        }
                        primera = false;
                    }
                    valorString = Character.toString(codPagina.charAt(contador));
                    contador++;
                    if (valorString.equalsIgnoreCase("<")) {
                        //Skip the tag up to its closing character
                        if (contador < codPagina.length() - 1) {
                            valorString = Character.toString(codPagina.charAt(contador));
                            while (contador < codPagina.length() - 1 && !valorString.equals(">")) {
                                contador++;
                                valorString = Character.toString(codPagina.charAt(contador));
                            }
                        }
                        continue;
                    }
                    // Collects the run of text up to the next '<' into htm.
                    if (contador < codPagina.length() - 1)
                        valorString = Character.toString(codPagina.charAt(contador));
                    while (contador < codPagina.length() - 1 && !valorString.equals("<")) {
                        htm = htm + valorString;
                        contador++;
                        if (contador < codPagina.length() - 1)
                            valorString = Character.toString(codPagina.charAt(contador));
                    }

                    // campo is 0 when a time is expected and 1 when a title is expected. Example
                    // runs "06:30" then "Noticias": "06:30" becomes a time with today's day, e.g.
                    // "14", "Noticias" becomes its title, and campo goes back to 0. A run like
                    // "Hoy" when a time is expected is dropped.
                    if (!htm.equalsIgnoreCase("")) {
                        if (campo == 0) {
                            // A time entry needs two leading digits.
                            if (htm.length() > 1 && Character.isDigit(htm.charAt(0)) && Character.isDigit(htm.charAt(1))) {
                                // Takes the first two characters of "dd/MM/yyyy", which is the day
                                // of the month.
                                channels.get(pos).addDay(DateFormat.format("dd/MM/yyyy", new Date()).subSequence(0, 2).toString());
                                channels.get(pos).addTime(htm);
                                campo++;
                                htm = "";
                                if (campo == 2) {
                                    campo = 0;
                                }
                            }
                            else {
                                htm = "";
                            }
                        }
                        else if (campo == 1) {
                            channels.get(pos).addTitle(htm);
                            campo++;
                            htm = "";
                            if (campo == 2) {
                                campo = 0;
                            }
                        }
                        Log.d("gaso",htm);
                    }
                }

                Log.d("gaso", "SALGO");
                in.close();
                // Success ends the retry loop; after three failures the method returns with the
                // lists as they were before.
                fin = true;
            } catch (Exception e) {
                e.printStackTrace();
                max_intentos++;
                // Drops this attempt's partial entries, so the next try does not add duplicates.
                channels.get(pos).restoreSizes(antes);
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Both the default "#" (split gives no parts) and a stored empty string (split gives one empty
     * part) end up as an empty list. "Lost#Friends" gives two favourites.
     */
    private void cargarFavoritos() {
        String vals = prefs.getString("favoritos", "#");
        String[] vl = vals.split("#");

        if (vl.length == 1 && vl[0].equalsIgnoreCase(""))
            favoritos = new ArrayList<String>();
        else
            favoritos = new ArrayList<String>(Arrays.asList(vl));
    }

    /**
     * Parses one day of the richer layout, read between the first article tags. doy tracks the
     * next expected field: 0 time, 1 title, 2 description. A failed attempt drops the entries it
     * added and closes its page.
     */
    private void fillInfoChannelBig(CharSequence date, int pos) {

        // Same retry scheme as the small layout: up to three attempts, each rolled back on any
        // exception.
        boolean fin = false;
        int max_intentos = 0;
        while(!fin && max_intentos < 3) {
            int[] antes = channels.get(pos).getSizes();
            BufferedReader in = null;
            try {
                String codigoHTML = "";
                Log.d("gaso", channels.get(pos).getChannelName());
                // date is a "dd/MM/yyyy" string, sent as the f parameter to pick the day.
                String urls = channels.get(pos).getUrl() + "&f=" + date;
                URL url = new URL(urls);
                in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"));
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    codigoHTML += inputLine.replaceAll("> <", "><").replaceAll("> ", ">").replaceAll(" <", "<");
                // Only the text between the first <article> and the first </article> is read. If
                // either tag is missing, indexOf gives -1 and substring throws, which fails the
                // attempt.
                String cod = codigoHTML.substring(codigoHTML.indexOf("<article>", 0), codigoHTML.indexOf("</article>", 0));
                String valorString, htm = "";
                int contador = 0, doy = 0;
                // The first run of the day is taken as a time even without leading digits, and it
                // is the only one marked first-of-day.
                boolean primera = true;
                while (contador < cod.length() - 1) {
                    valorString = Character.toString(cod.charAt(contador));
                    contador++;
                    if (valorString.equalsIgnoreCase("<")) {
                        //Skip the tag up to its closing character
                        if (contador < cod.length() - 1) {
                            valorString = Character.toString(cod.charAt(contador));
                            while (contador < cod.length() - 1 && !valorString.equals(">")) {
                                contador++;
                                valorString = Character.toString(cod.charAt(contador));
                            }
                        }
                        continue;
                    }
                    if (contador < cod.length() - 1)
                        valorString = Character.toString(cod.charAt(contador));
                    while (contador < cod.length() - 1 && !valorString.equals("<")) {
                        htm = htm + valorString;
                        contador++;
                        if (contador < cod.length() - 1)
                            valorString = Character.toString(cod.charAt(contador));
                    }
                    if (!htm.equalsIgnoreCase(""))
                    {
                        // Runs containing this text are dropped without moving doy.
                        String t = "[Tráiler]";
                        //We check if it contains those words
                        if (htm.contains("Leer +")) {
                            channels.get(pos).getDescriptions().remove(channels.get(pos).getDescriptions().size() - 1);
                            htm = "";
                            doy = 2;
                        }
                        else if (!htm.contains(t)) {
                            if(doy == 0)
                            {
                                // && binds tighter than ||, so this is (two leading digits) or the
                                // first run of the day.
                                if(htm.length() > 1&&Character.isDigit(htm.charAt(0))&&Character.isDigit(htm.charAt(1))|| primera) {
                                    if (primera)
                                        channels.get(pos).addFirstOfDay(true);
                                    else
                                        channels.get(pos).addFirstOfDay(false);
                                    channels.get(pos).addTime(htm);
                                    channels.get(pos).addDay(date.subSequence(0, 2).toString());
                                    doy++;
                                    htm = "";
                                    if (doy == 3) {
                                        doy = 0;
                                    }
                                    primera = false;
                                }
                                else if(htm.contains("(Emp") || htm.contains("(ads") || htm.contains("(Aca") || htm.contains("(Hace m"))
                                {
                                    htm = "";
                                    doy = 0;
                                }
                                else {
                                    // Text where a time was expected: the last description is
                                    // joined to the last title, and this text becomes the new
                                    // description. Example: title "Cine", description "Acción",
                                    // then "Drama" gives title "Cine. Acción" and description
                                    // "Drama". With no earlier title or description, get(-1)
                                    // throws and the attempt fails.
                                    int i = channels.get(pos).getTitles().size() - 1;
                                    String val = channels.get(pos).getTitles().get(i);
                                    channels.get(pos).getTitles().remove(i);
                                    channels.get(pos).addTitle(val.trim() + ". " + channels.get(pos).getDescriptions().get(channels.get(pos).getDescriptions().size() - 1));
                                    channels.get(pos).getDescriptions().remove(channels.get(pos).getDescriptions().size() - 1);
                                    channels.get(pos).addDescription(htm);
                                    htm = "";
                                    doy = 0;
                                }
                            }
                            else if(doy==1)
                            {
                                channels.get(pos).addTitle(htm);
                                doy++;
                                htm = "";
                                if (doy == 3) {
                                    doy = 0;
                                }
                            }
                            else if (doy == 2)
                            {
                                // A run like "21:00" where a description was expected means the
                                // programme had none. An empty description is added, a new entry
                                // starts with this time and today's mark, and doy becomes 1 to
                                // expect its title.
                                if(htm.length() > 2&&Character.isDigit(htm.charAt(0))&&Character.isDigit(htm.charAt(1))&&":".equalsIgnoreCase(String.valueOf(htm.charAt(2)))) {
                                    channels.get(pos).addDescription("");
                                    channels.get(pos).addTime(htm);
                                    channels.get(pos).addDay(date.subSequence(0, 2).toString());
                                    channels.get(pos).addFirstOfDay(false);
                                    doy = 1;
                                    htm = "";

                                }
                                else {
                                    // Completes the time, title, description cycle; doy wraps from
                                    // 3 back to 0.
                                    channels.get(pos).addDescription(htm);
                                    doy++;
                                    htm = "";
                                    if (doy == 3) {
                                        doy = 0;
                                    }
                                }
                            }
                        }
                        else
                            htm = "";
                    }
                }
                in.close();
                fin = true;

            } catch (Exception e) {
                e.printStackTrace();
                max_intentos++;
                channels.get(pos).restoreSizes(antes);
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    //Method that compares all the downloaded events with the favorites and sends a notification for each match
    //We save the titles of the favorites in a SharedPreference file, sepparated by it "#"
    private void CompararFavoritos() {
        // Each title and favourite is lower-cased, split into base letters and accents, and
        // stripped of the accents, so "Canción" and "cancion" compare equal. The match is by
        // substring: the favourite "lost" matches "Lost Girl". A title matching two favourites
        // sends two notifications. Day and time are read at the title's index.
        for (int i = 0; i < channels.size(); i++) {
            for (int j = 0; j < channels.get(i).getTitles().size(); j++) {
                String t1 = channels.get(i).getTitles().get(j);
                t1 = t1.toLowerCase(Locale.getDefault());
                t1 = Normalizer.normalize(t1, Normalizer.Form.NFD); 
                t1 = t1.replaceAll("\\p{InCombiningDiacriticalMarks}+", ""); 
                for (int k = 0; k < favoritos.size(); k++) {
                    String t2 = favoritos.get(k).toLowerCase(Locale.getDefault());
                    t2 = Normalizer.normalize(t2, Normalizer.Form.NFD); 
                    t2 = t2.replaceAll("\\p{InCombiningDiacriticalMarks}+", ""); 
                    if (t1.contains(t2)) {
                        String day = channels.get(i).getDays().get(j);
                        String hour = channels.get(i).getTimes().get(j);
                        sendNotification(channels.get(i).getTitles().get(j), channels.get(i).getChannelName(), day, hour);
                    }
                }
            }
        }
    }

    //Method to create our notification channel
    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel for devices with SDK >= 26
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importancia = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("1", "programaciontv notif", importancia);
            mChannel.setDescription("programaciontv notif");
            mChannel.setVibrationPattern(new long[]{500, 500});
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, att);

            NotificationManager mNotificationManager =
                    getApplicationContext().getSystemService(NotificationManager.class);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Every enqueue for this service uses job id 50, as JobIntentService expects one fixed id per
     * class.
     */
    public static void startWork(Context context, Intent intent) {
        enqueueWork(context, Servicio.class, 50, intent);
    }

    //Method that sends a notification
    private void sendNotification(String title, String channel, String day, String hour) {
        NotificationManager notificationManager;

        // Day-of-month strings for today, tomorrow and the day after. A stored day "15" with today
        // the 14th gives "Mañana"; any other day gives an empty label.
        CharSequence date1 = DateFormat.format("dd/MM/yyyy", new Date()).subSequence(0, 2);
        CharSequence date2 = DateFormat.format("dd/MM/yyyy", new Date().getTime() + 86400000).subSequence(0, 2);
        CharSequence date3 = DateFormat.format("dd/MM/yyyy", new Date().getTime() + 2 * 86400000).subSequence(0, 2);
        String d;

        //If the found event is today
        if (day.equalsIgnoreCase(date1.toString()))
            d = "Hoy";
            //If the found event is tomorrow
        else if (day.equalsIgnoreCase(date2.toString())) {
            d = "Mañana";
            //If the found event is in 2 days
        } else if (day.equalsIgnoreCase(date3.toString())) {
            d = "Pasado mañana";
        } else {
            d = "";
        }

        //WE CREATE THE NOTIFICATION
        //Intent that will carry out the action when we touch the notification is selected

        Intent intent = new Intent(this, Home.class);

        // Home receives the programme title under this key when the notification is tapped.
        intent.putExtra("direccion", title);
        //The new task flags will carry the action
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct request code per notification keeps each tap intent separate; with one code,
        // FLAG_UPDATE_CURRENT would overwrite the extra of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //NOTIFICATION CONFIGURATION
        createNotificationChannel();

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel id "1" must match createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1");
        builder.setContentTitle("ProgramaciónTV");
        builder.setContentText(d + " " + title);
        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
        s.bigText(title + " " + d + " a las " + hour + " en " + channel);
        builder.setStyle(s);
        builder.setAutoCancel(true);
        builder.setTicker(d + " " + title);
        builder.setSmallIcon(android.R.drawable.star_big_on);
        builder.setLargeIcon(BitmapFactory
                .decodeResource(getApplicationContext().getResources(),
                        R.drawable.ic_noti));
        builder.setDefaults(20);
        builder.setPriority(1);
        builder.setSubText(title + " " + d + " a las " + hour + " en " + channel);
        builder.setContentIntent(pendingIntent);
        // requestId is used before it is incremented, so the first notification of a service
        // instance has id 0.
        notificationManager.notify(requestId, builder.build());

        requestId++;

    }

    //Method that makes sure that we al connected to the internet by reviewing our connectivity status
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Without an active network the result is false and loadXML skips the whole download.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable(); //We return the data
    }

    //Method that downloads the channels EPG if they are not already downloaded
    private void fillInfoChannels() {
        // Only selected channels not yet marked loaded are fetched. "big" channels get three day
        // pages (today, +1 and +2 days, 86,400,000 ms each), and "small" channels get one page.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).isSelected()) {
                if (!channels.get(i).isLoaded()) {
                    if (channels.get(i).getType().equalsIgnoreCase("big")) {

                        //We get the EPG for the 3 days
                        fillInfoChannelBig(DateFormat.format("dd/MM/yyyy", new Date()), i);
                        fillInfoChannelBig(DateFormat.format("dd/MM/yyyy", new Date().getTime() + 86400000), i); //sumamos 1 día
                        fillInfoChannelBig(DateFormat.format("dd/MM/yyyy", new Date().getTime() + 2 * 86400000), i); //sumamos 2 días

                    }
                    else if (channels.get(i).getType().equalsIgnoreCase("small")) {
                        fillInfoChannelSmall(channels.get(i).getUrl(), i);
                    }
                    else {
                        // Unknown types are skipped and stay unloaded; a null type throws here.
                        continue;
                    }
                    //We mark the channel as loaded
                    channels.get(i).setLoaded(true);
                }
            }
        }
    }

    //ArrayList with the channels and their downloaded EPG events
    ArrayList<ChannelInfo> channels;

    //Method that restores the channel selection from a previous application execution
    private void restaurarSelecion() {
        // The preference key is the channel name. A stored true selects the channel, and nothing
        // here deselects it.
        for (int i = 0; i < channels.size(); i++) {
            //If the channel selection is true
            if (prefs.contains(channels.get(i).getChannelName())) {
                if (prefs.getBoolean(channels.get(i).getChannelName(), false))
                    channels.get(i).setSelected(true);
            }
        }
    }

    //Method that downloads the EPG for the selected channels
    private void loadXML() {

        try {
            // When this check fails, channels stays the empty list from onHandleWork, so the three
            // steps below do nothing.
            if (this.isNetworkAvailable()) { //We only download the information if we have internet
                // The channel configuration is an XML document at the URL in the urlInicial
                // resource, parsed with SAX by XmlConfigHandler.
                URL url = new URL(getResources().getString(R.string.urlInicial));

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();

                XmlConfigHandler xmlHandler = new XmlConfigHandler(getApplicationContext(), true);

                reader.setContentHandler(xmlHandler);
                InputSource inputSource = new InputSource(url.openStream());
                inputSource.setEncoding("UTF-8");
                try {
                    reader.parse(inputSource);
                } finally {
                    // The stream is closed even when parsing throws.
                    inputSource.getByteStream().close();
                }
                // ArrayList.clone is shallow, so the ChannelInfo objects are the handler's own.
                channels = (ArrayList<ChannelInfo>) xmlHandler.getChannels().clone();
            }
        } catch (Exception e) { }

        // These run after the try block, so any download or parse exception is swallowed, and they
        // then work on whatever channels holds.
        restaurarSelecion();
        fillInfoChannels();
        CompararFavoritos();


    }


    @Override
    protected void onHandleWork(Intent result) {
        // Must come first: cargarFavoritos and later restaurarSelecion read prefs.
        prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // Each run starts with a fresh list, so nothing from an earlier run is compared again.
        channels = new ArrayList<ChannelInfo>();
        //Load the favorites from the SharedPreferences file
        cargarFavoritos();
        //Load the EPG
        loadXML();

    }
}
