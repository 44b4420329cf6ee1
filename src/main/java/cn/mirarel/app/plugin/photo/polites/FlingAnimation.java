/*
 * Decelerates a fling. Each frame moves by velocity times elapsed seconds, reports that offset to
 * the listener, then shrinks both velocities by a fixed factor.
 */
package cn.mirarel.app.plugin.photo.polites;

public class FlingAnimation implements Animation {

	private float factor;
	private float threshold;
	private float velocityX;
	private float velocityY;
	
	private FlingAnimationListener listener;

	public FlingAnimation() {
		this.factor = 0.95f;
		this.threshold = 10f;
	}

	@Override
	public boolean update(GestureImageView view, long time) {
		float secondsElapsed = ((float) time) / 1000f;
		float translateX = velocityX * secondsElapsed;
		float translateY = velocityY * secondsElapsed;
		
		// Decay is per call, not per second: at 1000/s and a 16 ms frame, the move is 16 and the
		// next velocity is 950 with the default 0.95.
		velocityX *= factor;
		velocityY *= factor;

		// The fling goes on while either axis stays above threshold.
		boolean active = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;
		
		if (listener != null) {
			listener.onMove(translateX, translateY);
			
			// Tell the listener if the animation is complete.
			if (!active) {
				// onComplete arrives on the same frame as the last onMove.
				listener.onComplete();
			}
		}
		
		return active;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}
	
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
