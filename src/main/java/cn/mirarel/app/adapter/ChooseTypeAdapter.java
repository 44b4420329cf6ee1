/*
 * Grid adapter that shows one button per JSON object in its list, labelled with the object's
 * "typename". Callers replace the list with setAdapters and then call notifyDataSetChanged, and
 * getView reuses rows through a ViewHolder kept in each row's tag.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mirarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ChooseTypeAdapter extends BaseAdapter {

	private List<JSONObject> adapters = new ArrayList<JSONObject>();
	private Map<String, String> userType = new HashMap<String, String>();
	private LayoutInflater layoutInflater = null;

	public ChooseTypeAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	// Inflates a new row only when none is recycled; each new row gets a ViewHolder in its tag and
	// its choosedbt view hidden, and recycled rows keep both.
	private View getConvertView(View convertView) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_my_type, null);
			ViewHolder viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With an empty list the passed view comes back unchanged; a missing "typename" leaves the
		// row with its old text.
		if (adapters.size() != 0) {
			try {
				JSONObject jsonObject = adapters.get(position);
				convertView = getConvertView(convertView);
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.typeBtn.setText(jsonObject.getString("typename"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}

	private class ViewHolder {
		public TextView typeBtn;

		public ViewHolder(View convertView) {
			typeBtn = (TextView) convertView.findViewById(R.id.type_btn);
			convertView.findViewById(R.id.choosedbt).setVisibility(View.GONE);
		}
	}

	public Map<String, String> getUserType() {
		return userType;
	}

	public void setUserType(Map<String, String> userType) {
		this.userType = userType;
	}

	@Override
	public int getCount() {
		return adapters.size();
	}

	// Returns the position itself, not the JSONObject at that position.
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<JSONObject> getAdapters() {
		return adapters;
	}

	// Stores the caller's list reference without copying, so later changes to that list show up
	// after notifyDataSetChanged.
	public void setAdapters(List<JSONObject> adapters) {
		this.adapters = adapters;
	}

}
