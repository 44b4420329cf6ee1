package cn.mirarel.app.plugin.photo.polites;

/**
 * One frame step of an animation on a GestureImageView.
 */
public interface Animation {

  // Returns true if animation is active
	// time -- time in ms since last frame rendered.
	boolean update(GestureImageView view, long time);
}
