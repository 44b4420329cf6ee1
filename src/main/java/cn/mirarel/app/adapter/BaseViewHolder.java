/*
 * Keeps the row view for subclasses; initConverView is an empty hook for them to override.
 */
package cn.mirarel.app.adapter;

import android.view.View;

/**
 * 视图Holder 的基类
 */
public class BaseViewHolder {
	
	protected View convertView = null;
	
	public BaseViewHolder(View convertView) {
		this.convertView = convertView;
	}
	
	public void initConverView(){
	}
	
}
