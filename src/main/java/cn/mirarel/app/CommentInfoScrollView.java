/*
 * HttpScrollViewTemplate subclass that fills each comment section from one JSON object. Text and
 * the user icon are written only when the section is new, while the relative-time label is
 * recomputed on every call.
 */
package cn.mirarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.util.AppUtil;

import org.json.JSONObject;

public class CommentInfoScrollView extends HttpScrollViewTemplate{

	public CommentInfoScrollView(Context context) {
		super(context);
	}

	public CommentInfoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentInfoScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSectionView(View vg,boolean isnew,JSONObject json) {
		int i;
		try {
			if(isnew){
				((TextView) vg.findViewById(R.id.comment)).setText(json.getString("content").replaceAll("\n", ""));
				((TextView) vg.findViewById(R.id.username)).setText(json.getString("username"));
				
				// 用户图标
				ImageView iv = ((ImageView) vg.findViewById(R.id.comment_image));
				iv.setImageResource(R.drawable.user_empty);
				String userImage = json.getString("user_image");
				// An empty user_image keeps the placeholder icon. Otherwise the formatted name is
				// appended to the app host and queued for download.
				if(userImage.length() > 0) {
					userImage = AppUtil.FormatUserImage(userImage);
					putImagePendding(iv, this.getScrollViewContext().getString(R.string.fsb_app_host)+"/" + userImage);
				}
			}
			
			// 显示回复时间
			TextView tv = ((TextView) vg.findViewById(R.id.comment_time));
			i = json.getInt("dtmin");
			// dtmin is minutes since posting. Over 1440 shows the raw dt string; 60 to 1440 shows
			// whole hours, so 150 gives 2; 1 to 59 shows minutes; below 1 shows the just-now text.
			if(i > 60*24 ){
				tv.setText(json.getString("dt"));
			}else if(i >= 60){
			  tv.setText(""+(i/60)+"小时前");	
			}else if(i >= 1){
				tv.setText(""+i+"分钟前");
			}else{
				tv.setText("刚刚");
			}
		} catch (Exception e) {
			Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
		}
	}
	
}
