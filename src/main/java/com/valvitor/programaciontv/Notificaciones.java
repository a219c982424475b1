/*
 * Shows every programme of the channels selected in Home.canales on one tab, and a list of
 * favourite names kept in the "favoritos" preference on the other. onCreate wires the views and
 * builds the tabs, then programacion starts one ScheduleLoadTask per selected channel. Each
 * completion bumps the shared progreso counter, and only the completion that makes it equal
 * operaciones flattens the loaded channels into programas and hands them to showResults. The
 * second tab reads the '#'-joined favourites string, which agregar extends before asking
 * AlarmScheduler to reschedule. The search box filters the adapter only once showResults has
 * created it.
 */
package com.valvitor.programaciontv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitor.programaciontv.adapters.FavoritesAdapter;
import com.valvitor.programaciontv.adapters.NotificationAdapter;
import com.valvitor.programaciontv.modelo.ChannelInfo;
import com.valvitor.programaciontv.modelo.DefaultValues;
import com.valvitor.programaciontv.utiles.AlarmScheduler;
import com.valvitor.programaciontv.utiles.ScheduleLoadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Notificaciones extends Activity {

	ListView listView;
	RelativeLayout rVacio;
	TextView tVacio;
	ArrayList<DefaultValues> programas;
	NotificationAdapter adapter;
	EditText editText;
	ProgressDialog progresoNotificaciones;
	/**
	 * Number of load tasks that have finished; it is changed only through nextProgressIndex and
	 * compared against operaciones to find the last one.
	 */
	int progreso = 0;
	/**
	 * Number of selected channels counted by programacion; it is both the dialog maximum and the
	 * number of completions to wait for.
	 */
	int operaciones = 0;
	TabHost tabHost;
	private View tab0;
	private View tab1;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Static handle to the latest created instance, set in onCreate and passed by agregar to
	 * refreshAlarms.
	 */
	static Context context;

	/**
	 * Runs once, either after the last channel load or straight away when no channel is selected;
	 * programas must already be filled, because the adapter is built over it here.
	 */
	private void showResults() {
		progresoNotificaciones.dismiss();

		adapter = new NotificationAdapter(Notificaciones.this, programas);
		listView.setAdapter(adapter);
		findViewById(R.id.progreso).setVisibility(View.GONE);
	}

	private void init_tabs() {

		// Tab ids must stay numeric strings, because the change listener parses them with
		// Integer.parseInt to pick its case.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec1 = tabHost.newTabSpec("1");
		spec1.setContent(R.id.tab1);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tab0 = li.inflate(R.layout.tab, null);
		((ImageView) tab0.findViewById(R.id.tabIV))
				.setImageResource(R.drawable.bell);
		// The first indicator starts with the pressed background to match tab 0, which is made
		// current at the end of this method.
		tab0.setBackgroundResource(R.drawable.fondo_tabs_pulsado);
		((TextView) tab0.findViewById(R.id.tabTV)).setText(getResources()
				.getString(R.string.agregar_notificaciones));
		spec1.setIndicator(tab0);

		tabHost.addTab(spec1);

		TabHost.TabSpec spec2 = tabHost.newTabSpec("2");
		spec2.setContent(R.id.tab2);

		tab1 = li.inflate(R.layout.tab, null);
		((ImageView) tab1.findViewById(R.id.tabIV))
				.setImageResource(R.drawable.borrar);
		tab1.setBackgroundResource(R.drawable.fondo_tabs_no_pulsado);
		((TextView) tab1.findViewById(R.id.tabTV)).setText(getResources()
				.getString(R.string.eliminar_notificaciones));
		spec2.setIndicator(tab1);

		tabHost.addTab(spec2);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Animation fadeIn = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in);
				// Tab "1" and "2" map to case 1 and 2; each indicator is a custom inflated view,
				// so the pressed and unpressed backgrounds are swapped by hand.
				switch (Integer.parseInt(tabId)) {
				case 1:
					tab0.setBackgroundResource(R.drawable.fondo_tabs_pulsado);
					tab1.setBackgroundResource(R.drawable.fondo_tabs_no_pulsado);
					tab0.startAnimation(fadeIn);
					break;
				case 2:
					// Reloads favourites on every switch to the second tab, so names added with
					// agregar show up there.
					loadFavoritos();
					tab0.setBackgroundResource(R.drawable.fondo_tabs_no_pulsado);
					tab1.setBackgroundResource(R.drawable.fondo_tabs_pulsado);
					tab1.startAnimation(fadeIn);
					break;

				default:
					break;
				}

				tabHost.getCurrentView().setAnimation(fadeIn);
			}
		});

		// Set Tab0 as default
		tabHost.setCurrentTab(0);
	}

	/**
	 * Selected channels are counted first, so that the dialog maximum equals the number of tasks
	 * started below. The dialog cannot be cancelled and is dismissed only in showResults.
	 */
	private void programacion() {
		for (ChannelInfo canal : Home.canales) {
			if (canal.isSelected()) {
				operaciones++;
			}
		}

		progresoNotificaciones = new ProgressDialog(this);
		progresoNotificaciones.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progresoNotificaciones.setIndeterminate(true);
		progresoNotificaciones.setTitle("Actualizando programación");
		progresoNotificaciones.setMax(operaciones);
		progresoNotificaciones.setCancelable(false);
		progresoNotificaciones.show();

		if (operaciones > 0) {
			for (int i = 0; i < Home.canales.size(); i++) {
				if (Home.canales.get(i).isSelected()) {
					// The second argument is the channel's index in Home.canales; onProgressUpdate
					// takes the index carried in progress[1] to name the channel.
					new ScheduleLoadTask(progresoNotificaciones, i) {
						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);
							// The counter, not the channel index, decides when all loads are done.
							// Example: with 3 selected channels, completions 1 and 2 only publish
							// progress, and completion 3 builds the list.
							progreso = nextProgressIndex();

							if (progreso == operaciones) {
								publishProgress(progreso, result);

								Animation anim = AnimationUtils.loadAnimation(
										getApplicationContext(),
										R.anim.fade_in);
								findViewById(R.id.list).startAnimation(anim);

								// Muestro resultados
								listView.setEmptyView(rVacio);

								// Recorro las cadenas cargadas y seleccionadas
								for (int pos = 0; pos < Home.canales.size(); pos++) {
									// Only channels that are both loaded and selected contribute
									// rows; the rest are skipped.
									if (Home.canales.get(pos).isLoaded()) {
										if (Home.canales.get(pos).isSelected()) {

											ChannelInfo gChannelInfo = Home.canales
													.get(pos);
											// Every time of the channel is listed, the last included.
											for (int i = 0; i < gChannelInfo
													.getTimes().size(); i++) {

												// One row is made per entry of getTimes(), with the
												// title read at the same index. Description, day and
												// separator are wrapped, so a failure reading one
												// leaves that field unset instead of dropping the
												// row.
												DefaultValues def = new DefaultValues();
												def.time = gChannelInfo
														.getTimes().get(i);
												try {
													def.description = gChannelInfo
															.getDescriptions()
															.get(i);
												} catch (Exception e) {
												}

												def.title = gChannelInfo
														.getTitles().get(i);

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
												try {
													def.day = gChannelInfo
															.getDays().get(i);
												} catch (Exception e) {
												}

												try {
													def.separator = gChannelInfo
															.isFirstOfDay(i);
												} catch (Exception e) {
												}
												programas.add(def);
											}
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
							// progress[0] is the count of finished channels and progress[1] is the
							// channel index the task returned, used to name the channel in the
							// title.
							if (progress[0] > 0) {
								// Switches from the indeterminate bar to counted progress once a
								// count exists; the maximum was set to operaciones.
								progresoNotificaciones
										.setIndeterminate(false);
							}
							progresoNotificaciones.setTitle("Actualizada "
									+ Home.canales.get(progress[1])
											.getChannelName());
							progresoNotificaciones.setProgress(progress[0]);
						};
					}.execute();
				}
			}
		} else {
			// With no selected channel, the channel views are hidden and tVacio, holding the
			// no_hay_cadenas text set in onCreate, becomes the empty view. showResults then
			// dismisses the dialog that was just shown.
			findViewById(R.id.cad).setVisibility(View.GONE);
			findViewById(R.id.cad0).setVisibility(View.GONE);
			findViewById(R.id.separador0).setVisibility(View.GONE);
			listView.setEmptyView(tVacio);

			showResults();
		}
	}

	private void loadFavoritos() {
		ArrayList<String> listaFavoritos;

		// Favourites are stored as one string joined by '#'; the "#" default splits to no
		// elements.
		String favoritos = preferences.getString("favoritos", "#");
		String canalesFavoritos[] = favoritos.split("#");

		// An empty stored string splits to a single empty element, which would otherwise show as
		// one blank favourite.
		if (canalesFavoritos.length == 1 && canalesFavoritos[0].equalsIgnoreCase(""))
			listaFavoritos = new ArrayList<String>();
		else
			listaFavoritos = new ArrayList<String>(
					Arrays.asList(canalesFavoritos));

		ListView list = (ListView) findViewById(R.id.listTab2);
		list.setAdapter(new FavoritesAdapter(this, listaFavoritos));
		list.setEmptyView(findViewById(R.id.texto_vacio_tab2));
	}

	/**
	 * Static so that it can be called with any Context; it only delegates to AlarmScheduler.
	 */
	public static void refreshAlarms(Context context) {
		AlarmScheduler.scheduleNextRefresh(context);
	}

	public void atras(View view) {
		onBackPressed();
	}

	/**
	 * Example: with "A" stored, adding "B" writes "A#B"; with nothing or an empty string stored,
	 * it writes "B" alone. Empty input is ignored.
	 */
	public void agregar(View view) {
		String busqueda = editText.getText().toString();
		if (busqueda != null && !busqueda.equalsIgnoreCase("")) {
			// The duplicate test compares whole favourites, so a name held inside a longer
			// favourite is still added.
			if (!Arrays.asList(preferences.getString("favoritos", "").split("#")).contains(busqueda)) {
				if (preferences.contains("favoritos")
						&& !preferences.getString("favoritos",
								"").equalsIgnoreCase("")) {
					editor.putString("favoritos", preferences.getString("favoritos",
							"")
							+ "#" + busqueda);
				} else {
					editor.putString("favoritos", busqueda);
				}
				// commit writes synchronously, so the new value is stored before the alarms are
				// rescheduled below.
				editor.commit();

				Toast.makeText(getApplicationContext(), busqueda + " añadido.",
						Toast.LENGTH_LONG).show();

				refreshAlarms(context);
			} else {
				Toast.makeText(getApplicationContext(),
						"Ya tienes ese programa añadido a favoritos.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void buscar(View view) {

	}

	public void info(View view) {
		findViewById(R.id.popup_info).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides both popups, so this one handler closes either the details popup or the info popup.
	 */
	public void ok(View view) {
		findViewById(R.id.popup_detalles).setVisibility(View.GONE);
		findViewById(R.id.popup_info).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, because Android rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificaciones);
		context = this;

		programas = new ArrayList<DefaultValues>();

		preferences = getSharedPreferences("Preferencias",
				Context.MODE_PRIVATE);
		editor = preferences.edit();

		editText = (EditText) findViewById(R.id.buscador);
		listView = (ListView) findViewById(R.id.list);
		rVacio = (RelativeLayout) findViewById(R.id.notificaciones_vacio);
		tVacio = (TextView) findViewById(R.id.texto_vacio);
		tVacio.setText(getResources().getString(R.string.no_hay_cadenas));

		// Keeps the soft keyboard hidden when the screen opens, even though the search box is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The query is lowercased with the default locale before it is passed to the
				// adapter's filter.
				String text = editText.getText().toString()
						.toLowerCase(Locale.getDefault());
				// The adapter is created only in showResults; text typed before the loads finish
				// is not filtered.
				if (adapter != null) adapter.filter(text);
				listView.setEmptyView(findViewById(R.id.notificaciones_vacio));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		init_tabs();

		programacion();

		// Fills the favourites tab once at start; the tab listener refills it on each later
		// switch.
		loadFavoritos();
	}

	/**
	 * synchronized, so each caller gets its own incremented value; it returns the count including
	 * this completion.
	 */
	private synchronized int nextProgressIndex() {
		return ++progreso;
	}
}
