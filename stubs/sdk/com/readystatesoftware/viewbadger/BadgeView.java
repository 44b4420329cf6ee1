/*
 * Small replacement for the viewbadger library (no registry serves it), with the members the app
 * calls: a TextView shown as a badge over a corner of its target view. show() puts the target
 * and the badge in a FrameLayout where the target stood.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public static final int POSITION_BOTTOM_RIGHT = 4;

	private final View target;
	private int gravity = Gravity.TOP | Gravity.RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setPadding(4, 0, 4, 0);
		setVisibility(GONE);
	}

	public void setBadgePosition(int position) {
		gravity = position == POSITION_BOTTOM_RIGHT ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.TOP | Gravity.RIGHT;
	}

	public void show() {
		if (getParent() == null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			parent.addView(frame, index, params);
			frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		}
		setVisibility(VISIBLE);
	}
}
