/*
 * Shows the treasures in the waiting state ("1"), with the same setup as the running list: either
 * all treasures or, after setOwnerInfo, one user's treasures without the add button. Tapping an
 * item opens the join screen and no result is read back, so this list only changes on a refresh or
 * a further page load.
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

import cn.mirarel.app.adapter.WaitFightAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

public class TreasureWaitFightFragment extends RecyclerRefreshOnLoadFragment {

	/**
	 * Passed to initBaseData as the list's state; the running list passes "0".
	 */
	private static final String STATE = "1";// 当前宝贝状态

	private Context mContext = null;
	private boolean loadFlag = false;// 是否加载用户宝贝
	private String ownerid = null;// 所属用户ID

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_waitfight_layout, container, false);
		mContext = getActivity();
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);
		WaitFightAdapter myBaseAdapter = new WaitFightAdapter(mContext);
		myBaseAdapter.start();
		myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				// Opens the join screen without waiting for a result, unlike the running list,
				// which expects RATE_STATE back.
				startActivity(position, TreasureJoinUIActivity.class);
			}
		});
		mRecyclerView.setAdapter(myBaseAdapter);
		mRecyclerView.url = "/fsb?action=treasure_list";
		// Only takes effect if setOwnerInfo was called before the view was created.
		if (loadFlag) {
			mRecyclerView.url = "/fsb?action=user_teasure";
		}
		initBaseData(mSwipeRefreshWidget, mRecyclerView, mContext, STATE);
		ImageView addButton = (ImageView) view.findViewById(R.id.vs_add);
		addButton.setOnClickListener(new addButtonOnClickListener());
		if (ownerid != null) {
			// The owner's id is sent as userid2, and the add button is hidden for another user's
			// list.
			addParameter("userid2", ownerid);
			addButton.setVisibility(View.GONE);
		}
		// Starts the first load after the URL, state and any extra parameter are set.
		onRefresh();
		return view;
	}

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
			// Opens the create screen from this fragment and does not wait for a result.
			Intent intent = new Intent();
			intent.setClass(mContext, TreasureCreateActivity.class);
			startActivity(intent);
		}
	}

}
