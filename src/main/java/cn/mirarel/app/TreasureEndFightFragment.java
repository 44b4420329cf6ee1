/*
 * Lists finished treasure contests in a swipe-refresh recycler list, showing either all of them or
 * one user's, with a button to create a new one. setOwnerInfo must be called before onCreateView,
 * which reads loadFlag and ownerid to choose the URL and the filter. Tapping a row opens the join
 * screen when both user ids match, and otherwise opens the detail screen for a result. That result
 * raises the row's vote count in place.
 */
package cn.mirarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.mirarel.app.adapter.EndFightAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureEndFightFragment extends RecyclerRefreshOnLoadFragment {
	
	private Context mContext = null;
	/**
	 * State value passed to initBaseData along with the views.
	 */
	private static final String STATE = "2";
	private boolean loadFlag = false;
	private String ownerid = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_runfight_layout, container, false);
		mContext = getActivity();
		//刷新控制器
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
		// 滚动控制
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);
		// 初始化adapter
		EndFightAdapter myBaseAdapter = new EndFightAdapter(mContext);
		myBaseAdapter.setOnItemClickListener(new OnItemClickListenerImpl());
		mRecyclerView.setAdapter(myBaseAdapter);
		
		mRecyclerView.url = "/fsb?action=treasure_list";
		// The per-user URL replaces the general list URL only when setOwnerInfo set loadFlag
		// beforehand.
		if(loadFlag){
			mRecyclerView.url = "/fsb?action=user_teasure";
		}
		
		initBaseData(mSwipeRefreshWidget,mRecyclerView,mContext, STATE);
		ImageView addButton = (ImageView)view.findViewById(R.id.vs_add);
		addButton.setOnClickListener(new addButtonOnClickListener());
		
		// Filtering by a user adds userid2 to the request and hides the create button.
		if(ownerid != null){
			this.addParameter("userid2", ownerid);
			addButton.setVisibility(View.GONE);
		}
		
		// Starts the first load once the base data and parameters are set.
		this.onRefresh();
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		switch(requestCode){
			// Matches the request code used when the detail screen is opened; that screen returns
			// its treasure id and vote result.
			case TreasureDetailActivity.RATE_STATE:
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String datasid = bundle.getString("data_sid");
					int rateState = bundle.getInt("rate_state");
					setDataChange(datasid, rateState);
				}
				break;
		}
	}
	
	private void setDataChange(String sid, int rateState) {
		// rateState 0 means no vote was made, so nothing changes. Otherwise only the first row
		// whose data_sid matches is updated, in the adapter's own JSON object: POSITIVE adds one
		// to yeses1 and NEGATIVE adds one to yeses2, so "7" becomes 8.
		if (rateState == 0 || sid == null) {
			return;
		}
		
		List<JSONObject> jsonObjects = this.getAdapters();
		try {
			for (JSONObject jsonObject : jsonObjects) {
				String id = jsonObject.getString("data_sid");
				
				if (sid.equals(id)) {
					int yeses1 = Integer.valueOf(jsonObject.getString("yeses1"));
					int yeses2 = Integer.valueOf(jsonObject.getString("yeses2"));
					if (rateState == TreasureDetailActivity.POSITIVE) {
						jsonObject.put("yeses1", yeses1+1);
					}

					if (rateState == TreasureDetailActivity.NEGATIVE) {
						jsonObject.put("yeses2", yeses2+1);
					}
					
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听器操作
	 *
	 */
	private class OnItemClickListenerImpl implements  MyBaseRecyclerAdapter.OnItemClickListener{
		@Override
		public void OnAdapterItemClickListener(View view, int position) {
			try {
				JSONObject jsonObject = getItem(position);
				// Equal user ids open the join screen, while different ones open the detail screen
				// with RATE_STATE so the vote comes back here. A missing or non-integer id throws,
				// and the tap does nothing.
				if(jsonObject.getInt("userid") == jsonObject.getInt("userid2")){
					startActivity(position, TreasureJoinUIActivity.class);
				}else{
					startActivityForResult(position, TreasureDetailActivity.RATE_STATE, TreasureDetailActivity.class);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class addButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mContext,TreasureCreateActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * loadFlag 为true表示加载用户的宝贝，ownerid 为空表示全部
	 * @param loadFlag
	 * @param ownerid
	 */
	public void setOwnerInfo(boolean loadFlag, String ownerid){
		this.loadFlag = loadFlag;
		this.ownerid = ownerid;
	}
}
