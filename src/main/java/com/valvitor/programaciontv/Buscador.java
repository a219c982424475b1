/*
 * Gathers the schedules of the selected channels in Home.canales into one list that can be
 * filtered as the user types. onCreate counts the selected channels and shows a progress dialog
 * that the user cannot dismiss. It then starts one ScheduleLoadTask per selected channel. Each
 * finished task raises a shared counter. The task that brings the counter to the total builds one
 * DefaultValues row per programme and passes the rows to SearchAdapter through mostrarResultados.
 * Home must have created Home.canales before this screen opens.
 */
package com.valvitor.programaciontv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.adapters.SearchAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.modelo.DefaultValues;
import com.valvitor.programaciontv.utiles.ScheduleLoadTask;

import java.util.ArrayList;
import java.util.Locale;

public class Buscador extends Activity{

	ArrayList<DefaultValues> resultados;
	EditText campoBusqueda;
	SearchAdapter adaptador;
	ListView lista;
	TextView textoVacio;
	ProgressDialog progreso;

	/**
	 * Number of finished load tasks. It is compared with total, the number of selected channels,
	 * to find the last task.
	 */
	int completadas = 0;
	int total = 0;

	/**
	 * Runs once, either after the last task or at once when no channel is selected. It wraps
	 * resultados in a new adapter and hides both progress indicators.
	 */
	private void mostrarResultados(){
		progreso.dismiss();
		adaptador = new SearchAdapter(this, resultados);
		lista.setAdapter(adaptador);
		findViewById(R.id.progreso).setVisibility(View.GONE);
	}

	/**
	 * Synchronized, so every caller gets a distinct count. Only the caller that receives total
	 * builds the list.
	 */
	private synchronized int incrementarContador(){
		return ++completadas;
	}

	public void atras(View v){
		onBackPressed();
	}
	public void buscar(View v){

	}
	public void ok(View v){
		findViewById(R.id.popup_detalles).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buscador);
		resultados = new ArrayList<DefaultValues>();
		campoBusqueda = (EditText)findViewById(R.id.buscador);
		lista = (ListView)findViewById(R.id.list);
		textoVacio = (TextView)findViewById(R.id.texto_vacio);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		campoBusqueda.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = campoBusqueda.getText().toString().toLowerCase(Locale.getDefault());
				// adaptador is only set by mostrarResultados; text typed before loading finishes
				// is not filtered.
				if (adaptador != null) adaptador.filter(text);
				// An empty query selects the no_hay_cadenas text and any other query selects
				// no_resultados, so the empty view changes with the field.
				textoVacio.setText((campoBusqueda.getText().toString().equals("")) ? getResources().getString(R.string.no_hay_cadenas) : getResources().getString(R.string.no_resultados));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// total sets both the dialog maximum and the count that marks the last task.
		for(ChannelInfo c : Home.canales){
			if(c.isSelected())total++;
		}
		progreso = new ProgressDialog(this);
		progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Stays indeterminate until onProgressUpdate reports a count above zero.
		progreso.setIndeterminate(true);
		progreso.setTitle("Actualizando programación");
		progreso.setMax(total);
		progreso.setCancelable(false);
		progreso.show();
		// With no selected channel no task starts, and the list is shown empty straight away.
		if(total > 0){
			for(int i=0;i<Home.canales.size();i++){
				if(Home.canales.get(i).isSelected()){
					final int index = i;
					new ScheduleLoadTask(progreso,index){
						@Override
						protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								int c = incrementarContador();
								// Example: with 3 selected channels, the first two completions
								// publish progress 1 and 2, and the third gets c == 3 and builds
								// the rows.
								if(c == total){
									publishProgress(completadas,result);
									Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
									findViewById(R.id.list).startAnimation(fadeIn);
									lista.setEmptyView(textoVacio);
									for(int i=0;i<Home.canales.size();i++){
										// A selected channel that is not marked loaded adds no
										// rows.
										if(Home.canales.get(i).isLoaded()){
											if(Home.canales.get(i).isSelected()){
												ChannelInfo c1 = Home.canales.get(i);
												// One row per entry of getTimes(), the last included.
												for(int j=0;j<c1.getTimes().size();j++){
													DefaultValues d = new DefaultValues();
													d.time = c1.getTimes().get(j);
													// Description, day and separator are guarded, so a
													// get that throws leaves that field at its default.
													// Time and title are not guarded, so those lists
													// need at least as many entries as getTimes().
													try{
														d.description = c1.getDescriptions().get(j);
													}catch(Exception e){}
													d.title = c1.getTitles().get(j);
													d.channelName = c1.getChannelName();
													d.primaryColor = c1.getPrimaryColor();
													d.accentColor = c1.getAccentColor();
													d.secondaryColor = c1.getSecondaryColor();
													d.iconUrl = c1.getIconUrl();
													d.type = c1.getType();
													try{
														d.day = c1.getDays().get(j);
													}catch(Exception e){}
													try{
														d.separator = c1.isFirstOfDay(j);
													}catch(Exception e){}
													resultados.add(d);
												}
											}
										}
									}
									mostrarResultados();
								}else publishProgress(completadas,result);
							}
						@Override
						protected void onProgressUpdate(Integer... progress) {
							super.onProgressUpdate(progress);
							// progress[0] is the completed count. progress[1] is the task result,
							// which is used as an index into Home.canales to name the channel.
							if(progress[0] > 0)progreso.setIndeterminate(false);
							progreso.setTitle("Actualizada " + Home.canales.get(progress[1]).getChannelName());
							progreso.setProgress(progress[0]);
						}
					}.execute();
				}
			}
		}else{
			lista.setEmptyView(textoVacio);
			mostrarResultados();
		}
	}
}
