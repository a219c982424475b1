/*
 * Shows one channel's full schedule, picked by the "pos" extra as an index into Home.canales, with
 * the logo passed as a "bitmap" extra and the channel's secondary colour on header, name and
 * separator. onCreate starts one of two load tasks. Its callback runs findCurrentIndex to find the
 * programme on air, fills the list, hides the progress view and scrolls that row toward the middle
 * through centerListOn. A details popup is opened by botonVerMas and closed by ok or the back key,
 * reading the same channel's times, titles and descriptions at the tapped index.
 */
package com.valvitor.programaciontv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.adapters.ProgramAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.utiles.ArticleLoadTask;
import com.valvitor.programaciontv.utiles.ParrillaLoadTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProgramacionDetallada extends Activity {

	/**
	 * Index of the shown channel in Home.canales, read from the "pos" extra in onCreate and reused
	 * by botonVerMas.
	 */
	int position;
	/**
	 * The 100 ms delay lets the list lay out rows for its new adapter before
	 * getLastVisiblePosition is read. A row in the first half-screen is scrolled to directly.
	 * Otherwise the list scrolls half a screen past it, so the row ends near the middle: with rows
	 * 0..9 visible and i = 20, the target is 24.
	 */
	private void centerListOn(final int i, final ListView l) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				int lvp = l.getLastVisiblePosition();
				if (i < ((lvp) / 2)) {
					l.smoothScrollToPosition(i);
				} else {
					l.smoothScrollToPosition(i + ((lvp) / 2));

				}
			}
		}, 100);

	}
	
	/**
	 * Returns one before the first start time later than now, which is the programme on air. It
	 * returns -1 when the channel is not loaded, when no later time is found, or when the first
	 * time is already later. Example at 15:30 with 06:00, 14:00, 22:00: 22:00 is the first later
	 * start, so 1 is returned.
	 */
	static int findCurrentIndex(int position){
		if (Home.canales.get(position).isLoaded()) {
			ChannelInfo c = Home.canales.get(position);
			boolean dia = true;
			boolean inicio = false;
			// Buscar programa en emisión
			for (int i = 0; i < c.getTimes().size(); i++) {
				String item = c.getTimes().get(i);
				int hora = 0;
				int min = 0;
				String horaActual = new SimpleDateFormat("HH:mm")
						.format(new Date());
				Calendar cal = null;
				Calendar horarioPrograma = null;
				boolean isProcessed = false;
				// Each time must be "HH:mm"; anything shorter or non-numeric throws and leaves
				// isProcessed false.
				try {
					hora = Integer.parseInt(item.substring(0, 2));
					min = Integer.parseInt(item.substring(3, 5));
					horarioPrograma = Calendar.getInstance();
					horarioPrograma.set(Calendar.HOUR_OF_DAY, hora);
					horarioPrograma.set(Calendar.MINUTE, min);
					String time[] = horaActual.split(":");
					cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
					cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
					// Tras una hora de tarde, las horas de madrugada pasan al día siguiente
					if (hora > 12) {
						dia = false;
						inicio = true;
					} else if (dia) {
						inicio = false;
					}

					// From then on, starts before 05:00 belong to the next day, and so does now
					// when it is before 05:00. At 02:00 with 22:00, 01:00, 03:00, now and both
					// early times move a day on, 03:00 is the first later start, and 1 is
					// returned.
					if (hora < 5 && inicio) {
						horarioPrograma.add(Calendar.DATE, 1);
					}

					if (Integer.parseInt(horaActual.substring(0, 2)) < 5
							&& inicio) {
						cal.add(Calendar.DATE, 1);
					}
					isProcessed = true;
				} catch (Exception e) {
				}

				// A later start ends the search only when now is 05:00 or after, or when both it
				// and now fall before 05:00 after an afternoon hour.
				if (isProcessed && horarioPrograma.after(cal)) {
					if (hora < 5
							&& Integer.parseInt(horaActual.substring(0, 2)) < 5
							&& inicio) {
						return i - 1;

					} else if (Integer.parseInt(horaActual.substring(0, 2)) >= 5) {
						return i - 1;
					}
				} else if (!isProcessed && inicio) {
					return i - 1;
				}
			}
		}
		return -1;
	}

	public void atras(View o) {
		onBackPressed();
	}
	
	/**
	 * The button's content description must hold the programme index as decimal text, or parseInt
	 * throws.
	 */
	public void botonVerMas(View v){
		int pos = Integer.parseInt(v.getContentDescription().toString());
		findViewById(R.id.popup_detalles).setVisibility(View.VISIBLE);
		
		TextView hora = (TextView) findViewById(R.id.horapop);
		TextView programa = (TextView) findViewById(R.id.programapop);
		TextView detalles = (TextView) findViewById(R.id.detallespop);
	
		hora.setText(Home.canales.get(position).getTimes().get(pos));
		programa.setText(Home.canales.get(position).getTitles().get(pos));
		detalles.setText(Home.canales.get(position).getDescriptions().get(pos));
	}
	
	public void ok(View v){
		findViewById(R.id.popup_detalles).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if(findViewById(R.id.popup_detalles).isShown()){
			findViewById(R.id.popup_detalles).setVisibility(View.GONE);
		}else{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.programacion_detallada);
		Intent i = getIntent();
		position = i.getIntExtra("pos", 0);

		Bitmap img = i.getParcelableExtra("bitmap");
		
		header = (LinearLayout) findViewById(R.id.cabecera);
		// getSecondaryColor() must return a colour string that Color.parseColor accepts, or this throws.
		header.setBackgroundColor(Color.parseColor(Home.canales.get(position).getSecondaryColor()));
		
		channelName = (TextView) findViewById(R.id.nombreCadena);
		channelName.setText(Home.canales.get(position).getChannelName());
		channelName.setTextColor(Color.parseColor(Home.canales.get(position).getSecondaryColor()));
		
		channelLogo = (ImageView) findViewById(R.id.imagenCadena);
		channelLogo.setImageBitmap(img);
		
		separator = findViewById(R.id.separador);
		separator.setBackgroundColor(Color.parseColor(Home.canales.get(position).getSecondaryColor()));
		// Channels whose type is "big" load through ArticleLoadTask, and all others through
		// ParrillaLoadTask. Both callbacks run findCurrentIndex only after loading, because it
		// checks isLoaded().
		if (Home.canales.get(position).getType().equalsIgnoreCase("big")) {
			new ArticleLoadTask(Home.canales.get(position).getUrl(), position) {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					int actual = findCurrentIndex(position);

					// Mostrar programación detallada
					Animation enter = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.fade_in);
					findViewById(R.id.list).startAnimation(enter);
					final ListView list = (ListView) findViewById(R.id.list);
					list.setAdapter(new ProgramAdapter(
							ProgramacionDetallada.this, Home.canales.get(i
									.getIntExtra("pos", 0)), actual));
					findViewById(R.id.progreso).setVisibility(View.GONE);
					centerListOn(actual, list);
				}
			}.execute();
		} else {
			new ParrillaLoadTask(Home.canales.get(position).getUrl(), position) {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					int actual = findCurrentIndex(position);
					// Here a -1 result becomes the last index, so the list centres on the final
					// programme.
					if(actual==-1){
						actual = Home.canales.get(i
								.getIntExtra("pos", 0)).getTimes().size()-1;
					}

					// Mostrar programación detallada
					Animation enter = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.fade_in);
					findViewById(R.id.list).startAnimation(enter);
					final ListView list = (ListView) findViewById(R.id.list);
					list.setAdapter(new ProgramAdapter(
							ProgramacionDetallada.this, Home.canales.get(i
									.getIntExtra("pos", 0)), actual));
					findViewById(R.id.progreso).setVisibility(View.GONE);
					centerListOn(actual, list);
				}
			}.execute();
		}
	}
	
	TextView channelName;
	ImageView channelLogo;
	LinearLayout header;
	View separator;
}
