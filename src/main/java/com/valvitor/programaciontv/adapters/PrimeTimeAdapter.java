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

import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.DefaultValues;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Same filtering and row scheme as NotificationAdapter, with a details button instead of
 * add-to-favorites; every program row uses the first background.
 */
public class PrimeTimeAdapter extends BaseAdapter {

	Activity activity;
	PrimeTimeViewHolder holder;
	LayoutInflater inflater; 
	b.a.a.b.c imageOptions;
	ArrayList<DefaultValues> items;
	ArrayList<DefaultValues> allItems;
	b.a.a.b.d imageLoader;

	public PrimeTimeAdapter(Activity a, ArrayList<DefaultValues> d) {
		activity = a;
		items = d;
		allItems = new ArrayList<DefaultValues>();
		allItems.addAll(items);
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* Crea el gestor de carga de imagenes */
		imageLoader = b.a.a.b.d.g();
		imageLoader.h(b.a.a.b.e.a(a));
		
		/* Configura las opciones de visualizacion de imagenes */
		b.a.a.b.c.b_2 options = new b.a.a.b.c.b_2();
		// Unlike the other adapters no option is set through z here.
		options.A(b.a.a.b.j.d.IN_SAMPLE_INT);
		options.t(Bitmap.Config.RGB_565);
		options.v(true);
		options.w(true);
		options.C(R.drawable.ic_launcher);
		options.B(R.drawable.ic_launcher);
		
		imageOptions = options.u();
	}
	
	/**
	 * Accent- and case-insensitive substring filter on noDayText; an empty query restores
	 * allItems. Positions shift after filtering.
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
	    		if(item.noDayText != null)
		    		if (Normalizer.normalize(item.noDayText.toLowerCase(Locale.getDefault()), Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").contains(charText))
		        		items.add(item);
	    	}
	    }
	    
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
		return 2;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		try {
			return (items.get(position).showPlaceholder ? 1 : 0);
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
				holder.timeText = (TextView) vi.findViewById(R.id.dia);
			}

			vi.setTag(holder);
		} 

		else
			holder = (PrimeTimeViewHolder) vi.getTag();

		// Background and button colors are parsed outside the try, so malformed color strings
		// throw out of getView.
		if (getItemViewType(position) == 0)
		{
			// Cambia el color de fondo de los items en la lista
			vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list1);
			((GradientDrawable) vi.getBackground()).setColor(Color.parseColor(items.get(position).primaryColor));	


			// Cambia el color de fondo y el borde del boton de detalles
			GradientDrawable moreButtonDrawable = (GradientDrawable) holder.moreButton.getBackground();
			moreButtonDrawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
			moreButtonDrawable.setColor(Color.parseColor(items.get(position).secondaryColor));

			// Any failure here, including a null noUrlText, is ignored and leaves the row partly
			// bound.
			try {
				// Llena la vista con la informacion del item
				holder.timeText.setText(items.get(position).noDataText);
				
				holder.timeText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.channelText.setText(items.get(position).noChannelText);
				holder.dayText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				holder.dayText.setText("D\u00eda " + items.get(position).noTimeText);

				// Oculta el boton de detalles si el tamaño es "small"
				if (items.get(position).noUrlText.equalsIgnoreCase("small"))
					holder.moreButton.setVisibility(View.INVISIBLE);
				else
					holder.moreButton.setVisibility(View.VISIBLE);

				// Abre el popup de detalles al presionar el boton de cada item
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup views must exist in the activity's layout; position is
						// captured per binding, so the popup shows the item filtered at that
						// position.
						activity.findViewById(R.id.popup_detalles).setVisibility(View.VISIBLE);
						
						TextView horapop = (TextView) activity.findViewById(R.id.horapop);
						TextView programapop = (TextView) activity.findViewById(R.id.programapop);
						TextView detallespop = (TextView) activity.findViewById(R.id.detallespop);
						TextView diapop = (TextView) activity.findViewById(R.id.diapop);
						
						diapop.setText("D\u00eda " + items.get(position).noTimeText);
						horapop.setText(items.get(position).noDataText);
						programapop.setText(items.get(position).noDayText);
						detallespop.setText(items.get(position).noTitleText);
	
						horapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						programapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						detallespop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
						diapop.setTextColor(Color.parseColor(items.get(position).secondaryColor));
	
						View okpop = activity.findViewById(R.id.okpop);
						GradientDrawable okpopdrawable = (GradientDrawable) okpop.getBackground();
						okpopdrawable.setStroke(1, Color.parseColor(items.get(position).secondaryColor));
						okpopdrawable.setColor(Color.parseColor(items.get(position).secondaryColor));
					}
				});

				holder.programText.setText(items.get(position).noDayText);
				holder.programText.setTextColor(Color.parseColor(items.get(position).secondaryColor));
				
				// noSizeText is used as the icon image URI.
				imageLoader.c(items.get(position).noSizeText, holder.channelIcon, imageOptions, new b.a.a.b.o.a_2() {
					@Override
					public void c(String imageUri, View view) {
					}
					@Override
					public void d(String imageUri, View view, b.a.a.b.j.b_2 failReason) {
					}
					@Override
					public void b(String imageUri, View view) {
					}
					@Override
					public void a(String imageUri, View view, Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_in);
						// The callback reads the shared holder field, so it may animate another
						// row's icon; exceptions are ignored.
						try {
							holder.channelIcon.startAnimation(anim);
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
				holder.timeText.setText(" " + items.get(position).noTitleText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Regresa el item modificado
		return vi;
	}

}
