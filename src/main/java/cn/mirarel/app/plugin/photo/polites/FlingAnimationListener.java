/*
 * Receives per-frame offsets from FlingAnimation, then one call when it stops.
 */
package cn.mirarel.app.plugin.photo.polites;

public interface FlingAnimationListener {
	void onMove(float translateX, float translateY);
	void onComplete();
}
