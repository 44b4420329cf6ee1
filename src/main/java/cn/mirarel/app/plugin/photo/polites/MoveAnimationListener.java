/*
 * Callback for a translation by the given X and Y offsets.
 */
package cn.mirarel.app.plugin.photo.polites;

public interface MoveAnimationListener {
	void onMove(float translateX, float translateY);
}
