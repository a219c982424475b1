/*
 * Binds channels to grid cells, each with the channel name, a logo loaded from its icon URL and a
 * full or empty star for isSelected. getView reuses a recycled cell's holder when it is given one.
 * Otherwise it inflates item_grid and tags the cell with a new holder. Each logo fades in once
 * loaded.
 */
package com.valvitor.programaciontv.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.ChannelInfo;

import java.util.ArrayList;

public class ChannelGridAdapter extends BaseAdapter {

	private class ChannelViewHolder {
		TextView name;
		ImageView image;
		ImageView star;
	}

	/**
	 * Replaced on every getView call; it only carries the current row's views during that call.
	 */
	ChannelViewHolder holder;
	protected ArrayList<ChannelInfo> channels;
	protected Context context;
	LayoutInflater inflater;
	ImageLoader imageLoader;

	/**
	 * Logos are cached in memory and on disk and subsampled by a power of two. They are decoded as
	 * RGB_565, 2 bytes per pixel instead of 4. The launcher icon is shown for a failed load or an
	 * empty URI.
	 */
	public ChannelGridAdapter(Context ctx, ArrayList<ChannelInfo> channels) {
		this.context = ctx;
		this.channels = channels;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.showImageOnFail(R.drawable.ic_launcher);
		options.showImageForEmptyUri(R.drawable.ic_launcher);
		displayOptions = options.build();
	}

	DisplayImageOptions displayOptions;

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int i) {
		// The row position doubles as the item id.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		holder = new ChannelViewHolder();

		if (convertView == null) {
			v = inflater.inflate(R.layout.item_grid, null);

			holder.name = (TextView) v.findViewById(R.id.nombreCadena);
			holder.image = (ImageView) v.findViewById(R.id.imagenCadena);
			holder.star = (ImageView) v.findViewById(R.id.star);
			v.setTag(holder);

		} else {
			holder = (ChannelViewHolder) convertView.getTag();
			v = convertView;
		}

		// Star, name and logo are set on every call, since a recycled cell still shows the
		// previous channel.
		if (channels.get(position).isSelected())
			holder.star.setImageResource(R.drawable.starfull);
		else
			holder.star.setImageResource(R.drawable.starempty);
		// The row index is kept as text on the star, so it can be read back from the view alone.
		holder.star.setContentDescription(String.valueOf(position));
		holder.name.setText(channels.get(position).getChannelName());
		imageLoader.displayImage(channels.get(position).getIconUrl(),
				holder.image, displayOptions, new ImageLoadingListener() {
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
						Animation enter = AnimationUtils.loadAnimation(context,
								R.anim.fade_in);
						// view is the logo that this load filled.
						view.startAnimation(enter);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		return v;
	}

	@Override
	public int getViewTypeCount() {
		// One layout serves every row, so any recycled cell fits any position.
		return 1;
	}
}
