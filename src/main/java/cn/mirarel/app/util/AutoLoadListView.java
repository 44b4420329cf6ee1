/*
 * Requests the next page when scrolling reaches the last row, and shows the paging status in a
 * footer row. A successful page with fewer than PAGE_SIZE rows marks the list as fully loaded.
 * After onLoad, the loading flag stays set until the caller calls onLoadComplete, so only one page
 * is requested at a time.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mirarel.app.R;

/**
 * 滑到最后一行时自动加载下一页的ListView，页脚显示加载状态
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private static final int PAGE_SIZE = 10;
	private OnLoadListener onLoadListener;
	private TextView footer;
	protected boolean loadEnable = true;
	private boolean loading = false;
	private boolean allLoaded = false;

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footerView = LayoutInflater.from(context).inflate(R.layout.plugin_listview_footer, this, false);
		footer = (TextView) footerView.findViewById(R.id.tv_footer_load);
		addFooterView(footerView, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 表头贴着列表顶部显示
	 */
	public void topPadding(View header) {
		header.setPadding(header.getPaddingLeft(), 0, header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * @param state 0 成功，2 失败
	 * @param size 本页行数，不足一页即已全部加载
	 * @param page 本页的请求
	 */
	public void setResultSize(int state, int size, int page) {
		// Example: a successful page of 7 rows sets allLoaded, while 10 rows leaves paging open. A
		// failed page always clears allLoaded, so scrolling can retry.
		allLoaded = state == 0 && size < PAGE_SIZE;
		if (state != 0) {
			footer.setText(R.string.load_error);
		} else if (!allLoaded) {
			footer.setText(R.string.more);
		} else {
			// The adapter's count includes header and footer rows, so they are subtracted. This
			// way an empty list shows the no-data text instead of the all-loaded text.
			footer.setText(getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() == 0 ? R.string.no_data : R.string.load_full);
		}
	}

	public void onLoadComplete() {
		loading = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Requiring rows > 0 keeps an empty list, which still shows its footer, from requesting a
		// page.
		int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (onLoadListener != null && loadEnable && !loading && !allLoaded && rows > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
