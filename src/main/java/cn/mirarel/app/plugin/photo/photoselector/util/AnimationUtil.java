/*
 * Wraps one Animation loaded from a resource, with chainable setters for its interpolator and
 * fill-after flag, and starts it on a given view.
 */
package cn.mirarel.app.plugin.photo.photoselector.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class AnimationUtil {

	private final Animation animation;

	public AnimationUtil(Context context, int anim) {
		animation = AnimationUtils.loadAnimation(context, anim);
	}

	public AnimationUtil setInterpolator(Interpolator interpolator) {
		animation.setInterpolator(interpolator);
		return this;
	}

	public AnimationUtil setFillAfter(boolean fillAfter) {
		animation.setFillAfter(fillAfter);
		return this;
	}

	/**
	 * Every call starts the same Animation instance.
	 */
	public void startAnimation(View view) {
		view.startAnimation(animation);
	}
}
