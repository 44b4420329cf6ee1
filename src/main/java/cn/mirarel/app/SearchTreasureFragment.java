/*
 * Shows treasure search results and keeps their vote counts in step with the detail screen. The
 * query arrives through setContent, and onCreateView binds an EndFightAdapter to the
 * treasure_search path and loads. A tap routes to either the join screen or the detail screen.
 * When the detail screen returns under RATE_STATE, onActivityResult reads data_sid and rate_state,
 * and setDataChange bumps the matching vote count in the adapter's own JSON objects, redrawing the
 * list without a new request.
 */
package cn.mirarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.adapter.EndFightAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTreasureFragment extends RecyclerRefreshOnLoadFragment {

    private Context mContext = null;

    /**
     * Kept as a field because setDataChange reads and edits its items after a result comes back.
     */
    private EndFightAdapter myBaseAdapter = null;
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void onRefreshData(){

        // The query goes to the base class as the key parameter before the refresh.
        addParameter("key",getContent());
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_treasure, container, false);
        mContext = getActivity();

        SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);

        myBaseAdapter = new EndFightAdapter(mContext);
        myBaseAdapter.setOnItemClickListener(new OnItemClickListenerImpl());

        mRecyclerView.setAdapter(myBaseAdapter);
        mRecyclerView.url = "/fsb?action=treasure_search";

        initBaseData(mSwipeRefreshWidget,mRecyclerView,getActivity());
        if (content != null) {
            this.onRefreshData();
        }

        return view;
    }

    private class OnItemClickListenerImpl implements MyBaseRecyclerAdapter.OnItemClickListener{

        @Override
        public void OnAdapterItemClickListener(View view, int position) {
            try {
                // getItem comes from the base fragment; a missing userid or userid2 lands in the
                // catch, and the tap then does nothing beyond printing the trace.
                JSONObject jobj = getItem(position);

                int userid  = jobj.getInt("userid");
                int userid2 = jobj.getInt("userid2");

                // Equal userid and userid2 open the join screen; otherwise the detail screen opens
                // for a result under RATE_STATE, which onActivityResult matches.
                if(userid==userid2){
                    startActivity(position,TreasureJoinUIActivity.class);
                }else{
                    startActivityForResult(position, TreasureDetailActivity.RATE_STATE, TreasureDetailActivity.class);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only RATE_STATE requests are handled; a result with no extras is ignored.
        switch (requestCode) {
            case TreasureDetailActivity.RATE_STATE:
                Bundle b = data.getExtras();
                if(b!=null){
                    String sid = b.getString("data_sid");
                    int rate_state = b.getInt("rate_state");
                    setDataChange(sid,rate_state);
                }
                break;
        }
    }

    private void setDataChange(String sid,int rate_state) {

        // rate_state POSITIVE adds a vote to yeses1 and NEGATIVE adds one to yeses2. 0 or a null sid changes
        // nothing.
        if(rate_state == 0 || sid == null)
            return;

        // These are the adapter's live items, so writing into them changes what the list shows
        // once it is notified.
        List<JSONObject> jsonObjects = myBaseAdapter.getAdapters();

        try {
            for(JSONObject jsonObject : jsonObjects) {
                // Example: with yeses1 stored as "4" and rate_state POSITIVE, the match gets
                // yeses1 = 5, stored as a number; only the first item whose data_sid equals sid is
                // changed before the loop breaks.
                String getsid = jsonObject.getString("data_sid");
                if(sid.equals(getsid)){
                    int yeses1 = Integer.valueOf(jsonObject.getString("yeses1"));
                    int yeses2 = Integer.valueOf(jsonObject.getString("yeses2"));

                    if(rate_state==TreasureDetailActivity.POSITIVE){
                        jsonObject.put("yeses1", yeses1 + 1);
                    }

                    if(rate_state==TreasureDetailActivity.NEGATIVE){
                        jsonObject.put("yeses2", yeses2 + 1);
                    }

                    myBaseAdapter.notifyDataSetChanged();
                    break;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
