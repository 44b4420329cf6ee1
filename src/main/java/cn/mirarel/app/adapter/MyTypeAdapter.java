/*
 * Shows a list of categories, each a JSON object with "typename" and "typeid", and in choose mode
 * lets the user toggle them. The selection lives in userType, keyed by typeid. getView marks rows
 * whose id is present, and a tap adds or removes the id and flips that row's mark at once without
 * a rebind. Callers can seed the selection with setUserType and read it back with getUserType;
 * isChoose is fixed at construction.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户分类的选择 我的--->设置-->分类选择--->兴趣分类
 *
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class MyTypeAdapter extends BaseAdapter {
	// setAdapters replaces this by reference, so the caller's own list is the one shown.
	private List<JSONObject> adapters = new ArrayList<JSONObject>(); // 对象
	private Map<String, String> userType = new HashMap<String, String>(); // 用户分类的选择
	private LayoutInflater layoutInflater = null;
	private boolean isChoose = false; // 标示是否需要选择

	public MyTypeAdapter(Context context,boolean isChoose) {
		layoutInflater = LayoutInflater.from(context);
		this.isChoose = isChoose;
	}

	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With an empty list, the view passed in is returned unchanged.
		if(adapters.size()!=0){
			try {
				JSONObject jsonObject = adapters.get(position);
				convertView = getConvertView(convertView);			
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.typeBtn.setText(jsonObject.getString("typename"));
				// The mark is hidden first because a recycled row may still show another
				// category's mark.
				holder.choosedbt.setVisibility(View.GONE);
				if(isChoose){
					if(userType.containsKey(jsonObject.getString("typeid"))){
						holder.choosedbt.setVisibility(View.VISIBLE);
					}
					// The listener keeps this row's mark view, so a tap can update it directly.
					View.OnClickListener clickListener = new OnClickListenerImpl(jsonObject.getString("typeid"),holder.choosedbt);
					holder.typeBtn.setOnClickListener(clickListener);
				}		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	public List<JSONObject> getAdapters() {
		return adapters;
	}

	public void setAdapters(List<JSONObject> adapters) {
		this.adapters = adapters;
	}

	public Map<String, String> getUserType() {
		return userType;
	}

	public void setUserType(Map<String, String> userType) {
		this.userType = userType;
	}

	private View getConvertView(View convertView) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_my_type, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		return convertView;
	}

	/*********** 类 **********/
	private class ViewHolder {
		public TextView typeBtn;
		public ImageView choosedbt;

		public ViewHolder(View convertView) {
			typeBtn = (TextView) convertView.findViewById(R.id.type_btn);
			choosedbt = (ImageView) convertView.findViewById(R.id.choosedbt);	
		}
	}

	private class OnClickListenerImpl implements View.OnClickListener {
		private String typeid;
		private ImageView choosedbt;
		
		public OnClickListenerImpl(String typeid,ImageView choosedbt) {
			this.typeid = typeid;	
			this.choosedbt = choosedbt;
		}

		@Override
		public void onClick(View v) {			
			// A typeid already present is removed and its mark hidden; otherwise it is added with
			// itself as the value and the mark is shown.
			if(userType.containsKey(typeid)){
				userType.remove(typeid);
				choosedbt.setVisibility(View.GONE);
			}else{
				userType.put(typeid, typeid);
				choosedbt.setVisibility(View.VISIBLE);
			}
			
		}
	}

}
