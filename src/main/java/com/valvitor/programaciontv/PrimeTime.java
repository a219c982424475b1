/*
 * Builds a prime-time listing from the channels selected in Home.canales. onCreate starts one
 * ScheduleLoadTask per selected channel, and only the completion that brings progreso up to
 * operaciones does the work. For each loaded channel it keeps, in allPrograms, the programmes
 * starting between 21:41 and 22:55, or else the one still on air when the window is passed. It
 * then copies them into programas under header rows for today, tomorrow and the day after.
 * showResults hands programas to a PrimeTimeAdapter, which the search box filters.
 */
package com.valvitor.programaciontv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.adapters.PrimeTimeAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.modelo.DefaultValues;
import com.valvitor.programaciontv.utiles.ScheduleLoadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrimeTime extends Activity {

	ListView listView;
	TextView tVacio;
	/**
	 * Every matched programme of every channel, in load order; it is only a staging list for the
	 * grouping by day.
	 */
	ArrayList<DefaultValues> allPrograms;
	/**
	 * The list the adapter shows: header rows, each followed by the programmes of that day.
	 */
	ArrayList<DefaultValues> programas;
	PrimeTimeAdapter adapter;
	EditText editText;
	/**
	 * True when at least one channel is selected; in that case the empty text says no prime-time
	 * programme was found, instead of the layout default.
	 */
	boolean ponerMensaje = false;
	ProgressDialog progresoPT;
	/**
	 * Count of finished load tasks, changed only through nextProgressIndex.
	 */
	int progreso = 0;
	/**
	 * Number of selected channels; it is the dialog maximum and the number of completions to wait
	 * for.
	 */
	int operaciones = 0;

	/**
	 * Called once, after the last load or immediately when nothing is selected; programas must be
	 * complete by then, because the adapter is built over it.
	 */
	private void showResults() {
		progresoPT.dismiss();

		adapter = new PrimeTimeAdapter(PrimeTime.this, programas);
		listView.setAdapter(adapter);
		findViewById(R.id.progreso).setVisibility(View.GONE);
	}

	public void atras(View view) {
		onBackPressed();
	}

	public void buscar(View view) {

	}

	public void ok(View view) {
		findViewById(R.id.popup_detalles).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (findViewById(R.id.popup_detalles).isShown()) {
			findViewById(R.id.popup_detalles).setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, because Android rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prime_time);

		allPrograms = new ArrayList<DefaultValues>();
		programas = new ArrayList<DefaultValues>();

		editText = (EditText) findViewById(R.id.buscador);
		listView = (ListView) findViewById(R.id.list);
		tVacio = (TextView) findViewById(R.id.texto_vacio);

		for (int i = 0; i < Home.canales.size(); i++) {
			if (Home.canales.get(i).isSelected()) {
				ponerMensaje = true;
				break;
			}
		}
		if (ponerMensaje) {
			tVacio.setText("Para las cadenas seleccionadas, no tienen un programa en Prime Time.");
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = editText.getText().toString()
						.toLowerCase(Locale.getDefault());
				if (adapter != null) adapter.filter(text);
				// The empty text depends on the query: no_resultados while something is typed and
				// no_hay_cadenas when the box is empty. After the first keystroke this replaces
				// the message set from ponerMensaje.
				if (!editText.getText().toString().equals(""))
					tVacio.setText(getResources()
							.getString(R.string.no_resultados));
				else
					tVacio.setText(getResources().getString(
							R.string.no_hay_cadenas));
				listView.setEmptyView(tVacio);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		for (ChannelInfo canal : Home.canales) {
			if (canal.isSelected()) {
				operaciones++;
			}
		}

		progresoPT = new ProgressDialog(this);
		progresoPT.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progresoPT.setIndeterminate(true);
		progresoPT.setTitle("Actualizando programación");
		progresoPT.setMax(operaciones);
		progresoPT.setCancelable(false);
		progresoPT.show();

		if (operaciones > 0)
			for (int i = 0; i < Home.canales.size(); i++) {
				if (Home.canales.get(i).isSelected()) {
					new ScheduleLoadTask(progresoPT, i) {
						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);
							// Only the completion that brings the counter to operaciones builds
							// the list; earlier ones just publish progress.
							progreso = nextProgressIndex();

							if (progreso == operaciones) {
								publishProgress(progreso, result);

								Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
										R.anim.fade_in);
								findViewById(R.id.list).startAnimation(anim);

								// Muestro resultados
								listView.setEmptyView(tVacio);

								// Recorro las cadenas cargadas y seleccionadas
								for (int pos = 0; pos < Home.canales.size(); pos++) {
									if (Home.canales.get(pos).isLoaded()) {
										if (Home.canales.get(pos).isSelected()) {

											ChannelInfo gChannelInfo = Home.canales.get(pos);

											// Ya se vio un programa de tarde: las horas de madrugada pasan al día siguiente
											boolean despuesMediodia = false;
											// entrado becomes true once this channel has added a
											// row, either in the window or as the programme still
											// on air. Only a parse failure resets it, so the
											// on-air fallback adds at most one row per channel
											// otherwise.
											boolean entrado = false;
											for (int times = 0; times < gChannelInfo.getTimes().size(); times++) {
												Calendar cFin = null;
												Calendar cInicio = null;
												Calendar cPrograma = null;
												boolean fecha = false;
												try {
													// Times are read as HH:MM by position; anything else
													// throws, and the catch then skips this entry and
													// clears both flags.
													int hora = Integer.parseInt(gChannelInfo.getTimes().get(times).substring(0, 2));
													int minuto = Integer.parseInt(gChannelInfo.getTimes().get(times).substring(3, 5));

													// The window runs from today's date at 21:41 to
													// 22:55, and every programme time is placed on that
													// same date. The test is therefore on time of day
													// only, and the day field sorts rows later.
													String fi[] = "21:41"
															.split(":");
													cInicio = Calendar
															.getInstance();
													cInicio.set(Calendar.HOUR_OF_DAY,
																	Integer.parseInt(fi[0]));
													cInicio.set(Calendar.MINUTE,
																	Integer.parseInt(fi[1]));

													// Clones share cInicio's seconds, so only
													// hours and minutes are compared.
													cPrograma = (Calendar) cInicio
															.clone();
													cPrograma.set(Calendar.HOUR_OF_DAY, hora);
													cPrograma.set(Calendar.MINUTE, minuto);

													// Example: after "23:30" sets the flag, a later
													// "01:00" moves to tomorrow at 01:00, so it compares
													// as after the window, not before it.
													if (hora > 12) {
														despuesMediodia = true;
													}

													if (hora < 5 && despuesMediodia) {
														cPrograma.add(Calendar.DATE, 1);
													}

													String ff[] = "22:55"
															.split(":");
													cFin = (Calendar) cInicio.clone();
													cFin.set(Calendar.HOUR_OF_DAY,
															Integer.parseInt(ff[0]));
													cFin.set(Calendar.MINUTE,
															Integer.parseInt(ff[1]));
													fecha = true;
												} catch (Exception e) {
													fecha = false;
													despuesMediodia = false;
													entrado = false;
												}

												if (fecha) {
													// Both comparisons are strict, so a start of exactly
													// 21:41 or 22:55 falls in neither branch. Example:
													// "22:00" is kept here.
													if (cPrograma.after(cInicio)
															&& cPrograma
																	.before(cFin)) {
														DefaultValues def = new DefaultValues();
														def.time = gChannelInfo
																.getTimes()
																.get(times);
														try {
															def.description = gChannelInfo
																	.getDescriptions()
																	.get(times);
														} catch (Exception e) {
														}

														def.title = gChannelInfo
																.getTitles()
																.get(times);

														def.channelName = gChannelInfo
																.getChannelName();

														def.primaryColor = gChannelInfo
																.getPrimaryColor();
														def.accentColor = gChannelInfo
																.getAccentColor();
														def.secondaryColor = gChannelInfo
																.getSecondaryColor();
														def.iconUrl = gChannelInfo
																.getIconUrl();
														// type is copied only here; Notificaciones does not
														// set it.
														def.type = gChannelInfo
																.getType();
														try {
															def.day = gChannelInfo
																	.getDays()
																	.get(times);
														} catch (Exception e) {
														}

														try {
															def.separator = gChannelInfo
																	.isFirstOfDay(times);
														} catch (Exception e) {
														}
														allPrograms.add(def);
														entrado = true;
													} else {
														// Programa que sigue en emisión al acabar el prime time
														if (cPrograma.after(cFin)
																&& !entrado) {
															// Example: with times "21:30" then "23:10", 21:30 is
															// before the window and 23:10 is after it with
															// nothing entered yet, so the 21:30 programme is
															// added as the one still on air. When the first
															// entry already starts after 22:55, get(times - 1)
															// throws, the row is dropped, and entrado is still
															// set.
															try {
																DefaultValues def = new DefaultValues();
																String tiempos = gChannelInfo
																		.getTimes()
																		.get(times - 1);
																// Descarta horas mal formadas
																Integer.parseInt(tiempos
																		.substring(
																				0,
																				2));
																def.time = gChannelInfo
																		.getTimes()
																		.get(times - 1);
																try {
																	def.description = gChannelInfo
																			.getDescriptions()
																			.get(times - 1);
																} catch (Exception e) {
																}

																def.title = gChannelInfo
																		.getTitles()
																		.get(times - 1);

																def.channelName = gChannelInfo
																		.getChannelName();

																def.primaryColor = gChannelInfo
																		.getPrimaryColor();
																def.accentColor = gChannelInfo
																		.getAccentColor();
																def.secondaryColor = gChannelInfo
																		.getSecondaryColor();
																def.iconUrl = gChannelInfo
																		.getIconUrl();
																def.type = gChannelInfo
																		.getType();
																try {
																	def.day = gChannelInfo
																			.getDays()
																			.get(times - 1);
																} catch (Exception e) {
																}

																try {
																	def.separator = gChannelInfo
																			.isFirstOfDay(times - 1);
																} catch (Exception e) {
																}
																allPrograms.add(def);
															} catch (Exception e) {
															}
															entrado = true;
														}
													}
												}
											}
										}
									}
								}

								// Each value is the two-digit day of the month, the first two
								// characters of dd/MM/yyyy (e.g. "07"), and is matched against
								// def.day. One day is 86,400,000 ms, and the int product of
								// 172,800,000 for two days fits without overflow.
								CharSequence hoy = DateFormat
										.format("dd/MM/yyyy", new Date()).subSequence(0, 2);
								CharSequence manana = DateFormat
										.format("dd/MM/yyyy",
												new Date().getTime() + (24 * 60 * 60 * 1000)).subSequence(0, 2);
								CharSequence pasadoManana = DateFormat
										.format("dd/MM/yyyy",
												new Date().getTime() + (24 * 60 * 60 * 1000) * 2).subSequence(0, 2);

								// Header rows are marked by separator = true and carry their title in
								// description. All three headers are added even when a day has no
								// programmes, but none are added when nothing matched at all.
								if (allPrograms.size() >= 1) {
									DefaultValues cabecera = new DefaultValues(); cabecera.separator = true; cabecera.description = "PrimeTime para hoy"; programas.add(cabecera);

									// Programas para hoy
									for (int i = 0; i < allPrograms.size(); i++) {
										if (allPrograms.get(i).day
												.equalsIgnoreCase(hoy.toString())) {
											programas.add(allPrograms.get(i));
										}
									}

									cabecera = new DefaultValues(); cabecera.separator = true; cabecera.description = "PrimeTime para mañana"; programas.add(cabecera);

									// Programas para mañana
									for (int i = 0; i < allPrograms.size(); i++) {
										if (allPrograms.get(i).day
												.equalsIgnoreCase(manana.toString())) {
											programas.add(allPrograms.get(i));
										}
									}

									// The third header names the day of the month, e.g. "PrimeTime
									// Día 09".
									cabecera = new DefaultValues(); cabecera.separator = true; cabecera.description = "PrimeTime Día " + pasadoManana; programas.add(cabecera);

									// Programas para el otro día
									for (int i = 0; i < allPrograms.size(); i++) {
										if (allPrograms.get(i).day
												.equalsIgnoreCase(pasadoManana.toString())) {
											programas.add(allPrograms.get(i));
										}
									}
								}

								showResults();
							} else {
								publishProgress(progreso, result);
							}

						}

						@Override
						protected void onProgressUpdate(Integer... progress) {
							super.onProgressUpdate(progress);
							// Switches the bar from indeterminate to counted once a completion is
							// reported; progress[1] is the channel index used in the title.
							if (progress[0] > 0) {
								progresoPT.setIndeterminate(false);
							}
							progresoPT.setTitle("Actualizada "
									+ Home.canales.get(progress[1])
											.getChannelName());
							progresoPT.setProgress(progress[0]);
						};
					}.execute();
				}
			}
		else {
			// With no selected channel, the empty view is shown and the dialog is closed straight
			// away over an empty list.
			listView.setEmptyView(tVacio);
			showResults();
		}
	}

	/**
	 * synchronized, so each completion receives its own incremented count.
	 */
	private synchronized int nextProgressIndex() {
		return ++progreso;
	}
}
