/*
 * Shows search results as DefaultValues rows. Separator rows carry only a description; the others
 * carry a programme with time, channel, day, icon and colour strings. filter narrows the shown
 * list from a copy taken at construction. getView inflates one of two layouts by row type, colours
 * programme rows, loads the channel icon and wires a button that fills a details popup in the
 * activity's layout.
 */
package com.valvitor.programaciontv.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.DefaultValues;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Search results mix two kinds of row: programme rows (view type 0) and day separators (type 1,
 * separator).
 */
public class SearchAdapter extends BaseAdapter {

	private class SearchViewHolder {
		TextView timeView;
		TextView channelView;
		TextView programView;
		TextView dayView;
		Button moreButton;
		ImageView iconView;
	}

	SearchViewHolder holder;
	Activity activity;
	ArrayList<DefaultValues> items;
	/**
	 * Full snapshot taken at construction; items is the caller's own list, which filter clears and
	 * refills.
	 */
	ArrayList<DefaultValues> itemsOriginal;
	LayoutInflater inflater;
	ImageLoader imageLoader;

	public SearchAdapter(Activity act, ArrayList<DefaultValues> items) {
		this.activity = act;
		this.items = items;
		this.itemsOriginal = new ArrayList<DefaultValues>();
		this.itemsOriginal.addAll(items);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
		// Icons are cached in memory and on disk, subsampled by a power of two and decoded as
		// RGB_565. The launcher icon is shown for failures or empty URIs.
		displayOptions = options.build();
	}

	DisplayImageOptions displayOptions;

	/**
	 * Alternation counts adapter positions, separator rows included.
	 */
	private boolean isEvenPosition(int i) {
		return (i % 2) == 0;
	}

	/**
	 * Matching is case-insensitive. Accents are removed from both sides by NFD decomposition
	 * followed by dropping combining marks, so "Película" matches "pelicula". Entries with a null
	 * title never match a non-empty query.
	 */
	public void filter(String nextText) {
		// Comparación sin mayúsculas ni acentos
		String charText = nextText.toLowerCase(Locale.getDefault());

		charText = Normalizer.normalize(charText, Normalizer.Form.NFD);
		charText = charText.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

		// Only a zero-length query restores everything; a query of spaces is matched as text.
		// Example: "NOTI" becomes "noti" and matches a title "Noticias".
		items.clear();
		if (charText.length() == 0) {
			items.addAll(itemsOriginal);

		} else {
			for (DefaultValues wp : itemsOriginal) {
				String str = wp.title;
				if (str == null) {
				} else {
					str = str.toLowerCase(Locale.getDefault());

					str = Normalizer.normalize(str, Normalizer.Form.NFD);
					str = str.replaceAll("\\p{InCombiningDiacriticalMarks}+",
							"");

					if (str.contains(charText)) {
						items.add(wp);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the entry.
		return position;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int position) {

		// An index outside items is printed and treated as a programme row.
		try {
			DefaultValues d = items.get(position);
			if (d.separator) {
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		holder = new SearchViewHolder();
		if (convertView == null) {
			// The type picks the layout only when inflating. A recycled view always comes from a
			// row of the same type, because getViewTypeCount reports both.
			if (getItemViewType(position) == 0) {
				vi = inflater.inflate(R.layout.item_list_buscador,
						null);
				holder.timeView = (TextView) vi.findViewById(R.id.hora);
				holder.channelView = (TextView) vi.findViewById(R.id.cadena);
				holder.programView = (TextView) vi.findViewById(R.id.programa);
				holder.dayView = (TextView) vi.findViewById(R.id.dia);
				holder.moreButton = (Button) vi.findViewById(R.id.verMas);
				holder.iconView = (ImageView) vi.findViewById(R.id.iconCadena);

			} else {
				vi = inflater.inflate(
						R.layout.item_list_separador, null);
				// In separator rows the day label is stored in timeView, so the separator branch
				// below writes description there.
				holder.timeView = (TextView) vi.findViewById(R.id.dia);

			}
			vi.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
			vi = convertView;
		}

		if (getItemViewType(position) == 0) {
			GradientDrawable drawable = null;
			// Even positions take primaryColor and odd ones accentColor. mutate gives this view
			// its own drawable state, so the colour does not spread to other views built from the
			// same resource. These parses sit outside the try below, so a bad colour string here
			// throws out of getView.
			if (isEvenPosition(position)) {
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list1);
				drawable = (GradientDrawable) vi.getBackground().mutate();
				drawable.setColor(Color.parseColor(items.get(position).primaryColor));
			} else {
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list2);
				drawable = (GradientDrawable) vi.getBackground().mutate();
				drawable.setColor(Color.parseColor(items.get(position).accentColor));
			}

			drawable = (GradientDrawable) holder.moreButton.getBackground().mutate();
			drawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
			drawable.setColor(Color.parseColor(items.get(position).secondaryColor));

			// Any exception here, such as a bad colour string or a null type, leaves the rest
			// of the row unchanged.
			try {
				holder.timeView.setText(items.get(position).time);
				holder.timeView.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelView.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelView.setText(items.get(position).channelName);
				holder.dayView.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.dayView.setText("Día "+items.get(position).day);
				// INVISIBLE hides the button for "small" rows but keeps its space.
				if (items.get(position).type.equalsIgnoreCase("small")) {
					holder.moreButton.setVisibility(View.INVISIBLE);
				} else {
					holder.moreButton.setVisibility(View.VISIBLE);
				}
				// The activity's layout must contain popup_detalles, horapop, programapop,
				// detallespop, diapop and okpop. The popup shows this row's texts in its
				// secondaryColor. position is captured per bind, so a recycled row opens its
				// current entry.
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.findViewById(R.id.popup_detalles).setVisibility(
								View.VISIBLE);

						TextView hora = (TextView) activity.findViewById(R.id.horapop);
						TextView programa = (TextView) activity
								.findViewById(R.id.programapop);
						TextView detalles = (TextView) activity
								.findViewById(R.id.detallespop);
						TextView dia = (TextView) activity
								.findViewById(R.id.diapop);
						
						dia.setText("Día "+items.get(position).day);
						hora.setText(items.get(position).time);
						programa.setText(items.get(position).title);
						detalles.setText(items.get(position).description);
						
						hora.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						programa.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						detalles.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						dia.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						GradientDrawable drawable = (GradientDrawable) activity.findViewById(R.id.okpop).getBackground().mutate();
						drawable.setStroke(1,
								Color.parseColor(items.get(position).secondaryColor));
						drawable.setColor(Color.parseColor(items.get(position).secondaryColor));
					}
				});
				holder.programView.setText(items.get(position).title);
				holder.programView.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				imageLoader.displayImage(items.get(position).iconUrl,
						holder.iconView, displayOptions,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								Animation enter = AnimationUtils.loadAnimation(activity,
										R.anim.fade_in);
								// view is the icon that this load filled.
								view.startAnimation(enter);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
			} catch (Exception e) {

			}
		} else {
			try {
				// The separator label gets a leading space; any exception is only printed.
				holder.timeView.setText(" "+items.get(position).description);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vi;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
