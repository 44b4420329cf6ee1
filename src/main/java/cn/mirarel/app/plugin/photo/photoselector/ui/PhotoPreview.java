/*
 * Image view that fits its picture centred and loads it from a URL through the shared ImageLoader.
 */
package cn.mirarel.app.plugin.photo.photoselector.ui;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 预览一张图片，点击交给点击监听
 */
public class PhotoPreview extends ImageView {

	public PhotoPreview(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void loadImage(String url) {
		ImageLoader.getInstance().displayImage(url, this);
	}
}
