/*
 * Supplies grid cells that each show an image decoded from a raw resource, with a marker over the
 * selected cell. getView reuses recycled cells through a CommingViewHolder stored in the view's
 * tag. It shows choosedView_imageView only on the cell whose position equals newPosition.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.miletec.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 *  铃声自定义适配器
 *
 */
public class RingViewAdapter extends BaseAdapter {

	/**
	 * Each element must be an Integer resource id, because getView casts it for openRawResource.
	 */
	private List imageList;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Position of the selected cell, or -1 for none. It is read in getView, so a change shows on
	 * cells as they are next drawn.
	 */
	public int newPosition = -1;

	public RingViewAdapter(Context context, List images) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		imageList = images;
	}
	@Override
	public int getCount() {
		return imageList.size();
	}
	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommingViewHolder holder = null;
		if (convertView == null) {
			holder = new CommingViewHolder();
			convertView = mInflater.inflate(R.layout.gridview_ringitem, null);
			holder.choosedView_imageView = (ImageView) convertView.findViewById(R.id.choosedView_imageView);
			holder.commingView_imageView = (ImageView) convertView.findViewById(R.id.commingView_imageView);
			convertView.setTag(holder);
		} else {
			holder = (CommingViewHolder) convertView.getTag();
		}

		// Decodes the image again on every getView call and closes the stream after it.
		InputStream is = context.getResources().openRawResource((Integer) imageList.get(position));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		// A sample size of 4 decodes a quarter of the width and height, so a 400x400 image becomes
		// 100x100 and uses a sixteenth of the memory.
		opts.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeStream(is,null,opts);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		holder.commingView_imageView.setImageBitmap(bitmap);

		if(newPosition==position){
			holder.choosedView_imageView.setVisibility(View.VISIBLE);
		}else{
			holder.choosedView_imageView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Kept in the cell's tag so findViewById runs only when a cell is first inflated.
	 */
	private class CommingViewHolder {
		private ImageView commingView_imageView;
		private ImageView choosedView_imageView;
	}
}
