/*
 * Shows the treasures in the running state ("0") on the shared recycler refresh and paging base,
 * loading either all treasures or one user's treasures. setOwnerInfo must be called before the
 * view is created, because onCreateView reads its values to choose the URL, add a userid2
 * parameter and hide the add button. Tapping an item opens the detail screen for a result.
 * onActivityResult then adds the returned vote to the matching item already held in the adapter,
 * so the list does not have to reload.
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

import cn.mirarel.app.adapter.RunFightAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureRunFightFragment extends RecyclerRefreshOnLoadFragment {

	/**
	 * Passed to initBaseData as the list's state; the waiting list passes "1".
	 */
	private static final String STATE = "0";// 当前宝贝状态

	private Context mContext = null;
	private boolean loadFlag = false;// 是否加载用户宝贝
	private String ownerid = null;// 所属用户ID

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_runfight_layout, container, false);
		mContext = getActivity();
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);
		RunFightAdapter myBaseAdapter = new RunFightAdapter(mContext);
		myBaseAdapter.start();
		myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				// RATE_STATE is matched in onActivityResult to update vote counts without reloading.
				startActivityForResult(position, TreasureDetailActivity.RATE_STATE, TreasureDetailActivity.class);
			}
		});
		mRecyclerView.setAdapter(myBaseAdapter);
		mRecyclerView.url = "/fsb?action=treasure_list";
		// loadFlag switches the list to one user's treasures; it only has an effect if set before
		// the view is created.
		if (loadFlag) {
			mRecyclerView.url = "/fsb?action=user_teasure";
		}
		initBaseData(mSwipeRefreshWidget, mRecyclerView, mContext, STATE);
		ImageView addButton = (ImageView) view.findViewById(R.id.vs_add);
		addButton.setOnClickListener(new addButtonOnClickListener());
		if (ownerid != null) {
			// When the list belongs to another user, their id is sent as userid2 and creating a
			// new item is not offered.
			addParameter("userid2", ownerid);
			addButton.setVisibility(View.GONE);
		}
		// Starts the first load once the URL, state and any extra parameter are in place.
		onRefresh();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TreasureDetailActivity.RATE_STATE:
			// data can be null, for example when the detail screen closes without setting a
			// result, so the extras are read only when present.
			Bundle bundle = data == null ? null : data.getExtras();
			if (bundle != null) {
				String datasid = bundle.getString("data_sid");
				int rateState = bundle.getInt("rate_state");
				setDataChange(datasid, rateState);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 点击完成投票 数据改变
	 */
	private void setDataChange(String datasid, int rateState) {
		// POSITIVE adds a vote to yeses1 and NEGATIVE to yeses2; 0 or a missing id changes nothing.
		if (rateState == 0 || datasid == null) {
			return;
		}
		// The loop edits the adapter's own JSON objects in place. It stops at the first item whose
		// data_sid matches, and a missing key ends the search through the catch.
		List<JSONObject> jsonObjects = getAdapters();
		try {
			for (JSONObject jsonObject : jsonObjects) {
				String id = jsonObject.getString("data_sid");
				if (datasid.equals(id)) {
					// The counts arrive as strings. With yeses1 "7" and rateState POSITIVE, yeses1
					// becomes 8; yeses2 is read in both cases but changed only for NEGATIVE.
					int yeses1 = Integer.valueOf(jsonObject.getString("yeses1"));
					int yeses2 = Integer.valueOf(jsonObject.getString("yeses2"));
					if (rateState == TreasureDetailActivity.POSITIVE) {
						jsonObject.put("yeses1", yeses1 + 1);
					}
					if (rateState == TreasureDetailActivity.NEGATIVE) {
						jsonObject.put("yeses2", yeses2 + 1);
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before the view is created, since both values are only read in onCreateView.
	 */
	public void setOwnerInfo(boolean loadFlag, String ownerid) {
		this.loadFlag = loadFlag;
		this.ownerid = ownerid;
	}

	/**
	 * 增加赌项目
	 * 
	 */
	private class addButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts the create screen through the host context and does not wait for a result.
			Intent dialogIntent = new Intent(mContext, TreasureCreateActivity.class);
			mContext.startActivity(dialogIntent);
		}
	}

}
