package com.valvitor.programaciontv.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.utiles.Servicio;

import java.util.ArrayList;

/**
 * Lists the favourite programmes. Each row has a button that removes that entry from the list and
 * from the "favoritos" preference.
 */
public class FavoritesAdapter extends BaseAdapter {

	private class FavoriteViewHolder {
		TextView programName;
		ImageButton removeButton;
	}

	FavoriteViewHolder holder;
	Activity activity;
	ArrayList<String> favorites;
	LayoutInflater inflater;
	b.a.a.b.d imageLoader;

	public FavoritesAdapter(Activity act, ArrayList<String> favorites) {
		this.activity = act;
		this.favorites = favorites;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = b.a.a.b.d.g();
		imageLoader.h(b.a.a.b.e.a(activity));
		b.a.a.b.c.b_2 options = new b.a.a.b.c.b_2();
		options.z(new b.a.a.b.l.b_2(25));
		options.A(b.a.a.b.j.d.IN_SAMPLE_INT);
		options.t(Bitmap.Config.RGB_565);
		options.v(true);
		options.w(true);
		options.C(R.drawable.ic_launcher);
		options.B(R.drawable.ic_launcher);
		options.u();
		prefs = activity.getSharedPreferences("Preferencias",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		// The holder field is overwritten on every getView call, so only locals or the tag should
		// be read from it.
		holder = new FavoriteViewHolder();
		if (convertView == null) {
			vi = inflater.inflate(
					R.layout.item_list_borrar_notificacion,
					null);

			holder.programName = (TextView) vi.findViewById(R.id.programa);
			holder.removeButton = (ImageButton) vi.findViewById(R.id.agregar);
			vi.setTag(holder);
		} else {
			holder = (FavoriteViewHolder) convertView.getTag();
			vi = convertView;
		}

		holder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(activity,
						favorites.get(position) + " eliminado.",
						Toast.LENGTH_LONG).show();

				// Favoritos restantes separados por '#'
				String l = "#";
				for (int j = 0; j < favorites.size(); j++) {
					if (j != position) {
						if (l.equalsIgnoreCase("#"))
							l = favorites.get(j);
						else
							l += "#" + favorites.get(j);
					}
				}
				// When the last favourite is removed, the repeating alarm for Servicio is
				// cancelled. The cancel only matches if this PendingIntent uses the same request
				// code (1) and intent as the one that was scheduled.
				if (l.equalsIgnoreCase("#")) {
					prefsEditor.putString("favoritos", "");
					prefsEditor.commit();
					AlarmManager alarmManager = (AlarmManager) activity
							.getSystemService(Context.ALARM_SERVICE);
					Intent notifyIntent = new Intent(activity.getBaseContext(),
							Servicio.class);
					PendingIntent pendingIntent = PendingIntent.getService(
							activity.getBaseContext(), 1, notifyIntent, 0);
					alarmManager.cancel(pendingIntent);
				} else {
					prefsEditor.putString("favoritos", l);
					prefsEditor.commit();
				}
				// The list is changed only after the preference is written, and the rows are then
				// redrawn so each listener's captured position matches again.
				favorites.remove(position);
				notifyDataSetChanged();
			}
		});

		holder.programName.setText(favorites.get(position));
		return vi;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
