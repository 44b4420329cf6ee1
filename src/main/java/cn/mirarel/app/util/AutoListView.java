/*
 * Extends the auto-paging list with a header row for pull-to-refresh. A touch that starts while
 * the first position is visible and is released more than 50 pixels lower calls the refresh
 * listener and changes the header text. onRefreshComplete restores that text. setResultSize
 * translates this class's status codes into the parent's codes.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.mirarel.app.R;

/**
 * 下拉刷新(带一行表头)、滑到底部加载更多的ListView
 */
public class AutoListView extends AutoLoadListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * 请求的地址
	 */
	public String url;

	private OnRefreshListener onRefreshListener;
	private TextView header;
	private float downY = -1;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View headerView = LayoutInflater.from(context).inflate(R.layout.plugin_listview_header, this, false);
		header = (TextView) headerView.findViewById(R.id.refreshing);
		addHeaderView(headerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setLoadEnable(boolean loadEnable) {
		this.loadEnable = loadEnable;
	}

	public void onRefreshComplete() {
		header.setText(R.string.pull_to_refresh);
	}

	/**
	 * @param state 1 成功，2 失败，3 网络异常
	 * @param handState 0 刷新，1 加载
	 */
	@Override
	public void setResultSize(int state, int size, int handState) {
		// Status 1 becomes the parent's success code 0; every other status becomes 2, the error
		// case.
		super.setResultSize(state == 1 ? 0 : 2, size, handState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The value -1 marks a gesture that began with the list scrolled away from the top, so
			// releasing it can never trigger a refresh.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP && downY >= 0 && ev.getY() - downY > 50 && onRefreshListener != null) {
			header.setText(R.string.refresh);
			onRefreshListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}
}
