/*
 * Adds nothing to RoundImageView; both constructors pass straight through, so it draws the same
 * circular clip.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形图片
 */
public class XCRoundImageView extends RoundImageView {

	public XCRoundImageView(Context context) {
		super(context);
	}

	public XCRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
