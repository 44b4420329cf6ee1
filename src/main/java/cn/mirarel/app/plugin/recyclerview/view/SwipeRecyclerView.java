/*
 * Asks a listener for the next page when a scroll brings the last adapter position into view. It
 * also forwards pull-to-refresh from a SwipeRefreshLayout to the same listener. The loading flag
 * blocks repeat requests until the caller calls completeLoad. completeAllLoad stops further
 * requests until the next refresh clears the flag.
 */
package cn.mirarel.app.plugin.recyclerview.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 下拉刷新、滑到页脚时加载下一页的RecyclerView
 */
public class SwipeRecyclerView extends RecyclerView {

	public interface OnRefreshAndLoadListener {
		void onRefresh();

		void onUpLoad();
	}

	/**
	 * 请求的地址
	 */
	public String url;

	private OnRefreshAndLoadListener listener;

	/**
	 * 为true时只有一页，不再加载更多
	 */
	private boolean loadEnable = false;

	private boolean loading = false;

	private boolean allLoaded = false;

	public SwipeRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				loadIfFooterShows();
			}
		});
	}

	/**
	 * A refresh resets allLoaded so paging can resume; the loading flag is left unchanged.
	 */
	public void setOnRefreshAndLoadListener(SwipeRefreshLayout refreshLayout, OnRefreshAndLoadListener listener) {
		this.listener = listener;
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				allLoaded = false;
				SwipeRecyclerView.this.listener.onRefresh();
			}
		});
	}

	public void setLoadEnable(boolean loadEnable) {
		this.loadEnable = loadEnable;
	}

	private void loadIfFooterShows() {
		Adapter adapter = getAdapter();
		// An adapter count below 2 is treated as nothing to page. When loadEnable is true, no page
		// is ever requested.
		if (loadEnable || loading || allLoaded || listener == null || adapter == null || adapter.getItemCount() < 2) {
			return;
		}
		// The cast requires a LinearLayoutManager, or a subclass of it, to be set on this view.
		LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
		if (manager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
			loading = true;
			listener.onUpLoad();
		}
	}

	/**
	 * 一页加载结束
	 */
	public void completeLoad() {
		loading = false;
	}

	/**
	 * 数据已全部加载
	 */
	public void completeAllLoad() {
		allLoaded = true;
	}
}
