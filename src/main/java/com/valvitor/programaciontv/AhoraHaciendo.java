/*
 * Lists, for each selected channel, the one programme on air now. onCreate counts the selected
 * channels and shows a progress dialog that cannot be cancelled, with that count as its maximum.
 * It then starts one ScheduleLoadTask per selected channel. Each task that finishes advances the
 * shared counter `progreso`. The task that brings it to `operaciones` builds the list from
 * Home.canales and shows it through a PrimeTimeAdapter. The search box filters that adapter and
 * picks the empty-list message.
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
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitor.programaciontv.adapters.PrimeTimeAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.modelo.DefaultValues;
import com.valvitor.programaciontv.utiles.ScheduleLoadTask;

import java.util.ArrayList;
import java.util.Locale;

/**
 * What's on now: for each selected channel, the programme on air, found by
 * ProgramacionDetallada.findCurrentIndex. As on the detail screen, a small channel with no match
 * has its last programme on air; big channels with nothing on air are left out.
 */
public class AhoraHaciendo extends Activity {

	ListView listView;
	TextView tVacio;
	/**
	 * Filled only once, by addProgramasEnEmision, and then handed to the adapter in showResults.
	 */
	ArrayList<DefaultValues> programas;
	PrimeTimeAdapter adapter;
	EditText editText;
	ProgressDialog progresoAhora;
	/**
	 * Number of load tasks finished so far; it changes only through nextProgressIndex.
	 */
	int progreso = 0;
	/**
	 * Number of selected channels when the screen was created; it is both the dialog maximum and
	 * the count that ends the loading.
	 */
	int operaciones = 0;

	/**
	 * Runs either at once, when nothing is selected and `programas` is still empty, or after the
	 * last task has filled `programas`.
	 */
	private void showResults() {
		progresoAhora.dismiss();
		adapter = new PrimeTimeAdapter(this, programas);
		listView.setAdapter(adapter);
		findViewById(R.id.progreso).setVisibility(View.GONE);
	}

	/**
	 * Walks Home.canales by index because findCurrentIndex takes the channel's position. A channel
	 * whose load failed stays unloaded and is skipped here.
	 */
	private void addProgramasEnEmision() {
		for (int i = 0; i < Home.canales.size(); i++) {
			ChannelInfo canal = Home.canales.get(i);
			if (!canal.isLoaded() || !canal.isSelected()) continue;
			int actual = ProgramacionDetallada.findCurrentIndex(i);
			boolean big = canal.getType().equalsIgnoreCase("big");
			// A small channel with no match falls back to its last entry, so seven entries give
			// index 6. A channel with no entries gives -1 and is dropped on the next line.
			if (actual < 0 && !big) actual = canal.getTimes().size() - 1;
			// Before the day's first programme a big channel's index is the day header, which is no programme.
			if (actual < 0 || (big && canal.isFirstOfDay(actual))) continue;
			DefaultValues def = new DefaultValues();
			def.time = canal.getTimes().get(actual);
			def.title = canal.getTitles().get(actual);
			// Small channels carry no descriptions.
			if (actual < canal.getDescriptions().size()) def.description = canal.getDescriptions().get(actual);
			def.day = canal.getDays().get(actual);
			def.channelName = canal.getChannelName();
			def.primaryColor = canal.getPrimaryColor();
			def.accentColor = canal.getAccentColor();
			def.secondaryColor = canal.getSecondaryColor();
			def.iconUrl = canal.getIconUrl();
			def.type = canal.getType();
			// At most one row is added per channel, in Home.canales order.
			programas.add(def);
		}
	}

	/**
	 * Click handler for the on-screen back button; it follows the same popup-first rule as the
	 * hardware back key.
	 */
	public void atras(View view) {
		onBackPressed();
	}

	public void buscar(View view) {

	}

	public void ok(View view) {
		findViewById(R.id.popup_detalles).setVisibility(View.GONE);
	}

	/**
	 * The first back press only closes an open details popup; only a press with no popup shown
	 * finishes the screen.
	 */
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
		// requestWindowFeature must come before setContentView, which follows it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prime_time);

		programas = new ArrayList<DefaultValues>();
		editText = (EditText) findViewById(R.id.buscador);
		listView = (ListView) findViewById(R.id.list);
		tVacio = (TextView) findViewById(R.id.texto_vacio);

		// Keeps the keyboard closed when the screen opens, although the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the box itself rather than `s`, lower-cased with the default locale.
				String text = editText.getText().toString().toLowerCase(Locale.getDefault());
				// Until showResults has run there is no adapter, so text typed during loading does
				// not filter anything.
				if (adapter != null) adapter.filter(text);
				// An empty box means nothing is listed at all, so the message is no_hay_cadenas;
				// any text means the filter matched nothing, so it is no_resultados.
				tVacio.setText(getResources().getString(text.equals("") ? R.string.no_hay_cadenas : R.string.no_resultados));
				listView.setEmptyView(tVacio);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Counts with the same isSelected test that the loop below uses to start tasks, so exactly
		// one task is started per counted channel.
		for (ChannelInfo canal : Home.canales) {
			if (canal.isSelected()) {
				operaciones++;
			}
		}

		progresoAhora = new ProgressDialog(this);
		progresoAhora.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Stays indeterminate until the first task reports; onProgressUpdate then switches it to
		// count against `operaciones`.
		progresoAhora.setIndeterminate(true);
		progresoAhora.setTitle("Actualizando programación");
		progresoAhora.setMax(operaciones);
		progresoAhora.setCancelable(false);
		progresoAhora.show();

		listView.setEmptyView(tVacio);
		// With no channel selected no task would ever finish, so the empty result is shown at
		// once.
		if (operaciones == 0) {
			showResults();
			return;
		}
		for (int i = 0; i < Home.canales.size(); i++) {
			if (Home.canales.get(i).isSelected()) {
				// The task receives the channel's index in Home.canales, and that index comes back
				// as `result`.
				new ScheduleLoadTask(progresoAhora, i) {
					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// Runs on the UI thread. Each finishing task takes the next count, so with
						// two channels the first sees 1 and the second sees 2.
						progreso = nextProgressIndex();
						// values[1] is the channel index, and onProgressUpdate uses it to name the
						// channel that has just been updated.
						publishProgress(progreso, result);
						// Only the task that reaches the total builds and shows the list, so
						// addProgramasEnEmision runs once, after every load.
						if (progreso == operaciones) {
							findViewById(R.id.list).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
							addProgramasEnEmision();
							showResults();
						}
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						progresoAhora.setIndeterminate(false);
						progresoAhora.setTitle("Actualizada " + Home.canales.get(values[1]).getChannelName());
						progresoAhora.setProgress(values[0]);
					}
				}.execute();
			}
		}
	}

	/**
	 * Pre-increments and returns the new count of finished tasks.
	 */
	private synchronized int nextProgressIndex() {
		return ++progreso;
	}
}
