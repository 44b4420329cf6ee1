/*
 * Binds topic records from JSON to row views in a scrolling list built on HttpScrollViewTemplate.
 * setSectionView fills the author fields on every call, then runs initView for a new row (id,
 * type, title, image grid, best reply, time, and a click handler) or updateView for a reused row
 * (only best reply and time). Images are requested by passing an ImageView and a URL on the
 * configured host to putImagePendding. onUpdateImage checks imagesTotal, a map keyed by image tag,
 * before handing off to the base class. Any exception while binding is logged and the row stays
 * partly filled.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.util.AppUtil;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicScrollView2 extends HttpScrollViewTemplate {

	/**
	 * Keyed by ImageView tag; onUpdateImage removes each entry it finds, so a badge is added at
	 * most once per entry.
	 */
	private HashMap imagesTotal = new HashMap();
	
	public TopicScrollView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TopicScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopicScrollView2(Context context) {
		super(context);
	}
	
	/**
	 * Reads the topic id that initView wrote into R.id.topic_id, so this only works on rows that
	 * went through initView; the click listener is only attached in that path.
	 */
	private void viewTopic(View view) {
		TextView tv = (TextView)view.findViewById(R.id.topic_id);
		String topicid = tv.getText().toString();
		Activity activity = this.getActivity();
		Intent intent = new Intent(activity, TopicViewActivity.class);
		intent.putExtra("topicid", topicid);
		activity.startActivity(intent);
	}

	@Override
	public void setSectionView(final View view, boolean isnew, JSONObject json) {
		MyApp application=(MyApp)getActivity().getApplication();
        try {
			application.setLogin(true);
			
			// Base URL that every relative image path below is joined to with "/".
			String host = this.getScrollViewContext().getString(R.string.fsb_app_host);
			
			((TextView)view.findViewById(R.id.topic_username)).setText(json.getString("username"));
			// An empty signature hides the field instead of showing a blank line.
			if(json.getString("usersign").length() > 0) {
				((TextView)view.findViewById(R.id.topic_usersign)).setText(json.getString("usersign"));
			} else {
				((TextView)view.findViewById(R.id.topic_usersign)).setVisibility(View.GONE);
			}
			TextView txt = ((TextView)view.findViewById(R.id.topic_userlevel));
			txt.setText(json.getString("userlevel"));
			// The colour arrives without a leading '#'. A value Color.parseColor cannot read
			// throws, and the outer catch then stops binding the rest of the row.
			int clr = Color.parseColor("#"+json.getString("usercolor"));
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			// The same colour is used for a 2px outline and for the text, giving a framed level
			// tag.
			drawable.setStroke(2, clr);
			txt.setBackgroundDrawable(drawable);
			txt.setTextColor(clr);
			
			ImageView image = ((ImageView)view.findViewById(R.id.topic_usersex));
			// A missing usersex counts as 0 and hides the icon; values other than 0, 1 or 2 leave
			// the image unchanged.
			int sex = json.optInt("usersex", 0);
			// 0: hidden, 1: male, 2: female
			if(sex == 0)image.setVisibility(View.GONE);
			if(sex == 1)image.setImageResource(R.drawable.topic_male);
			if(sex == 2)image.setImageResource(R.drawable.topic_female);
			
			image = ((ImageView)view.findViewById(R.id.topic_user_image));
			String userImage = json.getString("userimage");
			// Without an avatar path no load is queued, and the view keeps whatever image it
			// already had.
			if(userImage.length() > 0) {
				userImage = AppUtil.FormatUserImage(userImage);
				putImagePendding(image, host +"/"+ userImage);
			}
				
			// Fields that never change for a topic, and the click handler, are set only when the
			// row is created; reused rows refresh just the volatile fields.
			if(isnew) {
				initView(view, json);
				view.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {
						viewTopic(v);
					}
				});
			} else {
				updateView(view, json);
			}
        }	        
        catch (Exception e) {
        		// Wrapping in a Throwable logs the full stack trace under the "fsbapp" tag.
        		Log.e("fsbapp", Log.getStackTraceString(new Throwable(e)));
        }			
	}
	
	private void initView(View view, JSONObject json) throws Exception {
		Context context = this.getScrollViewContext();
		
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
		// Width divided by height for thumbnails, read from a string resource. Heights below are
		// slot width divided by this ratio.
		double width_vs_height = Double.parseDouble(context.getString(R.string.image_small_width_vs_height));
		String host = context.getString(R.string.fsb_app_host);

		TextView tv;
		((TextView)view.findViewById(R.id.topic_id)).setText(json.getString("data_iid"));
		((TextView)view.findViewById(R.id.topic_type)).setText(AppUtil.getTopicNameById(json.getString("typeid")));
		((TextView)view.findViewById(R.id.topic_title)).setText(json.getString("title"));
		
		// Without an attachs key the whole image area is hidden. An empty array matches none of
		// the branches below, so the image layout stays as inflated.
		if(json.has("attachs")) {
			JSONArray pics = json.getJSONArray("attachs");
			if(pics.length() >= 3) {
				ImageView image = ((ImageView)view.findViewById(R.id.topic_image1));
				ViewGroup.LayoutParams layout_params = image.getLayoutParams();
				// Three equal slots across the screen. With width 1080 and ratio 1.5: 1080/3 =
				// 360, 360/1.5 = 240px high. The width division is on ints before the double
				// division.
				layout_params.height = (int)((outSize.x/3) / width_vs_height);
				image.setLayoutParams(layout_params);
				
				image = ((ImageView)view.findViewById(R.id.topic_image2));
				layout_params = image.getLayoutParams();
				layout_params.height = (int)((outSize.x/3) / width_vs_height);
				image.setLayoutParams(layout_params);
				
				// The third slot sizes its wrapping layout, not the ImageView, because that layout
				// also holds the image count label.
				View image_layout = view.findViewById(R.id.topic_image3_layout);
				layout_params = image_layout.getLayoutParams();
				layout_params.height = (int)((outSize.x/3) / width_vs_height);
				image_layout.setLayoutParams(layout_params);
				
				for(int ii = 0; ii < pics.length() && ii < 3; ii++) {
					//--3张以上显示3张
					if(ii == 0)image = ((ImageView)view.findViewById(R.id.topic_image1));
					if(ii == 1)image = ((ImageView)view.findViewById(R.id.topic_image2));
					if(ii == 2)image = ((ImageView)view.findViewById(R.id.topic_image3));
					
					image.setImageResource(R.drawable.b1_image_loading);
					// Thumbnails are requested by turning ".jpg" into "_small.jpg" with a regex,
					// for example "p/a.jpg" becomes "p/a_small.jpg". replaceAll changes every
					// ".jpg" in the path, not only the ending.
					putImagePendding(image, host +"/"+ pics.getJSONObject(ii).getString("addr").replaceAll("\\.jpg", "_small.jpg"));
				}
				
				// Only the first three images are shown, so a count label appears when there are
				// more. With 5 images it reads 共5张.
				if(pics.length() > 3) {
					tv = (TextView)view.findViewById(R.id.image_count);
					tv.setText("共" + pics.length() +"张");
				} else {
					view.findViewById(R.id.image_count).setVisibility(View.GONE);
				}
			} else if(pics.length() == 2) {
				//--2张
				ImageView image = ((ImageView)view.findViewById(R.id.topic_image1));
				ViewGroup.LayoutParams layout_params = image.getLayoutParams();
				// Two half-width slots. With width 1080 and ratio 1.5: height 540/1.5 = 360, and
				// width 360*1.5 = 540.
				layout_params.height = (int)((outSize.x/2) / width_vs_height);
				layout_params.width = (int)(layout_params.height * width_vs_height);
				image.setLayoutParams(layout_params);

				image = ((ImageView)view.findViewById(R.id.topic_image2));
				layout_params = image.getLayoutParams();
				layout_params.height = (int)((outSize.x/2) / width_vs_height);
				layout_params.width = (int)(layout_params.height * width_vs_height);
				image.setLayoutParams(layout_params);
				
				View image_layout = view.findViewById(R.id.topic_image3_layout);
				image_layout.setVisibility(View.GONE);
				
				for(int ii = 0; ii < pics.length() && ii < 3; ii++) {
					if(ii == 0)image = ((ImageView)view.findViewById(R.id.topic_image1));
					if(ii == 1)image = ((ImageView)view.findViewById(R.id.topic_image2));
					
					image.setImageResource(R.drawable.b1_image_loading);
					putImagePendding(image, host +"/"+ pics.getJSONObject(ii).getString("addr").replaceAll("\\.jpg", "_small.jpg"));
				}
				
				view.findViewById(R.id.image_count).setVisibility(View.GONE);
			} else if(pics.length() == 1) {
				//--1张
				ImageView image = ((ImageView)view.findViewById(R.id.topic_image1));
				ViewGroup.LayoutParams layout_params = image.getLayoutParams();
				layout_params.height = (int)((outSize.x/2) / width_vs_height);
				// A single image spans the full screen width with half-slot height (1080 gives 360
				// at ratio 1.5). It is centre-cropped and loaded at full size, without the _small
				// suffix.
				layout_params.width = outSize.x;
				image.setLayoutParams(layout_params);

				image = ((ImageView)view.findViewById(R.id.topic_image2));
				image.setVisibility(View.GONE);
				
				View image_layout = view.findViewById(R.id.topic_image3_layout);
				image_layout.setVisibility(View.GONE);
				
				for(int ii = 0; ii < pics.length() && ii < 3; ii++) {
					if(ii == 0)image = ((ImageView)view.findViewById(R.id.topic_image1));
					
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setImageResource(R.drawable.b1_image_loading);
					putImagePendding(image, host +"/"+ pics.getJSONObject(ii).getString("addr"));
				}
				
				view.findViewById(R.id.image_count).setVisibility(View.GONE);
			}
		} else {
			View image_layout = view.findViewById(R.id.layout_images);
			image_layout.setVisibility(View.GONE);
		}
		
		String reply_best_id = json.getString("reply_best_id");
		View topic_reply_best = view.findViewById(R.id.topic_reply_best);
		// A best-reply id of "0" means there is no best reply. Otherwise its vote count and text
		// are shown.
		if ("0".equals(reply_best_id)) {
			topic_reply_best.setVisibility(View.GONE);
		} else {
			tv = (TextView) view.findViewById(R.id.topic_reply_yeses);
			String txt = json.getString("reply_yeses");
			// setText is only called when the text differs, which avoids needless relayout.
			if (!tv.getText().equals(txt)) {
				tv.setText(txt);
			}
			tv = (TextView) view.findViewById(R.id.topic_reply);
			txt = json.getString("reply_best_content");
			if (!tv.getText().equals(txt)) {
				tv.setText(txt);
			}
			topic_reply_best.setVisibility(View.VISIBLE);
		}
		
		//---------------------------------------------
		tv = (TextView)view.findViewById(R.id.topic_dt0);
		//--超过一天直接显示日期，否则显示**小时前、**分钟前或刚刚
		int mins = json.getInt("dtmin");
		// dtmin is the topic's age in minutes. Over 1440 shows the first 10 characters of dt0.
		// Otherwise 150 gives 2小时前 (integer division), 5 gives 5分钟前, and 0 or less gives 刚刚.
		if(mins > (60*24)) {
			tv.setText(json.getString("dt0").subSequence(0, 10));
		} else {
			if(mins >= 60) {
				tv.setText(mins / 60 + "小时前");
			} else if(mins >= 1) {
				tv.setText(mins + "分钟前");
			} else {
				tv.setText("刚刚");
			}
		}
	}
	
	/**
	 * Same best-reply and time logic as initView, applied to a reused row whose static fields are
	 * already set.
	 */
	private void updateView(View view, JSONObject json) throws Exception {
		TextView tv;

		//--如果reply_best_id==0则隐藏最佳回复，否则显示
		
		String reply_best_id = json.getString("reply_best_id");
		View topic_reply_best = view.findViewById(R.id.topic_reply_best);
		if ("0".equals(reply_best_id)) {
			topic_reply_best.setVisibility(View.GONE);
		} else {
			tv = (TextView)view.findViewById(R.id.topic_reply_yeses);
			String txt = json.getString("reply_yeses");
			if(!tv.getText().equals(txt)) {
				tv.setText(txt);
			}
			tv = (TextView)view.findViewById(R.id.topic_reply);
			txt = json.getString("reply_best_content");
			if(!tv.getText().equals(txt)) {
				tv.setText(txt);
			}
			topic_reply_best.setVisibility(View.VISIBLE);
		}
		//---------------------------------------------
		tv = (TextView)view.findViewById(R.id.topic_dt0);
		//--超过一天直接显示日期，否则显示**小时前、**分钟前或刚刚
		int mins = json.getInt("dtmin");
		if(mins > (60*24)) {
			tv.setText(json.getString("dt0").subSequence(0, 10));
		} else {
			if(mins >= 60) {
				tv.setText(mins / 60 + "小时前");
			} else if(mins >= 1) {
				tv.setText(mins + "分钟前");
			} else {
				tv.setText("刚刚");
			}
		}		
	}

	@Override
	public void onUpdateImage(ImageView image) {
		// Removing the entry means the badge is attached only on the first load for that tag.
		String total = (String)imagesTotal.remove(image.getTag());
		if(total != null) {
			BadgeView bv = new BadgeView(getScrollViewContext(), image);
			bv.setText("6");
			bv.setTextSize(6);
			bv.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			bv.show();
		}
		// The base class handling always runs, with or without a badge.
		super.onUpdateImage(image);
	}	
}
