package cn.mirarel.app.plugin.photo.polites;

/*
 * GestureImageView listener interface.  Implement this if you want callbacks for
 * important events in the GestureImageView life cycle.
 */
public interface GestureImageViewListener {
	void onPosition(float factorX, float factorY);
	void onScale(float scale);
	void onTouch(float x, float y);
}
