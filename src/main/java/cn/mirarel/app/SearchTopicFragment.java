/*
 * Shows topic search results in a swipe-refresh list. The activity stores the query through
 * setContent before the fragment is attached. onCreateView wires the TopicAdapter and the
 * topic_search path into the base fragment and starts a load, and tapping an item opens the topic
 * screen with that item's id.
 */
package cn.mirarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.adapter.TopicAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import org.json.JSONException;

public class SearchTopicFragment extends RecyclerRefreshOnLoadFragment {

    private Context mContext = null;

    private TopicAdapter myBaseAdapter = null;

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Passes the query to the base class under the parameter name key, then asks it to refresh.
     */
    public void onRefreshData(){
        addParameter("key",getContent());
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_topic, container, false);
        mContext = getActivity();

        SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);

        myBaseAdapter = new TopicAdapter(getActivity());
        myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void OnAdapterItemClickListener(View view, int position) {
                startActivity(position, TopicViewActivity.class);
            }
        });

        mRecyclerView.setAdapter(myBaseAdapter);
        mRecyclerView.url = "/fsb?action=topic_search";

        initBaseData(mSwipeRefreshWidget,mRecyclerView,getActivity());
        // Without content the list is set up, but no load is started.
        if (content != null) {
            this.onRefreshData();
        }
        return view;
    }

    @Override
    protected void startActivity(int position,Class<?> clazz) {
        Intent intent = new Intent(mContext,clazz);
        // The id is sent under the extra name topicid.
        intent.putExtra("topicid",getDataSid(position));
        startActivity(intent);
    }

    /**
     * Reads data_iid from the item at that position; if the key is missing, the JSONException is
     * printed and an empty string is returned, so the opened screen receives "" as its topicid.
     */
    public String getDataSid(int position) {
        String dataSid = "";
        try {
            dataSid = this.getItem(position).getString("data_iid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataSid;

    }



}
