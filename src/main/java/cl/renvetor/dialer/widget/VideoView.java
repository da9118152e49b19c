/*
 * Draws incoming RGB video frames from PJSIPVideo onto a SurfaceView: centred, rotated to follow
 * the device and scaled to fit inside the surface. Surface callbacks drive the lifecycle. Creation
 * clears the surface to black and registers the frame listener through initRenderer, a size change
 * updates dimensions and scale, and destruction calls stop. An OrientationEventListener snaps
 * sensor angles to 0, 90 or 270 and passes them to setRotation, which combines them with the
 * screen's default rotation into mRot. calculateScale then derives scale from mRot, the surface
 * size and the last frame size. start() arms the first-frame check, and the listener hears when
 * video arrives and when frames stop for over five seconds.
 */
package cl.renvetor.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import cl.renvetor.util.camera.CameraUtils;

import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.util.Log;

public class VideoView extends SurfaceView implements Callback {

	/**
	 * Gap in milliseconds between consecutive frames beyond which renderVideoFrame reports the
	 * video as interrupted.
	 */
	private static final long VIDEO_INTERRUPTED_TIME_TRIGGER = 5000;
	
	/**
	 * Pairs a frame's pixel array with its size; renderVideoFrame draws the array with a row
	 * stride equal to mWidth, so each row must hold exactly mWidth pixels.
	 */
	private class RGBVideoFrame {
		
		int[] mRGB;
		int mWidth;
		int mHeight;
		
		public RGBVideoFrame(int[] rgb, int width, int height) {
			mRGB = rgb;
			mWidth = width;
			mHeight = height;
		}
		
	}
	
	/**
	 * False until calculateScale runs for the current frame size; initRenderer and a change of
	 * frame width reset it so the next frame recomputes scale.
	 */
	private boolean hasScale;
	
	private int[] mBitmap;
	private int mBitmapH;
	private int mBitmapW;
	private Rect mFrameRect;
	private SurfaceHolder mSurfaceHolder;
	private boolean mStopped;
	private int mWidth;
	private int mHeight;
	private float scale = 1.0f;
	private Paint mPaint;
	/**
	 * Screen rotation in degrees, read in each initRenderer; setRotation subtracts it so the
	 * picture compensates for the display's own rotation.
	 */
	private int mDefaultRot;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Last snapped device angle, 0, 90 or 270; new readings are compared with it so setRotation
	 * runs only on a real change.
	 */
	private int mOrientation = 0;
	private int mRot;
	private boolean isFirstRun = false;
	private long mLastFrameTime = 0;
	private IVideoViewListener mListener;
	private final Object mMonitor = new Object();

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(!isInEditMode()){
			init();
		}
	}


	private void init() {
		getHolder().addCallback(this);
		
		mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				int mNewOrientation = mOrientation;
				
				// Negative readings (unknown orientation) are ignored. Each target angle has a
				// 30-degree window, and readings between windows keep the current value, so 50
				// leaves the angle unchanged while 80 becomes 90; no window maps to 180.
				if (orientation >= 0) {
					if (orientation > 345 || orientation < 15) {
						mNewOrientation = 0;
					} else if ((orientation > 75) && (orientation < 105)) {
						mNewOrientation = 90;
					} else if ((orientation > 255) && (orientation < 285)) {
						mNewOrientation = 270;
					}
					
					if (mNewOrientation != mOrientation) {
						mOrientation = mNewOrientation;					
						setRotation(mOrientation);
					}
				}
				
				
			}
		};
		
		if(mOrientationEventListener.canDetectOrientation()){
			mOrientationEventListener.enable();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder must be stored before drawBackground, which draws only when mSurfaceHolder is
		// set.
		mSurfaceHolder = holder;
		drawBackground();
		initRenderer();
	}


	private void drawBackground() {
		SurfaceHolder surface = mSurfaceHolder;
		
		if (surface != null) {
			Canvas c = mSurfaceHolder.lockCanvas(null);
			if (c != null) {
				c.drawRGB(0, 0, 0);
				c.save();

				surface.unlockCanvasAndPost(c);
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Scale depends on the surface size, so it is recomputed before the surface is cleared to
		// black.
		setDimentions(width, height);
		drawBackground();
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	public void stop(){
		synchronized(mMonitor){
			mStopped = true;
			release();	
		}
	}
	
	/**
	 * Drops the frame buffer and holder, stops orientation updates and unregisters the frame
	 * listener from PJSIPVideo; initRenderer re-enables the last two.
	 */
	private void release() {
		mBitmapW = 0;
		mBitmapH = 0;
		mBitmap = null;
		mFrameRect = null;
		mSurfaceHolder = null;
		mPaint = null;
		
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		
		PJSIPVideo.setVideoRenderListener(null);
	}

	public void initRenderer() {
		
		// The default rotation must be known before setRotation(0), so mRot starts as the screen
		// compensation alone; for example, a screen at 90 gives mRot = -90.
		detectDefaultRotation();
		
		setRotation(0);
		
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		
		mStopped = false;
		if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
		// Forces the first frame after a restart to compute scale against its own size.
		hasScale = false;		
		
		PJSIPVideo.setVideoRenderListener(new PJSIPVideo.IncomingVideoFrameListener() {
			@Override
			public void renderFrame(int[] frame, int width, int height) {
				renderVideoFrame(new RGBVideoFrame(frame,width,height));
			}
		});
		
		
	}

	public void setDimentions(int width, int height) {
		synchronized (mMonitor) {
			mWidth = width;
			mHeight = height;
			
			calculateScale();			
		}				
	}
	
	public void setRotation(int rot){
		synchronized (mMonitor) {
			// Java's % keeps the sign, so mRot lies in -359..0: rot 90 with default 0 gives -90,
			// and rot 270 with default 90 gives -360 % 360 = 0.
			mRot = (-rot - mDefaultRot)%360;		
			
			Log.d("VideoView: new rotation: "+rot+" calculated rotation: "+mRot);
			
			calculateScale();
		}
	}

	private void calculateScale() {
		// A multiple of 180 (including -180) keeps the frame's axes; any other angle swaps surface
		// width and height before fitting.
		boolean portrait = mRot%180 == 0;
		
		final int width = portrait ? mWidth : mHeight;
		final int height = portrait ? mHeight : mWidth;
		
		// Fits the frame inside the surface by matching widths first and falling back to heights
		// if the result is too tall. A 640x480 frame in 1080x1920 gives 1080/640 = 1.6875, and its
		// height of 810 fits. In 1920x1080 it gives 3.0, the height of 1440 overflows, and scale
		// becomes 1080/480 = 2.25.
		scale = (width*1.0f)/mBitmapW;
		
		int scaledH = (int) (mBitmapH*scale);
		
		if(height-scaledH < 0){
			scale = (1.0f*height)/mBitmapH;
		}
		
		hasScale = true;
	}
	
	private void detectDefaultRotation(){
		// getContext() must be an Activity, otherwise the cast throws ClassCastException.
		int screenRotation = CameraUtils.createInstance().getScreenRotation((Activity) getContext());
		
		switch (screenRotation) {
			case Surface.ROTATION_0:
				mDefaultRot = 0;
				break;
			case Surface.ROTATION_180:
				mDefaultRot = 180;
				break;
			case Surface.ROTATION_270:
				mDefaultRot = 270;
				break;
			case Surface.ROTATION_90:
				mDefaultRot = 90;
				break;
			default:
				mDefaultRot = 0;
				break;
		}
		
		Log.d("VideoView: default rotation: "+mDefaultRot);
	}
	
	public void renderVideoFrame(RGBVideoFrame frame){
		if (!mStopped) {
			if(isFirstRun){
				isFirstRun = false;
				mLastFrameTime = System.currentTimeMillis();
				if(mListener!=null){
					mListener.onIncomingVideoReceived();
				}
			}
			long currTime = System.currentTimeMillis();
			// The first frame sets mLastFrameTime, so only a later frame after a gap reports an
			// interruption. The frame after that one then reports received.
			if(currTime - mLastFrameTime > VIDEO_INTERRUPTED_TIME_TRIGGER){
				if(mListener != null){
					mListener.onIncomingVideoInterrupted();
				}
				isFirstRun = true;
				mLastFrameTime = currTime;
			} else {
				mLastFrameTime = currTime;
			}
			
			Canvas c = null;
			SurfaceHolder holder = null;
			
			try {
				// Only the width is compared; a new width also takes the new height and forces a
				// scale recompute.
				if (mBitmapW != frame.mWidth) {
					mBitmapW = frame.mWidth;
					mBitmapH = frame.mHeight;
					
					hasScale = false;
				}
				
				if(!hasScale){
					calculateScale();
				}
				
				
				//draw rgb directly on canvas
				mBitmap = frame.mRGB;
				
				
				holder = mSurfaceHolder;
				c = holder.lockCanvas(null);
				// A null canvas means the surface cannot be drawn now; the frame is dropped and
				// finally has nothing to post.
				if (c == null) {
					return;
				}
				synchronized (mMonitor) {

					c.drawRGB(0, 0, 0);
					c.save();
					
					// Moves the origin to the surface centre so rotate and scale pivot there, and
					// drawing the frame at minus half its size centres it.
					c.translate(mWidth/2, mHeight/2);
					
					if (mRot != 0) {
						c.rotate(mRot, 0.0f, 0.0f);
					}
					c.scale(scale, scale);
					
					
					// The stride equals the frame width, and hasAlpha false draws the pixels
					// opaque.
					c.drawBitmap(mBitmap, 0, mBitmapW, -mBitmapW / 2, -mBitmapH / 2, mBitmapW, mBitmapH, false, null);
					
					c.restore();
					
					if (mFrameRect != null) {
						c.drawRect(mFrameRect, mPaint);
					}
				}
				mBitmap = null;
			} catch (Exception e) {
				Log.e(e);
			} finally {

				// Posts only if a canvas was locked, on the holder it was locked from; stop() may
				// have cleared mSurfaceHolder in the meantime.
				if ((holder != null) && (c != null)) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Removes the surface callbacks and drops the orientation listener and IVideoViewListener;
		// initRenderer's null check then skips re-enabling orientation.
		getHolder().removeCallback(this);
		
		if(mOrientationEventListener != null){
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
		
		mListener = null;
	}

	public void start() {
		// Arms the first-frame check, so the next rendered frame reports onIncomingVideoReceived.
		isFirstRun = true;
	}
	
	public void setListener(IVideoViewListener listener){
		mListener = listener;
	}

	/**
	 * Both callbacks are invoked from renderVideoFrame, on the thread that delivers frames.
	 */
	public static interface IVideoViewListener {
		
		public void onIncomingVideoReceived();
		
		public void onIncomingVideoInterrupted();
		
	}
	
}
