/*
 * Lists the user's photo albums with name, creation date, photo count and up to three preview
 * pictures, plus a delete-mode checkbox on each row. isShow turns delete mode on and off.
 * checkedAlbums records the data_sid of each album the user ticks, and each tick or untick is
 * passed to OnShowItemClickListener. Checkbox state is rebuilt from checkedAlbums on every bind
 * because holders are reused for other rows.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的相册列表
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class MyPhotoAlbumAdapter extends MyBaseRecyclerAdapter {

	// When true, rows show the checkbox; onBindItemViewHolder reads it, so a change shows up only
	// as rows are bound again.
	public boolean isShow;
	private OnShowItemClickListener onShowItemClickListener;
	// Only whether a key is present matters; values are always true, and unticking removes the
	// key.
	public Map<String, Boolean> checkedAlbums = new HashMap<String, Boolean>();

	public MyPhotoAlbumAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View view = null;
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_my_photo_album, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new ItemViewHolder(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject jsonObject = adapters.get(position);
				String sid = jsonObject.getString("data_sid");
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				holder.albumName.setText(jsonObject.getString("albumname"));
				holder.createDate.setText(jsonObject.getString("dt0"));
				holder.photoNum.setText("共" + jsonObject.getString("count")
						+ "张");

				// Placeholders are set before loading so that a reused row does not show another
				// album's pictures while the downloads run.
				holder.albumImage1.setImageResource(R.drawable.e1_alibum_mr);
				holder.albumImage2.setImageResource(R.drawable.e1_alibum_mr);
				holder.albumImage3.setImageResource(R.drawable.e1_alibum_mr);
				// The images string is parsed again for each of the three slots.
				loadPhotoImage(jsonObject.getString("images"),
						holder.albumImage1, 0);
				loadPhotoImage(jsonObject.getString("images"),
						holder.albumImage2, 1);
				loadPhotoImage(jsonObject.getString("images"),
						holder.albumImage3, 2);
				// 控制显示
				if (isShow) {
					if (checkedAlbums.containsKey(sid)) {
						holder.deleteBtn.setChecked(true);
					} else {
						holder.deleteBtn.setChecked(false);
					}
					holder.deleteBtn.setVisibility(View.VISIBLE);
				} else {
					// Outside delete mode the box is only hidden. Its checked state and
					// checkedAlbums are left as they are.
					holder.deleteBtn.setVisibility(View.GONE);
				}
				// The listener is replaced after setChecked, so those setChecked calls reach the
				// previous row's listener, and its isPressed check keeps them from changing
				// checkedAlbums.
				holder.deleteBtn
						.setOnCheckedChangeListener(new OnCheckedChangeListenerImpl(
								sid));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Bound to one album's data_sid; it writes user ticks into checkedAlbums and then calls the
	// registered OnShowItemClickListener.
	private class OnCheckedChangeListenerImpl implements
			CompoundButton.OnCheckedChangeListener {
		private String sid;

		public OnCheckedChangeListenerImpl(String sid) {
			this.sid = sid;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// 只处理用户点击引起的变化
			if (buttonView.isPressed()) {
				if (isChecked) {
					checkedAlbums.put(sid, true);
				} else {
					checkedAlbums.remove(sid);
				}
				onShowItemClickListener.onShowItemClick();
			}
		}
	}

	// Loads the picture at index from a JSON array string whose objects carry addr; when the array
	// is too short the slot shows the default album image. Example: with two images, index 2 fails
	// 2 >= 3, so albumImage3 keeps the placeholder.
	private void loadPhotoImage(String addr, ImageView imageView, int index) {
		try {
			JSONArray jsonArray = new JSONArray(addr);
			if (jsonArray.length() >= index + 1) {
				String imageUrl = ((JSONObject) jsonArray.get(index))
						.getString("addr");
				imageView.setVisibility(View.VISIBLE);
				downLoadImagePendding(imageView, imageUrl);
			} else {
				imageView.setImageResource(R.drawable.e1_alibum_mr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {

		public TextView albumName;
		public CheckBox deleteBtn;
		public ImageView albumImage1;
		public ImageView albumImage2;
		public ImageView albumImage3;
		public TextView createDate;
		public TextView photoNum;

		public ItemViewHolder(View convertView) {
			super(convertView);
			albumName = (TextView) convertView.findViewById(R.id.album_name);
			deleteBtn = (CheckBox) convertView.findViewById(R.id.delete_btn);
			albumImage1 = (ImageView) convertView
					.findViewById(R.id.albumImage1);
			albumImage2 = (ImageView) convertView
					.findViewById(R.id.albumImage2);
			albumImage3 = (ImageView) convertView
					.findViewById(R.id.albumImage3);
			createDate = (TextView) convertView.findViewById(R.id.create_date);
			photoNum = (TextView) convertView.findViewById(R.id.photo_num);
			// Row clicks pass a null view and the holder's position at click time.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.OnAdapterItemClickListener(null,
							getPosition());
				}
			});
		}
	}

	public void setOnShowItemClickListener(
			OnShowItemClickListener onShowItemClickListener) {
		this.onShowItemClickListener = onShowItemClickListener;
	}

	// Callback fired after each user tick or untick of a delete checkbox.
	public interface OnShowItemClickListener {
		void onShowItemClick();
	}
}
