/*
 * Binds a list of album photos, each a JSON object whose "addr" is loaded into the row's image and
 * whose "data_sid" identifies it. Tapping an image opens PagerImageActivity with every photo
 * address in list order plus the tapped index, started for a result from the hosting Activity. In
 * choose mode the row's checkbox is shown and its state is restored from deletePhotoIdMap. User
 * taps on it add or remove the photo id there and then notify the listener. The map and
 * isShowChoose are read on each bind, so changes appear once the list rebinds.
 */
package cn.mirarel.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import cn.mirarel.app.PagerImageActivity;
import cn.mirarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 相册中图片详情的适配器
 *
 */
public class MyPhotoAlbumDetailAdapter extends MyBaseAdapter {
	/**
	 * 删除的图片ID的MAP key,value都是图片ID
	 */
	public Map<String, String> deletePhotoIdMap = new HashMap<String, String>();
	/**
	 * onCheckedChanged calls this without a null check, so it must be set before choose mode lets
	 * the user tap a checkbox.
	 */
	private MyPhotoAlbumAdapter.OnShowItemClickListener onShowItemClickListener; // 当有Item被点击时的回调通知外部接口
	private boolean isShowChoose = false; // 是否显示复选框

	public MyPhotoAlbumDetailAdapter(Context context) {
		super(context, R.drawable.e1_alibum_mr);
	}

	/**
	 * 是否显示选择按钮
	 * @return
	 */
	public boolean isShowChoose() {
		return isShowChoose;
	}

	/**
	 * 显示选择按钮
	 * @param isShowChoose
	 */
	public void setShowChoose(boolean isShowChoose) {
		this.isShowChoose = isShowChoose;
	}

	/**
	 * 设置当Item被点击时的回调接口
	 * @param onShowItemClickListener
	 */
	public void setOnShowItemClickListener(
			MyPhotoAlbumAdapter.OnShowItemClickListener onShowItemClickListener) {
		this.onShowItemClickListener = onShowItemClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			convertView = this.getConvertView(convertView, R.layout.adapter_my_photo_album_detail);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			JSONObject jsonObject = adapters.get(position);
			// photoId keys deletePhotoIdMap; a missing field throws here, and the catch skips the
			// rest of the binding and returns the view as it was.
			String photoId = jsonObject.getString("data_sid");

			downLoadImagePendding(holder.imageView, jsonObject.getString("addr"));

			// A fresh listener per bind captures this row's position, so a recycled view never
			// opens the photo of the row it showed before.
			View.OnClickListener clickListener = new OnClickListenerImpl(position);
			holder.imageView.setOnClickListener(clickListener);
			
			holder.checkBox.setVisibility(View.GONE);
			if (isShowChoose) {
				// 选择框
				if (deletePhotoIdMap.containsKey(photoId)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// This is set after the setChecked calls above, so those programmatic changes reach
			// the previous listener, whose isPressed check ignores them.
			holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListenerImpl(photoId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * 获取一个新视图
	 */
	private View getConvertView(View convertView, int layout) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		return convertView;
	}

	/**
	 * 获取当前相册的所有图片地址
	 * @return
	 */
	private ArrayList<String> getImageUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		try {
			// The order matches adapters, so the index passed as "position" points at the tapped
			// photo; a JSON error ends the loop and returns the addresses gathered so far.
			for (JSONObject object : adapters) {
				urls.add(object.getString("addr"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urls;
	}

	private class ViewHolder {		
		public ImageView imageView;
		public CheckBox checkBox;

		public ViewHolder(View convertView) {
			imageView = (ImageView) convertView.findViewById(R.id.photo_image);
			checkBox = (CheckBox) convertView.findViewById(R.id.cb_photo_lpsi);
		}		
	}

	private class OnCheckedChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
		private String photoId = null;

		public OnCheckedChangeListenerImpl(String photoId) {
			this.photoId = photoId;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only changes made by a user touch pass; setChecked during binding also fires this,
			// and must not alter the selection.
			if (buttonView.isPressed()) {
				if (isChecked) {
					deletePhotoIdMap.put(photoId, photoId);
				} else {
					deletePhotoIdMap.remove(photoId);
				}
				onShowItemClickListener.onShowItemClick();
			}
		}
	}
	
	private class OnClickListenerImpl implements View.OnClickListener {
		private int position;

		public OnClickListenerImpl(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("imageUrls", getImageUrls());
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			
			// context must be an Activity or the cast throws; request code 1 is reported back to
			// that Activity's onActivityResult.
			intent.setClass(context, PagerImageActivity.class);
			((Activity) context).startActivityForResult(intent, 1);			
		}
	}
	

}
