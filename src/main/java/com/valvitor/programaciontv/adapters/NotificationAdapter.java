package com.valvitor.programaciontv.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitor.programaciontv.Notificaciones;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.DefaultValues;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Filterable adapter for favorite candidates; items is the caller's list and is cleared and
 * refilled by filter, while allItems holds the full set copied at construction.
 */
public class NotificationAdapter extends BaseAdapter{

    Activity activity;
    NotificationViewHolder holder;
    LayoutInflater inflater; 
    DisplayImageOptions imageOptions;
    ArrayList<DefaultValues> items;
    ArrayList<DefaultValues> allItems;
    ImageLoader imageLoader;
    SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

    public NotificationAdapter(Activity a, ArrayList<DefaultValues> d) {
        activity = a;
        items = d;
        allItems = new ArrayList<DefaultValues>();
        // Takes a snapshot at construction; later changes to the caller's list outside filter are
        // not seen by filter.
        allItems.addAll(items);
        
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* Crea el gestor de carga de imagenes */
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(a));
        
        /* Configura las opciones de visualizacion de imagenes */
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.displayer(new RoundedBitmapDisplayer(25));
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
        
        // Only the built options are used for loading channel icons.
        imageOptions = options.build();
		
		// Inicializa las preferencias compartidas
   		prefs = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
   		// The editor is reused for every add; each add commits it.
   		prefsEditor = prefs.edit();
    }

    private boolean isEvenPosition(int position){
	    return position % 2 == 0;
	}
    
	/**
	 * Matches case- and accent-insensitively: "Noticias" and "notícias" both match the query
	 * "notic". An empty query restores everything; items with a null title never match a
	 * non-empty query. Filtered positions differ from the original, so separators may drop out or
	 * remain alone.
	 */
	public void filter(String charText) {
		// Normaliza cadena de texto
		charText = Normalizer.normalize(charText.toLowerCase(Locale.getDefault()), Form.NFD);  
		charText = charText.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		
		// Limpia la lista de programas
	    items.clear();
	    
	    if (charText.length() == 0)
	        items.addAll(allItems);
	    else
	    {
	    	for(DefaultValues item : allItems) 
	    	{
	    		if(item.title != null)
		    		if (Normalizer.normalize(item.title.toLowerCase(Locale.getDefault()), Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").contains(charText))
		        		items.add(item);
	    	}
	    }
	    
	    // Needed so the list redraws with the new contents.
	    notifyDataSetChanged();
	}
	
	// Mantiene en cache las vistas de cada item
	private class NotificationViewHolder {
		public TextView timeText;
		public TextView channelText;
		public TextView programText;
		public TextView dayText;
		public ImageButton addButton;
		public ImageView channelIcon;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		try {
			// Separator rows use the separator layout.
			return (items.get(position).separator ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0; 
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		holder = new NotificationViewHolder();

		// Si las views no se crearon se meten al cache
		if (convertView == null) {

			if (getItemViewType(position) == 0)
			{
				vi = inflater.inflate(R.layout.item_list_notificacion, null);
				holder.timeText = (TextView) vi.findViewById(R.id.hora);
				holder.channelText = (TextView) vi.findViewById(R.id.cadena);
				holder.programText = (TextView) vi.findViewById(R.id.programa);
				holder.dayText = (TextView) vi.findViewById(R.id.dia);
				holder.addButton = (ImageButton) vi.findViewById(R.id.agregar);
				holder.channelIcon = (ImageView) vi.findViewById(R.id.iconCadena);
			}
			else
			{
				vi = inflater.inflate(R.layout.item_list_separador, null);
				// In separator rows timeText holds the day view, so bind code for type 1 must use
				// timeText.
				holder.timeText = (TextView) vi.findViewById(R.id.dia);
			}

			vi.setTag(holder);
		} 

		else
			holder = (NotificationViewHolder) vi.getTag();

		if (getItemViewType(position) == 0)
		{
			// Cambia el color de fondo de los items en la lista
			if(isEvenPosition(position))
			{
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list1);
				((GradientDrawable) vi.getBackground().mutate()).setColor(Color.parseColor(items.get(position).primaryColor));
			}
			else
			{
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list2);
				((GradientDrawable) vi.getBackground().mutate()).setColor(Color.parseColor(items.get(position).accentColor));
			}	            	


			// Cambia el color de fondo y el borde del boton de agregar
			GradientDrawable addButtonDrawable = (GradientDrawable) holder.addButton.getBackground().mutate();
			// Colors parsed outside the try block, so a malformed color string throws out of
			// getView.
			addButtonDrawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
			addButtonDrawable.setColor(Color.parseColor(items.get(position).secondaryColor));


			// Any failure while filling the row is silently ignored.
			try {
				// Llena la vista con la informacion del item
				holder.timeText.setText(items.get(position).time);
				
				holder.timeText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setText(items.get(position).channelName);
				holder.dayText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.dayText.setText("D\u00eda " + items.get(position).day);
				
				// Agrega el programa a favoritos
				holder.addButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//Si el programa no existe en favoritos lo agregas
						if(!Arrays.asList(prefs.getString("favoritos", "").split("#")).contains(items.get(position).title)){
							
							//Agrega el programa a las preferencias compartidas
							if (prefs.contains("favoritos") && !prefs.getString("favoritos", "").equalsIgnoreCase(""))
								prefsEditor.putString("favoritos", prefs.getString("favoritos", "") + "#" + items.get(position).title);
							else
								prefsEditor.putString("favoritos", items.get(position).title);
							// commit writes synchronously so refreshAlarms reads the new
							// list.
							prefsEditor.commit(); 
							
							Toast.makeText(activity, items.get(position).title + " a\u00F1adido.", Toast.LENGTH_LONG).show();
							
							// Actualiza las notificaciones
							Notificaciones.refreshAlarms(activity);
						}
						else
							Toast.makeText(activity, "Ya tienes ese programa a\u00f1adido a favoritos.", Toast.LENGTH_LONG).show();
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
						// view is the icon that this load filled.
						Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_in);
						view.startAnimation(anim);
					}
				});

			} catch (Exception e) {

			}
		}
		else{
			// Llena la vista con la informacion del item
			try {
				holder.timeText.setText(" " + items.get(position).description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Regresa el item modificado
		return vi;
	}
}
