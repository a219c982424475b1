/*
 * Fetches the startup configuration XML from the urlInicial resource on a background thread and
 * parses it with XmlConfigHandler, whose one-argument constructor appends channels to
 * Home.canales. After a successful parse the four histogram paths are copied from the handler into
 * this task's fields, which the getters expose. doInBackground returns an empty string on success,
 * the tipo_dialogo_no_red resource string when there is no connection, and the tipo_dialogo string
 * for any exception. onPreExecute builds a progress dialog whose cancel listener cancels the task
 * and finishes the activity.
 */
package com.valvitor.programaciontv.utiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.valvitor.programaciontv.R;

import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Clase asincrona para hacer el AsyncTask
 *
 */

public class XmlConfigTask extends AsyncTask<Void, Void, String> {

    /**
     * Stays empty on success, so callers can treat an empty result as success.
     */
    private String result ="";
    private ProgressDialog dialog;
    private Activity activity;
    /**
     * These four stay empty on any failure, because they are copied only after the parse
     * completes.
     */
    private String fullDir = "";
    private String popularDir = "";
    private String popularBaseDir = "";
    private String fullBaseDir = "";


    public XmlConfigTask(Activity a) {
        activity=a;
    }

    /**
     * Returns false when there is no active network, and also when the active network is not both
     * connected and available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && (networkInfo.isConnected() && networkInfo.isAvailable());
    }

    @Override
    protected String doInBackground(Void... params) {
        if (isNetworkAvailable()) {
            try {
                URL siteUrl = new URL(activity.getResources().getString(R.string.urlInicial));
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                //No se resuelven entidades externas
                try {
                    // Disables external entity resolution; a reader that rejects a feature keeps
                    // its default, and the exception is ignored.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    //El lector no admite la opcion
                }
                XmlConfigHandler handler = new XmlConfigHandler(activity);
                xr.setContentHandler(handler);
                InputSource is = new InputSource(siteUrl.openStream());
                // Decodes the byte stream as UTF-8.
                is.setEncoding("UTF-8");
                try {
                    xr.parse(is);
                } finally {
                    // Closes the stream even when parsing throws, and the exception still reaches
                    // the outer catch.
                    is.getByteStream().close();
                }
                popularDir=handler.getPopularDir();
                fullDir=handler.getFullDir();
                fullBaseDir=handler.getFullBaseDir();
                popularBaseDir=handler.getPopularBaseDir();
            } catch (Exception e) {
                // Any failure, such as a bad URL, an I/O error, malformed XML or an exception
                // raised in the handler, maps to this one string.
                result = (activity.getResources().getString(R.string.tipo_dialogo));
            }
        } else {
            result = (activity.getResources().getString(R.string.tipo_dialogo_no_red));
        }
        return result;
    }
    
    /**
     * These getters return meaningful values only after doInBackground has returned successfully.
     */
    public String getFullBaseDir() {
        return fullBaseDir;
    }
    public String getPopularBaseDir() {
        return popularBaseDir;
    }
    public String getFullDir() {
        return fullDir;
    }
    public String getPopularDir() {
        return popularDir;
    }

    @Override
    protected void onPostExecute(String results) {

    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work starts.
        dialog = new ProgressDialog(activity);
        dialog.setTitle("Iniciando...");
        dialog.setMessage("Espere unos segundos...");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Passing true lets AsyncTask interrupt the thread blocked in the download or
                // parse.
                XmlConfigTask.this.cancel(true);
                activity.finish();

            }
        });
    }

}
