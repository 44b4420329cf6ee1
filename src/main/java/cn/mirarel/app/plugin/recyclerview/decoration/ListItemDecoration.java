/*
 * Draws a divider drawable after each visible child of a linear list and reserves space for it.
 * getItemOffsets adds the divider's intrinsic height below each item, or its intrinsic width to
 * the right when the list is not vertical. onDraw then paints the divider into that gap.
 */
package cn.mirarel.app.plugin.recyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.mirarel.app.R;

/**
 * 列表分割线
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	private int orientation;

	public ListItemDecoration(Context context, int orientation) {
		this.divider = context.getResources().getDrawable(R.drawable.plugin_recycler_divider);
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		for (int ii = 0; ii < parent.getChildCount(); ii++) {
			View child = parent.getChildAt(ii);
			// Any orientation other than LinearLayoutManager.VERTICAL is treated as horizontal.
			if (orientation == LinearLayoutManager.VERTICAL) {
				int top = child.getBottom();
				// The divider spans the list's inner width, inset by its padding, and starts at
				// the child's bottom edge.
				divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
						top + divider.getIntrinsicHeight());
			} else {
				int left = child.getRight();
				divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
						parent.getHeight() - parent.getPaddingBottom());
			}
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}
}
