/*
 * Callback for each zoom step's X, Y and scale values, and for completion.
 */
package cn.mirarel.app.plugin.photo.polites;

public interface ZoomAnimationListener {
	void onZoom(float zoomX, float zoomY, float zoomScale);
	void onComplete();
}
