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

import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.ChannelInfo;

import java.util.ArrayList;

/**
 * A grid of channels showing name, logo and a favourite star. getItem returns the ChannelInfo
 * itself.
 */
public class ChannelGridAdapter extends BaseAdapter {

	private class ChannelViewHolder {
		TextView name;
		ImageView image;
		ImageView star;
	}

	ChannelViewHolder holder;
	protected ArrayList<ChannelInfo> channels;
	protected Context context;
	LayoutInflater inflater;
	b.a.a.b.d imageLoader;

	public ChannelGridAdapter(Context ctx, ArrayList<ChannelInfo> channels) {
		this.context = ctx;
		this.channels = channels;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = b.a.a.b.d.g();
		imageLoader.h(b.a.a.b.e.a(context));
		b.a.a.b.c.b_2 options = new b.a.a.b.c.b_2();
		options.A(b.a.a.b.j.d.IN_SAMPLE_INT);
		options.t(Bitmap.Config.RGB_565);
		options.v(true);
		options.w(true);
		options.C(R.drawable.ic_launcher);
		options.B(R.drawable.ic_launcher);
		displayOptions = options.u();
	}

	b.a.a.b.c displayOptions;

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

		if (channels.get(position).isSelected())
			holder.star.setImageResource(R.drawable.starfull);
		else
			holder.star.setImageResource(R.drawable.starempty);
		// The star's content description carries the channel's position as a string, so a click
		// handler can tell which channel was tapped.
		holder.star.setContentDescription(String.valueOf(position));
		holder.name.setText(channels.get(position).getChannelName());
		// getCode() is used as the logo image URI.
		imageLoader.c(channels.get(position).getCode(),
				holder.image, displayOptions, new b.a.a.b.o.a_2() {
					@Override
					public void b(String imageUri, View view) {
					}

					@Override
					public void d(String imageUri, View view,
							b.a.a.b.j.b_2 failReason) {
					}

					@Override
					public void a(String imageUri, View view,
							Bitmap loadedImage) {
						Animation enter = AnimationUtils.loadAnimation(context,
								R.anim.fade_in);
						// This uses the shared holder field, which later getView calls overwrite,
						// so the animation may run on the image of the most recently bound cell.
						holder.image.startAnimation(enter);
					}

					@Override
					public void c(String imageUri, View view) {
					}
				});

		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
