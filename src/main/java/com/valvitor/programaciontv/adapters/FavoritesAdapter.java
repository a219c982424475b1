/*
 * Lists favourite programme names, each with a remove button. Removing a name rebuilds the
 * "favoritos" entry in the "Preferencias" shared preferences from the remaining names joined by
 * '#'. It then deletes the name from the in-memory list and refreshes the rows. Removing the last
 * name stores an empty string and cancels the alarm through AlarmScheduler.
 */
package com.valvitor.programaciontv.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.utiles.AlarmScheduler;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {

	private class FavoriteViewHolder {
		TextView programName;
		ImageButton removeButton;
	}

	FavoriteViewHolder holder;
	Activity activity;
	ArrayList<String> favorites;
	LayoutInflater inflater;
	ImageLoader imageLoader;

	public FavoritesAdapter(Activity act, ArrayList<String> favorites) {
		this.activity = act;
		this.favorites = favorites;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.displayer(new RoundedBitmapDisplayer(25));
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
		options.build();
		prefs = activity.getSharedPreferences("Preferencias",
				Context.MODE_PRIVATE);
		// One editor is kept for the adapter's life and reused by every remove click.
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
		// Returns the position itself, not the name.
		return position;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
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

		// The listener is set again on each bind, so a recycled row removes the name at the
		// position captured here.
		holder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(activity,
						favorites.get(position) + " eliminado.",
						Toast.LENGTH_LONG).show();

				// Favoritos restantes separados por '#'
				String l = "#";
				// Starting from "#", the first kept name replaces it and each later one follows a
				// '#'. Removing position 1 from A, B, C gives "A#C"; removing the only name leaves
				// "#".
				for (int j = 0; j < favorites.size(); j++) {
					if (j != position) {
						if (l.equalsIgnoreCase("#"))
							l = favorites.get(j);
						else
							l += "#" + favorites.get(j);
					}
				}
				// When the last favourite is removed, the refresh alarm booked by AlarmScheduler
				// is cancelled.
				if (l.equalsIgnoreCase("#")) {
					prefsEditor.putString("favoritos", "");
					// commit writes synchronously, before the in-memory list changes.
					prefsEditor.commit();
					AlarmScheduler.cancelAlarm(activity);
				} else {
					prefsEditor.putString("favoritos", l);
					prefsEditor.commit();
				}
				favorites.remove(position);
				// Refreshing rebinds every row, so each listener captures the positions shifted by
				// the removal.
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
