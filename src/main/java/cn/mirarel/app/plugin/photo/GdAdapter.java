/*
 * Backs a photo grid with the shared path list in Constants.photoModelList, showing one cell per
 * selected photo plus a trailing add-button cell until the limit is reached. Cells are bound only
 * while the grid lays out its next new child, and photo cells load their file path through
 * ImageLoader.
 */
package cn.mirarel.app.plugin.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.mirarel.app.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class GdAdapter extends BaseAdapter {
	private Context mContext;
	private int imageMaxNum = 0;
	public GdAdapter(Context context,int imageMaxNum) {
		this.mContext = context;
		this.imageMaxNum = imageMaxNum;
	}

	/**
	 * With a limit of 9, three photos give 4 cells (the extra one is the add button), and nine
	 * photos give 9 cells with no add button.
	 */
	public int getCount() {
		return Constants.photoModelList.size() == imageMaxNum ? imageMaxNum
				: Constants.photoModelList.size() + 1;
	}

	public Object getItem(int position) {
		return Constants.photoModelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.plugin_image_slidingmenu_albums_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Binding happens only when position equals the grid's current child count; any other call
		// returns the inflated or recycled view unchanged.
		if (parent.getChildCount() == position) {
			if (position == Constants.photoModelList.size()) {
				Bitmap addImage = BitmapFactory.decodeResource(
						mContext.getResources(),
						R.drawable.plugin_image_ic_add);
				holder.img.setImageBitmap(addImage);
				if (position == imageMaxNum) {
					holder.img.setVisibility(View.GONE);
				}
			} else {
				String photourl = (String) getItem(position);
				ImageLoader.getInstance().displayImage("file://" + photourl, holder.img);
			}
		}

		return convertView;
	}

	class Holder {
		ImageView img;
	}
}
