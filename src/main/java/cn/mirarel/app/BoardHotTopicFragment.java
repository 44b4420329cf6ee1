/*
 * Fragment that lists hot board topics in a swipe-refresh recycler view. It inflates the layout,
 * attaches a HotTopicAdapter, sets the board_topic server path on the list, and passes both
 * widgets to the RecyclerRefreshOnLoadFragment base through initBaseData. It then calls onRefresh
 * to fetch the first data.
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.adapter.HotTopicAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

public class BoardHotTopicFragment extends RecyclerRefreshOnLoadFragment {

	private HotTopicAdapter myBaseAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hottopic_list, container, false);

		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);     
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list); 
		
		// 定义数据源
	    myBaseAdapter = new HotTopicAdapter(getActivity());

	    //设置适配器
	    mRecyclerView.setAdapter(myBaseAdapter);
	    
	    //定义HTTP路径
	    mRecyclerView.url = "/fsb?action=board_topic";
	    
	    // The relative url is assigned before the base class is initialised and before the first
	    // refresh runs.
	    initBaseData(mSwipeRefreshWidget,mRecyclerView,getActivity(),true);

		// 读取数据
		onRefresh();
		
		return view;
	}
}
