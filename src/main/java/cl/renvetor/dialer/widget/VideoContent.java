/*
 * Provides the calling content for a video call on top of CallingContent, which receives the
 * empty_view layout as its content. Incoming-video callbacks from the video view become Handler
 * messages. Each message then hides or shows a waiting-for-video spinner and label. Camera
 * switching and its availability check are handed to a CameraManager. When the view is detached,
 * its call reference is dropped.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cl.renvetor.R;
import cl.renvetor.util.camera.CameraManager;

import com.jalvatra.sip.ISipCall;

public class VideoContent extends CallingContent {

    private VideoView mVideoView;
    private CameraPreview mCameraView;
    private LinearLayout mTouchInterceptor;
    //the rectangle, where camera preview currently is
    private Rect mPreviewRect = new Rect();
    private CameraManager mCameraManager;
    private CameraPreviewListenerImpl mCameraPreviewListener = new CameraPreviewListenerImpl();
    private VideoViewListener mVideoViewListener = new VideoViewListener();
    private ISipCall mCall;
    private TextView mWaitingForVideoTextView;
    private ProgressBar mWaitingForVideoSpinner;

    /**
     * Message codes: received hides the waiting indicator, and interrupted shows it again.
     */
    private static final int MSG_VIDEO_RECEIVED = 0;
    private static final int MSG_VIDEO_INTERRUPTED = 1;

    /**
     * This Handler, built with no arguments, is bound to the looper of the thread that creates the
     * view. Video callbacks post messages to it instead of touching views themselves.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_RECEIVED: {
                    // Before the spinner changes, each case also goes through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitingForVideoSpinner();
                        }
                    });
                    break;
                }
                case MSG_VIDEO_INTERRUPTED: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWaitingForVideoSpinner();
                        }
                    });
                    break;
                }
            }
            // Hands the message to the base Handler after the cases above.
            super.handleMessage(msg);
        }
    };

    public VideoContent(final Context context) {
        super(context);
    }

    public VideoContent(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoContent(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {

        }
    }

    public void setListener(OnClickListener listener) {
        // When there is no touch interceptor the listener is silently dropped.
        if (mTouchInterceptor != null) {
            mTouchInterceptor.setOnClickListener(listener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected int getContentLayout() {

        // The layout resource passed to the base class as this content's body.
        return R.layout.empty_view;
    }

    @Override
    public void setCall(ISipCall call) {

    }

    private void updateViews(boolean redraw) {


    }

    /**
     * The spinner and the label always change together. They are shown while no incoming video is
     * arriving.
     */
    void showWaitingForVideoSpinner() {
        mWaitingForVideoSpinner.setVisibility(VISIBLE);
        mWaitingForVideoTextView.setVisibility(VISIBLE);
    }

    void hideWaitingForVideoSpinner() {
        mWaitingForVideoSpinner.setVisibility(GONE);
        mWaitingForVideoTextView.setVisibility(GONE);
    }

    @Override
    public void update() {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the call reference when the view leaves the window, after the base class has
        // detached.
        mCall = null;
    }

    private class CameraPreviewListenerImpl implements CameraManager.CameraPreviewListener {

        @Override
        public void onCameraSelected() {
            // When a camera is selected, this view's layout runs again with its current bounds and
            // changed set to false.
            VideoContent.this.onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    /**
     * Turns incoming-video events into handler messages, so the view changes are queued instead of
     * made inside the callback.
     */
    private class VideoViewListener implements VideoView.IVideoViewListener {

        @Override
        public void onIncomingVideoReceived() {
            mHandler.sendEmptyMessage(MSG_VIDEO_RECEIVED);
        }

        @Override
        public void onIncomingVideoInterrupted() {
            mHandler.sendEmptyMessage(MSG_VIDEO_INTERRUPTED);
        }
    }

    public void switchCamera() {
        // Hands off to the camera manager, which must already be set.
        mCameraManager.switchCamera();
    }

    public boolean isCameraSwitchAvailable() {
        return mCameraManager.isCameraSwitchAvailable();
    }
}
