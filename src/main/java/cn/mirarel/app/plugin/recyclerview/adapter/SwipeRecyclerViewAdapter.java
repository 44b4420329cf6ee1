/*
 * Adds one footer row after a subclass's data rows; the footer's text and visibility follow a
 * status number that is set from outside. The RecyclerView callbacks send data rows to the
 * abstract methods and handle the footer here. Subclasses therefore report only their data count
 * through GetItemCount and never see the footer.
 */
package cn.mirarel.app.plugin.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mirarel.app.R;

/**
 * RecyclerView适配器：数据行(类型0)之后加一行页脚，显示加载状态
 */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_FOOTER = 1;

	/**
	 * 页脚状态：1 更多，2 已全部加载，3 加载失败，4 网络异常，5 暂无数据，7 隐藏
	 */
	private int footerState = 7;

	public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position);

	public abstract int GetItemCount();

	public void footerViewState(int state) {
		footerState = state;
	}

	@Override
	public int getItemCount() {
		// The count is always one more than the data rows, so an empty list still has a footer at
		// position 0.
		return GetItemCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 3 data rows, positions 0 to 2 are type 0 and position 3 is the footer.
		// Subclasses therefore receive viewType 0.
		return position < GetItemCount() ? 0 : TYPE_FOOTER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TYPE_FOOTER) {
			return onCreateItemViewHolder(parent, viewType);
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_recycler_footerview, parent, false);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (getItemViewType(position) != TYPE_FOOTER) {
			onBindItemViewHolder(viewHolder, position);
			return;
		}
		TextView text = (TextView) viewHolder.itemView.findViewById(R.id.tv_footer_load);
		// States 3 and 4 share the error text. Any other value leaves the previous text in place
		// and only sets the visibility.
		switch (footerState) {
		case 1:
			text.setText(R.string.more);
			break;
		case 2:
			text.setText(R.string.load_full);
			break;
		case 3:
		case 4:
			text.setText(R.string.load_error);
			break;
		case 5:
			text.setText(R.string.no_data);
			break;
		}
		viewHolder.itemView.setVisibility(footerState == 7 ? View.GONE : View.VISIBLE);
	}
}
