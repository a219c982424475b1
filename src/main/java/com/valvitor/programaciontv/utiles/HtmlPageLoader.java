/*
 * Downloads a web page on a background thread, decodes it as ISO-8859-1 and returns it as one
 * string with the lines rejoined by newlines and a javascript link prefix removed from each line.
 * The mode value then chooses extra rewriting: 0 swaps a fixed height and a resource-defined
 * fragment, and 1 injects a style block that hides page chrome and sizes the body. A progress
 * dialog is built and shown in onPreExecute and dismissed in onPostExecute. Cancelling the dialog
 * cancels the task and finishes the activity.
 */
package com.valvitor.programaciontv.utiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.valvitor.programaciontv.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class HtmlPageLoader extends AsyncTask<Void, Void, String>{
    
    
    /**
     * Created on the UI thread in onPreExecute, so it already exists when onPostExecute dismisses
     * it.
     */
    private ProgressDialog dialog;
    Activity activity ;
    String url = "";
    /**
     * 0 and 1 select a rewriting branch, and any other value returns the page with only the
     * per-line filter applied.
     */
    int mode=0;
    
    /**
     * 
     * @param activity  actividad en la cuya barra se muestra la barra de carga
     */
    public HtmlPageLoader(Activity activity,int mode, String url) {
        this.mode=mode;
        this.url=url;
        this.activity=activity;
    }
    
    @Override
    protected String doInBackground(Void... params) {
        String actualHtml="";
        BufferedReader in = null;
        try {
               // An empty or malformed url throws here, so the method returns the initial empty
               // string.
               URL pagina = new URL(url); 
               in = new BufferedReader(
               new InputStreamReader(pagina.openStream(),"ISO-8859-1"));
        
               String inputLine="";
               StringBuilder builder = new StringBuilder();
               while ((inputLine = in.readLine()) != null){
                   // Removes the literal prefix wherever it appears, so <a
                   // href="javascript:abrirVentana('x')"> becomes <a ('x')">, which leaves the
                   // link with no href.
                   builder.append(inputLine.replace("href=\"javascript:abrirVentana", ""));
                   // readLine strips line terminators, so each line, including the last, gets a
                   // single newline back.
                   builder.append("\n");
               }
               // Closes the reader on the success path; the catch block closes it when reading
               // fails.
               in.close();       
               actualHtml=builder.toString();  
               
               switch (mode) {
                case 0:
                    // Both strings come from app resources, and String.replace substitutes every
                    // occurrence of rep1, not just the first.
                    String rep1=activity.getResources().getString(R.string.rep1);
                    String rep2=activity.getResources().getString(R.string.rep2);
                    actualHtml=actualHtml.replace("height: 800px;", "height: 100%;");
                    actualHtml=actualHtml.replace(rep1, rep2);
                    break;
                 case 1:
                     String rep3="<body class=\"page page-id-614 page-template page-template-code_epg-php qves-not-logged\">";
                     String rep4="<body class=\"page page-id-614 page-template page-template-code_epg-php qves-not-logged\"  style=\"width: 0px;height: 0px;\">";
                     // Inserts the style block before every closing head tag, so it is inserted
                     // once if the page has one head.
                     actualHtml=actualHtml.replace("</head>", "<style type=\"text/css\">" +
                          ".gr_menu_pers, .vertele-normal-header, #cookiesPopup, .vrtransition, .gr_menu_cat, #pie, .gr_menu_dia{display:none}" +
                          " .gr_parrilla{width: 100%; height: 100%; position: absolute}" +
                          "</style></head>"); 
                     // Applies only if the body tag matches rep3 exactly, including attribute
                     // order; otherwise the body is left unchanged.
                     actualHtml=actualHtml.replace(rep3, rep4);
                     break;
                default:
                    break;
               }       
        
            return actualHtml;
        } catch (Exception e) {
               e.printStackTrace();
               try {
                   if (in != null) in.close();
               } catch (Exception ignored) {
               }
         }
        // Reached only after an exception. It returns an empty string if the failure came before
        // the text was assembled, or the joined text if the failure came during mode rewriting.
        return actualHtml;
    
    }
    
    @Override
    protected void onPostExecute(String results) {

        // AsyncTask skips this after cancel(true) and calls onCancelled instead, so a cancelled
        // load leaves dismissal to the dialog's own cancel.
        dialog.dismiss();
    }
    
    @Override
     protected void onPreExecute() {
       dialog = new ProgressDialog(activity);
       dialog.setTitle("Iniciando histograma");
       dialog.setMessage("Espere unos segundos...");
       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
 
           @Override
           public void onCancel(DialogInterface dialog) {
              // Interrupts the download thread and closes the activity, so the loaded page is
              // never delivered.
              HtmlPageLoader.this.cancel(true);
              activity.finish();
           }
       });
       dialog.show();
     }
    
}
