/*
 * Main screen that loads the channel configuration with XmlConfigTask, then shows the channels in
 * a grid with a sliding side menu. An empty task result counts as success. On success, saved
 * favourite flags from the "Preferencias" SharedPreferences are applied to the static canales
 * list, the histogram addresses are read, and the grid is set up. Any other result opens a retry
 * dialog. Star taps toggle a channel's selected flag and store it under the channel name. Menu
 * items, chosen by their numeric tag, open the other screens. Buscador reads canales, which lives
 * from onCreate until onDestroy.
 */
package com.valvitor.programaciontv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvitor.programaciontv.adapters.ChannelGridAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.utiles.XmlConfigTask;

import java.util.ArrayList;

public class Home extends Activity{

	/**
	 * Shared list of channels. It is created empty in onCreate and set to null in onDestroy, so
	 * other screens may only read it while Home exists.
	 */
	public static ArrayList<ChannelInfo> canales;

	LinearLayout menuLateral;
	RelativeLayout contenidoHome;
	
	private String dirPopulares;
	private String dirCompleto;
	private String dirBasePopulares;
	private String dirBaseCompleto;

	/**
	 * Returns the menu width as a fraction of the screen width, which RELATIVE_TO_SELF applies to
	 * contenidoHome. Example: a 1080 px screen at density 3 is 360 dp wide; a 720 px menu is 240
	 * dp, giving 0.667.
	 */
	private float calcularAnchoMenu(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dpWidth = metrics.widthPixels / metrics.density;
		// getDimension gives pixels; dividing by the density gives the menu width in dp too.
		float dpMenu = getResources().getDimension(R.dimen.pixelmenu) / metrics.density;
		return dpMenu / dpWidth;
	}

	/**
	 * The dialog cannot be dismissed, so the user must either retry, which runs cargarDatos again,
	 * or leave the screen.
	 */
	private void mostrarSinConexion(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
			alertDialogBuilder.setTitle("Sin conexión");
	 
			alertDialogBuilder
				.setMessage("Parece que no tienes conexión a internet. Revisa si estás conectado a Wi-fi o con datos o vuelve a intentarlo.")
				.setCancelable(false)
				.setPositiveButton("Reintentar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						cargarDatos();
					}
				  })
				.setNegativeButton("Salir",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						finish();
					}
				});
	 
				AlertDialog alertDialog = alertDialogBuilder.create();
	 
			alertDialog.show();
	}
	private void cargarDatos(){
		new XmlConfigTask(Home.this){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				findViewById(R.id.homeContent).startAnimation(fadeIn);
				// An empty result string means the configuration loaded; any other string leads to
				// the retry dialog.
				if (result.isEmpty()) {
					Animation fadeOutDelayed = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
					findViewById(R.id.cargando).startAnimation(fadeOutDelayed);
					findViewById(R.id.cargando).setVisibility(View.GONE);
					// Selection flags are set on canales before the grid adapter is built over
					// that list.
					cargarPreferencias();
					dirPopulares = getPopularDir();
					dirBasePopulares = getPopularBaseDir();
					dirCompleto = getFullDir();
					dirBaseCompleto = getFullBaseDir();
					GridView gridview = (GridView) findViewById(R.id.gridiew);
					gridview.setAdapter(new ChannelGridAdapter(Home.this, canales));
					
					gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// While the side menu is open, a tap on a channel only closes the
							// menu.
							if(menuLateral.isShown()) menu(new View(Home.this));
							else{
								// The channel image is passed as a Bitmap extra together with the
								// grid position.
								Bitmap bitmap = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imagenCadena)).getDrawable()).getBitmap();
								Intent i = new Intent(Home.this, ProgramacionDetallada.class);
								i.putExtra("pos", position);
								i.putExtra("bitmap", bitmap);
								startActivityForResult(i,101);
							}
						}
				    });
				}else{
					mostrarSinConexion();
				}
			}
		}.execute();
	}
	
	/**
	 * Only keys that exist and hold true set a channel as selected; flags that are already set are
	 * never cleared here.
	 */
	private void cargarPreferencias(){
		SharedPreferences preference = Home.this.getSharedPreferences("Preferencias", MODE_PRIVATE);
		for (int i = 0; i < canales.size(); i++) {
			if(preference.contains(canales.get(i).getChannelName())){
				if(preference.getBoolean(canales.get(i).getChannelName(), false)){
					canales.get(i).setSelected(true);
				}
			}
		}
	}

	public void accionMenu(View v){
		// Each menu view carries its action number as a text tag; a non-numeric tag makes parseInt
		// throw.
		int n = Integer.parseInt((String) v.getTag());
		// menu() toggles, so when called from the open menu it closes the menu before the action
		// runs.
		menu(new View(Home.this));
		Intent i;
		switch(n){
			case 2:
				// The popup that offers a choice of histogram appears only when both
				// full-histogram addresses are non-null and non-empty; otherwise the popular
				// histogram opens directly.
				if(dirBaseCompleto != null && dirCompleto != null && !dirBaseCompleto.equals("") && !dirCompleto.equals("")){
					findViewById(R.id.popup_eleccion_histograma).setVisibility(View.VISIBLE);
				}else{
					cadenasPopulares(new View(Home.this));
				}
				break;
			case 3:
				i = new Intent(this, Notificaciones.class);
				startActivityForResult(i,102);
				break;
			case 4:
				i = new Intent(this, Buscador.class);
				startActivityForResult(i,103);
				break;
			case 5:
				i = new Intent(this, AhoraHaciendo.class);
				startActivityForResult(i,104);
				break;
			case 6:
				i = new Intent(this, PrimeTime.class);
				startActivityForResult(i,105);
				break;
			case 7:
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				setResult(RESULT_CANCELED, sharingIntent);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT , getApplicationContext().getString(R.string.textoCompartir));
				startActivityForResult(Intent.createChooser(sharingIntent, getApplicationContext().getString(R.string.compartirTitulo)),106);
				break;
			case 8:
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.autor.example"));
				startActivityForResult(i,107);
				break;
		}
	}
	public void atras(View v){
		onBackPressed();
	}
	public void cadenasPopulares(View v){
		findViewById(R.id.popup_eleccion_histograma).setVisibility(View.GONE);
		Intent i = new Intent(this, Histograma.class);
		i.putExtra("tipo", 0);
		i.putExtra("dir", dirPopulares);
		i.putExtra("dirBase", dirBasePopulares);
		startActivityForResult(i,108);
	}
	public void estrella(View v){
		if(menuLateral.isShown()) menu(new View(Home.this));
		else{
			SharedPreferences.Editor prefEditor = Home.this.getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
			// The star's content description holds the channel index as text.
			int index  = Integer.parseInt(v.getContentDescription().toString());
			ImageView star = (ImageView) v;
			if(canales.get(index).isSelected()){
				star.setImageResource(R.drawable.starempty);
				canales.get(index).setSelected(false);
				// The key is the channel name, the same key cargarPreferencias reads. commit
				// writes the change at once.
				prefEditor.putBoolean(canales.get(index).getChannelName(), false).commit();
				Toast.makeText(getApplicationContext(), "Eliminado " + canales.get(index).getChannelName(), Toast.LENGTH_LONG).show();
			}else{
				star.setImageResource(R.drawable.starfull);
				canales.get(index).setSelected(true);
				prefEditor.putBoolean(canales.get(index).getChannelName(), true).commit();
				Toast.makeText(getApplicationContext(), "Agregado " + canales.get(index).getChannelName(), Toast.LENGTH_LONG).show();
			}
		}
	}
	public void histogramaCompleto(View v){
		findViewById(R.id.popup_eleccion_histograma).setVisibility(View.GONE);
		Intent i = new Intent(this, Histograma.class);
		i.putExtra("tipo", 1);
		i.putExtra("dir", dirCompleto);
		i.putExtra("dirBase", dirBaseCompleto);
		startActivityForResult(i,109);
	}
	public void menu(View v){
		TranslateAnimation translateAnimation = null;
		Interpolator interpolator = null;

		// Whether the menu is shown decides the direction. Both branches slide the content by the
		// menu fraction over 600 ms with deceleration.
		if(menuLateral.isShown()) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.translacion_izq);
			menuLateral.startAnimation(a);
			menuLateral.setVisibility(View.GONE);
			// The content slides back from the menu width to 0.
			translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, calcularAnchoMenu(), Animation.RELATIVE_TO_SELF, 0f,
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			translateAnimation.setDuration(600);
			interpolator = new DecelerateInterpolator();
		}else{
			Animation a = AnimationUtils.loadAnimation(this, R.anim.translacion_der);
			menuLateral.startAnimation(a);
			menuLateral.setVisibility(View.VISIBLE);
			translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, calcularAnchoMenu(),
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			translateAnimation.setDuration(600);
			interpolator = new DecelerateInterpolator();
		}
		translateAnimation.setInterpolator(interpolator);
        translateAnimation.reset();
        // The translation does not move the layout, so fillAfter keeps the content drawn at its
        // final offset.
        translateAnimation.setFillAfter(true);
        contenidoHome.clearAnimation();
        contenidoHome.startAnimation(translateAnimation);
	}
	public void nada(View v){

	}

	@Override
	public void onBackPressed() {
		// Back closes the side menu (and the popup) first, then the popup alone, and only after
		// that the screen.
		if(menuLateral.isShown()){
			findViewById(R.id.popup_eleccion_histograma).setVisibility(View.GONE);
			menu(new View(Home.this));
		}else{
			if(findViewById(R.id.popup_eleccion_histograma).isShown()){
				findViewById(R.id.popup_eleccion_histograma).setVisibility(View.GONE);
			}else{
				finish();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		menuLateral = (LinearLayout)findViewById(R.id.menu);
		contenidoHome = (RelativeLayout)findViewById(R.id.homeContent);
		// A new empty list is created on every onCreate before cargarDatos runs.
		canales = new ArrayList<ChannelInfo>();
		findViewById(R.id.ll1).setBackgroundColor(getResources().getColor(R.color.colorAzul));
		findViewById(R.id.ll2).setBackgroundColor(getResources().getColor(R.color.colorAzul));
		cargarDatos();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, any screen that reads Home.canales gets null.
		canales.clear();
		canales = null;
	}

}
