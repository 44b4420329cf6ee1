/*
 * Fills one reply row of the reply list from a JSON object. The ids, name and avatar are set only
 * when the row is new, while content and rate are set on every call. A missing field is logged and
 * leaves the rest of the row unset.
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

// 话题的回答列表
public class TopicInfoScrollView extends HttpScrollViewTemplate {

	public TopicInfoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSectionView(View vg, boolean isnew, JSONObject json) {
		try {
			if (isnew) {
				// viewReply 读取回答id和回答人id
				((TextView) vg.findViewById(R.id.topic_reply_id)).setText(json.getString("data_iid"));
				((TextView) vg.findViewById(R.id.userid)).setText(json.getString("userid"));
				((TextView) vg.findViewById(R.id.reply_username)).setText(json.getString("username"));
				ImageView iv = (ImageView) vg.findViewById(R.id.topic_reply_image);
				// The placeholder stays until a pending avatar download, if any, replaces it.
				iv.setImageResource(R.drawable.user_empty);
				String userImage = json.getString("user_image");
				// An empty user_image keeps the placeholder.
				if (userImage.length() > 0) {
					putImagePendding(iv, getScrollViewContext().getString(R.string.fsb_app_host) + "/"
							+ AppUtil.FormatUserImage(userImage));
				}
			}
			// 回答中的图片显示为[图片]
			((TextView) vg.findViewById(R.id.topic_reply)).setText(json.getString("content").replaceAll("`image-[^`]*`", "[图片]"));
			((TextView) vg.findViewById(R.id.reply_rate)).setText(json.getString("reply_rate"));
		} catch (Exception e) {
			Log.e("fsbapp", Log.getStackTraceString(new Throwable(e)));
		}
	}
}
