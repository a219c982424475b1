/*
 * Turns a list of DefaultValues into ListView rows: a separator row when an item's separator flag
 * is set, otherwise a program row. The constructor snapshots the given list into allItems, and
 * filter rebuilds the live list from that snapshot before notifyDataSetChanged makes the ListView
 * call getView again. getView inflates the layout for the row's view type, keeps its views in a
 * holder stored as the view's tag, colors program rows from the item's hex colors, and loads the
 * channel icon through the shared ImageLoader. Pressing a row's more button fills and shows a
 * details popup that lives in the hosting activity's layout.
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
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Locale;

public class PrimeTimeAdapter extends BaseAdapter {

	/**
	 * Context for inflating and animations, and the owner of the popup views looked up by id in
	 * the click listener.
	 */
	Activity activity;
	/**
	 * Overwritten on every getView call, so it only holds the row currently being bound.
	 */
	PrimeTimeViewHolder holder;
	LayoutInflater inflater; 
	DisplayImageOptions imageOptions;
	/**
	 * The very list passed to the constructor, not a copy, so filter clears and refills the
	 * caller's list too.
	 */
	ArrayList<DefaultValues> items;
	/**
	 * Taken once at construction; entries added to the caller's list later by other code are
	 * dropped by the next filter call, which rebuilds the list only from this snapshot.
	 */
	ArrayList<DefaultValues> allItems;
	ImageLoader imageLoader;

	public PrimeTimeAdapter(Activity a, ArrayList<DefaultValues> d) {
		activity = a;
		items = d;
		allItems = new ArrayList<DefaultValues>();
		allItems.addAll(items);
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* Crea el gestor de carga de imagenes */
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, configured here with default settings for this
		// activity.
		imageLoader.init(ImageLoaderConfiguration.createDefault(a));
		
		/* Configura las opciones de visualizacion de imagenes */
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		// Unlike the other adapters no displayer is set here.
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
		
		// Built once and reused by every displayImage call in getView.
		imageOptions = options.build();
	}
	
	/**
	 * Accent- and case-insensitive substring filter on title; an empty query restores
	 * allItems. Positions shift after filtering.
	 */
	public void filter(String charText) {
		// Normaliza cadena de texto
		charText = Normalizer.normalize(charText.toLowerCase(Locale.getDefault()), Form.NFD);  
		// NFD splits an accented letter into its base letter plus a combining mark, which this
		// strips, so "Día" becomes "dia".
		charText = charText.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		
		// Limpia la lista de programas
	    items.clear();
	    
	    if (charText.length() == 0)
	        items.addAll(allItems);
	    else
	    {
	    	for(DefaultValues item : allItems) 
	    	{
	    		// A non-empty query never matches an item whose title is null.
	    		if(item.title != null)
		    		if (Normalizer.normalize(item.title.toLowerCase(Locale.getDefault()), Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").contains(charText))
		        		items.add(item);
	    	}
	    }
	    
	    // Makes the ListView read getCount again and rebind its visible rows.
	    notifyDataSetChanged();
	}
	
	// Mantiene en cache las vistas de cada item
	private class PrimeTimeViewHolder {
		public TextView timeText;
		public TextView channelText;
		public TextView programText;
		public TextView dayText;
		public Button moreButton;
		public ImageView channelIcon;
	}
	
	@Override
	public int getViewTypeCount() {
		// With two types the ListView keeps separate recycle pools, so a convertView always comes
		// from the layout matching the position's type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		try {
			// getItemViewType must return values from 0 up to getViewTypeCount() - 1, here 0 or 1.
			return (items.get(position).separator ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
			// An out-of-range position or a null item falls back to the program layout.
			return 0; 
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DefaultValues item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// Replaced by the tag's holder when the view is recycled, so this new instance is only
		// kept for freshly inflated rows.
		holder = new PrimeTimeViewHolder();

		// Si las views no se crearon se meten al cache
		if (convertView == null) {

			if (getItemViewType(position) == 0)
			{
				vi = inflater.inflate(R.layout.item_list_primetime, null);
				holder.timeText = (TextView) vi.findViewById(R.id.hora);
				holder.channelText = (TextView) vi.findViewById(R.id.cadena);
				holder.programText = (TextView) vi.findViewById(R.id.programa);
				holder.dayText = (TextView) vi.findViewById(R.id.dia);
				holder.moreButton = (Button) vi.findViewById(R.id.verMas);
				holder.channelIcon = (ImageView) vi.findViewById(R.id.iconCadena);
			}
			else
			{
				vi = inflater.inflate(R.layout.item_list_separador, null);
				// Separator rows put their label in timeText, which the separator branch later
				// fills with the description.
				holder.timeText = (TextView) vi.findViewById(R.id.dia);
			}

			// The tag lets a recycled view skip the findViewById lookups.
			vi.setTag(holder);
		} 

		else
			holder = (PrimeTimeViewHolder) vi.getTag();

		if (getItemViewType(position) == 0)
		{
			// Cambia el color de fondo de los items en la lista
			vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list1);
			((GradientDrawable) vi.getBackground().mutate()).setColor(Color.parseColor(items.get(position).primaryColor));	


			// Cambia el color de fondo y el borde del boton de detalles
			GradientDrawable moreButtonDrawable = (GradientDrawable) holder.moreButton.getBackground().mutate();
			// These parseColor calls sit outside the try, so a malformed hex color here is thrown
			// out of getView.
			moreButtonDrawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
			moreButtonDrawable.setColor(Color.parseColor(items.get(position).secondaryColor));

			// Any failure here, including a null type, is ignored and leaves the row partly
			// bound.
			try {
				// Llena la vista con la informacion del item
				holder.timeText.setText(items.get(position).time);
				
				holder.timeText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setText(items.get(position).channelName);
				holder.dayText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.dayText.setText("D\u00eda " + items.get(position).day);

				// Oculta el boton de detalles si el tamaño es "small"
				if (items.get(position).type.equalsIgnoreCase("small"))
					holder.moreButton.setVisibility(View.INVISIBLE);
				else
					holder.moreButton.setVisibility(View.VISIBLE);

				// Abre el popup de detalles al presionar el boton de cada item
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The activity's layout must contain popup_detalles and the horapop,
						// programapop, detallespop, diapop and okpop views.
						activity.findViewById(R.id.popup_detalles).setVisibility(View.VISIBLE);
						
						TextView horapop = (TextView) activity.findViewById(R.id.horapop);
						TextView programapop = (TextView) activity.findViewById(R.id.programapop);
						TextView detallespop = (TextView) activity.findViewById(R.id.detallespop);
						TextView diapop = (TextView) activity.findViewById(R.id.diapop);
						
						// The final position is read from items at click time, so if filter has
						// changed the list since binding, it indexes the new contents.
						diapop.setText("D\u00eda " + items.get(position).day);
						horapop.setText(items.get(position).time);
						programapop.setText(items.get(position).title);
						detallespop.setText(items.get(position).description);
	
						horapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						programapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						detallespop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						diapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
	
						View okpop = activity.findViewById(R.id.okpop);
						// mutate keeps this recolor from affecting other views that share the OK
						// button's background drawable.
						GradientDrawable okpopdrawable = (GradientDrawable) okpop.getBackground().mutate();
						okpopdrawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
						okpopdrawable.setColor(Color.parseColor(items.get(position).secondaryColor));
					}
				});

				holder.programText.setText(items.get(position).title);
				holder.programText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				
				imageLoader.displayImage(items.get(position).iconUrl, holder.channelIcon, imageOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The fade-in runs only after a load succeeds, not when the fallback
						// launcher icon is shown.
						Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_in);
						// view is the icon that this load filled; exceptions are ignored.
						try {
							view.startAnimation(anim);
						} catch (Exception e) {
							
						}
					}
				});

			} catch (Exception e) {

			}
		}
		else{
			// Llena la vista con la informacion del item
			try {
				// Separator rows show the item's description with a leading space.
				holder.timeText.setText(" " + items.get(position).description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Regresa el item modificado
		return vi;
	}

}
