/*
 * Holds the render listener in one volatile static field, so a listener set on one thread is seen
 * by readers on other threads.
 */
package com.jalvatra.pjsipwrapper;

/**
 * Stand-in for the video part of the native PJSIP library, which exists only as a device
 * library. It keeps the render listener; the native side would call it with each remote frame.
 */
public class PJSIPVideo {

	/**
	 * Receives the remote video frames.
	 */
	public interface IncomingVideoFrameListener {
		public void renderFrame(int[] argb, int width, int height);
	}

	private static volatile IncomingVideoFrameListener sListener;

	/**
	 * @param listener the listener, or null to stop rendering
	 */
	public static void setVideoRenderListener(IncomingVideoFrameListener listener) {
		sListener = listener;
	}
}
