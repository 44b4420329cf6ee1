/*
 * Full-screen pager for browsing a list of network images, with a top bar showing "current/total".
 * The image paths and the start index come from the intent extras, and each page loads the host
 * string plus "/" plus its path. Tapping an image slides the top bar up or back down. Page changes
 * keep position and the counter in step.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mirarel.app.plugin.photo.photoselector.ui.PhotoPreview;
import cn.mirarel.app.plugin.photo.photoselector.util.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

/**
* 描述:分页浏览网络图片
*/
public class PagerImageActivity extends Activity implements OnPageChangeListener, OnClickListener {
    /**
     * Zero-based index of the page on screen. It is set from the extras, then from onPageSelected,
     * and the counter shows it plus one.
     */
    protected int position = 0;
    /**
     * True while the top bar is slid up. Each image tap flips it.
     */
    protected boolean isUp;
    private ViewPager mViewPager;
    private RelativeLayout layoutTop;
    private ImageButton btnBack;
    private TextView tvPercent;
    private Button galleryDel;
    /**
     * Replaced in setUrls by the "imageUrls" extra. The adapter reads this field on every call, so
     * the new list takes effect once bindData sets the adapter.
     */
    private List<String> urls = new ArrayList<String>();
    private String HOST = null;
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return urls.size();
        }
        
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoPreview photoPreview = new PhotoPreview(getApplicationContext());
            container.addView(photoPreview);
            photoPreview.loadImage(HOST+"/"+urls.get(position));
            photoPreview.setOnClickListener(photoItemClickListener);
            return photoPreview;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plugin_image_activity_photopreview);
        layoutTop = (RelativeLayout)findViewById(R.id.layout_top_app);
        btnBack = (ImageButton)findViewById(R.id.btn_back_app);
        tvPercent = (TextView)findViewById(R.id.tv_percent_app);
        mViewPager = (ViewPager)findViewById(R.id.vp_base_app);
        galleryDel = (Button)findViewById(R.id.gallery_del);
        galleryDel.setVisibility(View.GONE);
        btnBack.setOnClickListener(this);
        mViewPager.setOnPageChangeListener(this);
        // Plays the fade-in entry animation. The 0 means no exit animation for the screen
        // underneath.
        overridePendingTransition(R.anim.plugin_image_activity_alpha_action_in, 0);
        setUrls();
        bindData();
    }
    
    private void setUrls() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The start position defaults to 0 when the extras do not include one.
            urls = bundle.getStringArrayList("imageUrls");
            position = bundle.getInt("position", 0);
        }
        // Base host that is put in front of every relative image path.
        HOST = getString(R.string.fsb_app_host);
    }

    
    protected void bindData() {
        mViewPager.setAdapter(mPagerAdapter);
        // The counter is set directly because it is built from position. With position 2 and five
        // URLs it reads "3/5".
        mViewPager.setCurrentItem(position);
        tvPercent.setText((position + 1) + "/" +  urls.size());
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back_app) {
        	finish();
        }
        if(v.getId() == R.id.gallery_del) {
            bindData();
        }
    }
    
    private OnClickListener photoItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // setFillAfter keeps the bar where the animation ends, so the next tap has to play the
            // opposite animation. isUp records which one comes next.
            if (isUp == false) {
                new AnimationUtil(getApplicationContext(), R.anim.plugin_image_translate_up).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(layoutTop);
                isUp = true;
            } else {
                new AnimationUtil(getApplicationContext(), R.anim.plugin_image_translate_down_current).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(layoutTop);
                isUp = false;
            }
        }
    };
    
    @Override
    public void onPageScrollStateChanged(int state) {}
    
    @Override
    public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {}
    
    @Override
    public void onPageSelected(int page) {
        // Keeps position in step with swipes so that the counter stays correct.
        position = page;
        updatePercent();
    }
    
    protected void updatePercent() {
        tvPercent.setText((position + 1) + "/" +  urls.size());
    }
}
