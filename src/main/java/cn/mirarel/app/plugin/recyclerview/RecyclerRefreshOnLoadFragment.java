/*
 * Does the same wiring as the activity version, but for a support Fragment. It sets a
 * SwipeRefreshLayout and SwipeRecyclerView up for pull-to-refresh and load-more, then forwards
 * every callback and row lookup to a single BaseRecyclerRefreshOnLoad helper. initBaseData must be
 * called first, and only its first call builds the helper. The fragment has to be attached when
 * init runs, because init reads getResources() and getActivity().
 */
package cn.mirarel.app.plugin.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.view.BaseRecyclerRefreshOnLoad;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import java.util.List;

import org.json.JSONObject;

/**
 * RecyclerView下拉刷新上拉加载基类Fragment
 *
 */
public class RecyclerRefreshOnLoadFragment extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener {

    /**
     * Stays null until the first initBaseData. Being non-null is what makes later initBaseData
     * calls do nothing.
     */
    private BaseRecyclerRefreshOnLoad baseRefreshOnLoad = null;

    protected void initBaseData(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView mRecyclerView, Context mContext, String state) {

        if (baseRefreshOnLoad == null) {
            init(mSwipeRefreshWidget, mRecyclerView);
            baseRefreshOnLoad = new BaseRecyclerRefreshOnLoad(mSwipeRefreshWidget, mRecyclerView, mContext, state);
        }
    }

    protected void initBaseData(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView mRecyclerView, Context mContext) {

        if (baseRefreshOnLoad == null) {
            init(mSwipeRefreshWidget, mRecyclerView);
            baseRefreshOnLoad = new BaseRecyclerRefreshOnLoad(mSwipeRefreshWidget, mRecyclerView, mContext);
        }
    }

    /**
     * The load flag goes to the view before init registers the listener, and is also passed to the
     * helper.
     */
    protected void initBaseData(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView mRecyclerView, Context mContext, boolean isLoadEnable) {

        if (baseRefreshOnLoad == null) {
            mRecyclerView.setLoadEnable(isLoadEnable);
            init(mSwipeRefreshWidget, mRecyclerView);
            baseRefreshOnLoad = new BaseRecyclerRefreshOnLoad(mSwipeRefreshWidget, mRecyclerView, mContext, isLoadEnable);
        }
    }

    private void init(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView mRecyclerView) {

        // The spinner cycles through these four colours in order.
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // 刷新圈起始偏移-10px，结束位置30dp
        mSwipeRefreshWidget.setProgressViewOffset(true, -10, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

        // After this, the view's refresh and load-more gestures arrive in this fragment's
        // onRefresh and onUpLoad.
        mRecyclerView.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);

        mRecyclerView.setHasFixedSize(true);
        // 设置布局管理器
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // 设置增加或删除条目的动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The spinner shows at once, before any refresh gesture.
        mSwipeRefreshWidget.setRefreshing(true);
    }

    /**
     * The view's load-more callback is forwarded to the helper's onLoad.
     */
    @Override
    public void onUpLoad() {
        baseRefreshOnLoad.onLoad();
    }

    @Override
    public void onRefresh() {
        baseRefreshOnLoad.onRefresh();
    }

    protected void startActivity(int position, Class<?> targetClass) {
        baseRefreshOnLoad.startActivity(position, targetClass);
    }

    public void addParameter(String key, String value) {
        baseRefreshOnLoad.parameter.put(key, value);
    }

    /**
     * Throws ClassCastException if the adapter's row is not a JSONObject.
     */
    public JSONObject getItem(int position) {
        return (JSONObject) baseRefreshOnLoad.myBaseAdapter.getItem(position);
    }

    /**
     * Puts the row's "data_sid" into the intent under the same key. Because this is the Fragment's
     * startActivityForResult, the result comes back to this fragment's onActivityResult with
     * requestcode.
     */
    public void startActivityForResult(int position, int requestcode, Class<?> targetClass) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data_sid", baseRefreshOnLoad.myBaseAdapter.getDataSid(position));
        intent.putExtras(bundle);
        intent.setClass(getContext(), targetClass);
        startActivityForResult(intent, requestcode);

    }

    public List<JSONObject> getAdapters() {
        return baseRefreshOnLoad.myBaseAdapter.getAdapters();
    }
}
