/*
 * Builds a title-less, non-cancelable dialog that shows a given image resource and text; only code
 * holding the dialog can dismiss it.
 */
package cn.mirarel.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

// 加载中对话框
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String text, int drawable) {
		super(context);
		// This must run before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);
		setCancelable(false);
		((ImageView) findViewById(R.id.loadingIv)).setImageResource(drawable);
		((TextView) findViewById(R.id.loadingTv)).setText(text);
	}
}
