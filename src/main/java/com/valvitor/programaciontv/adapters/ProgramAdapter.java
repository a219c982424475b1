package com.valvitor.programaciontv.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.ChannelInfo;

/**
 * List adapter for one channel's schedule; row i is a program row or, when data.isFirstOfDay(i) is
 * true, a day separator row. Row count comes from the times list, so the other per-position lists
 * must be at least as long.
 */
public class ProgramAdapter extends BaseAdapter {

	Activity activity;
	ChannelInfo data;
	ProgramViewHolder holder;
	LayoutInflater inflater; 
	int selectedPosition;
	/**
	 * Obtained from ImageLoader.getInstance() in the constructor and initialised with the activity before use.
	 */
	ImageLoader imageLoader;

	public ProgramAdapter(Activity a, ChannelInfo d, int currentProgramPosition) {
		activity = a;
		data = d;
		selectedPosition = currentProgramPosition;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Configura el gestor de carga de imagenes
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		
		// Opciones de visualizacion de imagenes (el resultado no se guarda)
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.displayer(new RoundedBitmapDisplayer(25));
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
		options.build();
	}

	/**
	 * Alternates row backgrounds: 0, 2, 4 use the first drawable, 1, 3, 5 the second.
	 */
	private boolean isEvenPosition(int position){
	    return position % 2 == 0;
	}

	// Mantiene en cache las vistas de cada item
	private class ProgramViewHolder {
		public TextView timeText;
		public Button moreButton;
		public TextView descriptionText;
		public TextView dayText;
	}
	
	/**
	 * Two row layouts, program and separator, so the list recycles each kind only into rows of the
	 * same kind.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		// An out-of-range position or a failing flag lookup falls back to a program row.
		try {
			return (data.isFirstOfDay(position) ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0; 
		}
	}

	@Override
	public int getCount() {
		return data.getTimes().size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not an object from the data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// Built on every call but replaced by the tagged holder when a view is recycled; the field
		// is shared across calls.
		holder = new ProgramViewHolder();

		// Si las views no se crearon se meten al cache
		if (convertView == null) {

			// Layout choice relies on getItemViewType, so a recycled convertView always matches
			// this position's type.
			if (getItemViewType(position) == 0)
			{
				vi = inflater.inflate(R.layout.item_list, null);
				holder.timeText = (TextView) vi.findViewById(R.id.hora);
				holder.moreButton = (Button) vi.findViewById(R.id.verMas);
				holder.descriptionText = (TextView) vi.findViewById(R.id.desc);
			}
			else
			{
				vi = inflater.inflate(R.layout.item_list_separador, null);
				holder.dayText = (TextView) vi.findViewById(R.id.dia);
			}

			vi.setTag(holder);
		} 

		else
			holder = (ProgramViewHolder) vi.getTag();

		// Color.parseColor throws IllegalArgumentException on a malformed color string, and this
		// part lies outside the try block, so such input escapes getView.
		if (getItemViewType(position) == 0)
		{
			// Cambia el color de fondo de los items en la lista
			if(isEvenPosition(position))
			{
				// The background is set before recoloring so each row gets a fresh
				// GradientDrawable to tint with the primary or accent color.
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list1);
				((GradientDrawable) vi.getBackground().mutate()).setColor(Color.parseColor(data.getPrimaryColor()));
			}
			else
			{
				vi.setBackgroundResource(R.drawable.fondo_bordeado_item_list2);
				((GradientDrawable) vi.getBackground().mutate()).setColor(Color.parseColor(data.getAccentColor()));
			}	            	


			// Cambia el color de fondo y el borde del boton de detalles
			GradientDrawable moreButtonDrawable = (GradientDrawable) holder.moreButton.getBackground().mutate();
			moreButtonDrawable.setStroke(1, Color.parseColor(data.getSecondaryColor()));
			moreButtonDrawable.setColor(Color.parseColor(data.getSecondaryColor()));


			// Any failure filling the row is swallowed, leaving the row partly filled with values
			// from an earlier binding.
			try {
				// Llena la vista con la informacion del item
				holder.timeText.setText(data.getTimes().get(position));

				// Oculta el boton de detalles si el tipo es "small"
				if (data.getType().equalsIgnoreCase("small"))
					holder.moreButton.setVisibility(View.INVISIBLE);
				else
					holder.moreButton.setVisibility(View.VISIBLE);

				// Tags the button with its position as a string.
				holder.moreButton.setContentDescription(String.valueOf(position));

				// Abre el popup de detalles al presionar el boton de cada item
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup views are looked up in the activity, so its layout must
						// contain popup_detalles and these ids.
						activity.findViewById(R.id.popup_detalles).setVisibility(View.VISIBLE);
						
						TextView horapop = (TextView) activity.findViewById(R.id.horapop);
						TextView programapop = (TextView) activity.findViewById(R.id.programapop);
						TextView detallespop = (TextView) activity.findViewById(R.id.detallespop);
						TextView diapop = (TextView) activity.findViewById(R.id.diapop);
						
						diapop.setText("D\u00eda " + data.getDays().get(position));
						horapop.setText(data.getTimes().get(position));
						programapop.setText(data.getTitles().get(position));
						detallespop.setText(data.getDescriptions().get(position));
	
						horapop.setTextColor(Color.parseColor(data.getSecondaryColor()));
						programapop.setTextColor(Color.parseColor(data.getSecondaryColor()));
						detallespop.setTextColor(Color.parseColor(data.getSecondaryColor()));
						diapop.setTextColor(Color.parseColor(data.getSecondaryColor()));
	
						View okpop = activity.findViewById(R.id.okpop);
						GradientDrawable okpopdrawable = (GradientDrawable) okpop.getBackground().mutate();
						okpopdrawable.setStroke(1, Color.parseColor(data.getSecondaryColor()));
						okpopdrawable.setColor(Color.parseColor(data.getSecondaryColor()));
					}
				});

				// Cambia el color de texto cuando se selecciona
				if (position == selectedPosition) 
				{
					holder.timeText.setTextColor(Color.parseColor("#404040"));
					holder.descriptionText.setTextColor(Color.parseColor("#404040"));
				}
				else{
					holder.timeText.setTextColor(Color.parseColor(data.getSecondaryColor()));
					holder.descriptionText.setTextColor(Color.parseColor(data.getSecondaryColor()));
				}

				// Muestra los titulos de los programas en la lista
				holder.descriptionText.setText(data.getTitles().get(position));
			} catch (Exception e) {

			}
		}
		else{
			// Llena la vista con la informacion del item
			try {
				// The separator shows the description at that position, prefixed with a space.
				holder.dayText.setText(" " + data.getDescriptions().get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Regresa el item modificado
		return vi;
	}

}
