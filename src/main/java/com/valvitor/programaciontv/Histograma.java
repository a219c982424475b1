package com.valvitor.programaciontv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvitor.programaciontv.utiles.HtmlPageLoader;

public class Histograma extends Activity {
	private ProgressDialog progreso;
	private int tipo = 0;
	private String dir = "";
	private String dirBase = "";
	public void atras(View v){
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both window settings must come before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.histograma);
		final WebView webView = (WebView)findViewById(R.id.webview);
		WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Wide viewport plus overview mode scale the page to fit the screen width, and built-in
        // zoom lets the user enlarge it.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	// The dialog stays up for a fixed 2000 ms after onPageFinished before both
            	// indicators are hidden.
            	new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						findViewById(R.id.progreso).setVisibility(View.GONE);
						progreso.dismiss();
					}
				}, 2000);
            }
        });

		progreso = new ProgressDialog(this);
		progreso.setTitle("Renderizando histograma");
		progreso.setMessage("Ya está casi listo...");
		// The dialog is cancelable by default, so Back while it shows cancels it and this listener
		// closes the screen.
		progreso.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		tipo = getIntent().getIntExtra("tipo", 0);
		// Either extra is null when the caller omits it, and that value is passed on unchanged.
		dir = getIntent().getStringExtra("dir");
		dirBase = getIntent().getStringExtra("dirBase");
		new HtmlPageLoader(this,tipo,dir){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				webView.loadDataWithBaseURL(dirBase, result, "text/html", "UTF-8", "");
				// The dialog appears only once the HTML has arrived and loading has started.
				progreso.show();
			}
		}.execute();
		
	}
}
