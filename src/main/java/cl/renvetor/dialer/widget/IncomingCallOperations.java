/*
 * Lays out an incoming-call control: a lock icon in the middle of a circle, with call operations
 * around it, found as child views tagged "call_operation". The audio answer sits at the left, the
 * video answer at the top and reject at the right. Touching the lock or an operation runs a Drag
 * helper, and onLayoutParamsChange keeps the dragged view inside the circle. On each touch the
 * view finds which operation the centre of the lock lies over, highlights it, and reports it to
 * the listener on move and on release. Whenever the measured size changes, all draggable views are
 * moved back to their home positions. The answering arrows are started through
 * setAnsweringArrowsVisible and stopped when the view is hidden or detached.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cl.renvetor.R;
import cl.renvetor.widget.AnsweringArrow;
import cl.renvetor.widget.Drag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomingCallOperations extends RelativeLayout  implements View.OnTouchListener, Drag.ILayoutParamsChangeListener  {

	/**
	 * A view is collected only when its tag is a String that equals this value exactly, not one
	 * that merely starts with it.
	 */
	private static final String CALL_OPERATION_TAG_PREFIX = "call_operation";
	
	public static interface ICallOperationSelectListener{
		public void onCallOperationSelectListener(View callOperationView);
	}
	
	protected View mCircleBackground;
	protected ImageView mLock;
	protected View[] mCallOperations;
	protected Drag[] mCallOperationsDrag;
	protected Drag mLockDrag;
	private int mLastMeasuredHeight;
	private int mLastMeasuredWidth;
	protected AnsweringArrow mLeftArrow;
	protected AnsweringArrow mRightArrow;
	protected AnsweringArrow mTopArrow;
	/**
	 * Visibility set per operation id. Ids that are not in the map fall back to the default passed
	 * to isOperationVisible.
	 */
	private final Map<Integer, Boolean> mVisibleOperatations = new HashMap<Integer, Boolean>();
	
	/**
	 * Remembers the highlighted operation so it can be deselected once the lock is no longer over
	 * any operation.
	 */
	private View lastSelectedCallOperation;

	private ICallOperationSelectListener mCallOperationSelectListener;

	public IncomingCallOperations(final Context context) {
		super(context);
		init();
	}

	public IncomingCallOperations(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IncomingCallOperations(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The order matters: inflating adds the tagged children, the search fills mCallOperations, and
	 * the drag setup sizes its array from it. Operations start hidden.
	 */
	private void init(){
		inflateLayout();
		findCallOperations();
		findAnsweringArrows();
		setupCallOperationsDrags();
		setCallOperationsVisible(false);
	}
	
	private void initAnimatedArrows(boolean video){
		initArrowsOrientation();

		// The top arrow is only ever made visible here. When video is false it keeps whatever
		// visibility the layout gave it.
		if(video){
			mTopArrow.setVisibility(View.VISIBLE);
		}
		
		if(mLeftArrow != null){
			mLeftArrow.start();
		}
		
		if(mRightArrow != null){
			mRightArrow.start();
		}
		
		// The top arrow is animated only when visible, so it does not animate in audio-only calls.
		if(mTopArrow != null && mTopArrow.getVisibility() == View.VISIBLE){
			mTopArrow.start();
		}
	}

    /**
     * The left arrow keeps its base orientation. The right arrow is turned 180 degrees and the top
     * arrow 90 degrees, so all three point toward their targets.
     */
    private void initArrowsOrientation() {
        if(mRightArrow != null){
            mRightArrow.setRotation(180);
        }

        if(mTopArrow != null) {
            mTopArrow.setRotation(90);
        }
    }
	
	private void deinitAnimatedArrows(){
		if(mLeftArrow != null){
			mLeftArrow.stop();
		}
		if(mRightArrow != null){
			mRightArrow.stop();
		}
		if(mTopArrow != null){
			mTopArrow.stop();
		}
	}
	
	private void findAnsweringArrows(){
		mLeftArrow = (AnsweringArrow) findViewById(R.id.answer_left_arrow);
		mRightArrow = (AnsweringArrow) findViewById(R.id.answer_right_arrow);
		mTopArrow = (AnsweringArrow) findViewById(R.id.answer_top_arrow);
	}
	
	private void setupCallOperationsDrags(){
		// This array runs parallel to mCallOperations: index i holds the Drag for operation i, and
		// a null operation leaves a null slot.
		mCallOperationsDrag = new Drag[mCallOperations.length];
		
		for(int i = 0; i < mCallOperations.length; i++){
			if(mCallOperations[i] != null){
				mCallOperationsDrag[i] = new Drag(mCallOperations[i]);
				// This layout acts as both the touch listener and the layout-params listener for
				// every operation, so onTouch and onLayoutParamsChange handle all draggables.
				mCallOperationsDrag[i].setLayoutParamsChangeListener(this);
				mCallOperations[i].setOnTouchListener(this);
			}
		}
	}
	
	private void updateCallOperationsDrags(View v, MotionEvent event){
		int id = v.getId();
		
		// The lock is checked first. Otherwise the event goes to every operation whose id matches
		// the touched view.
		if(id == mLock.getId()){
			mLockDrag.update(event);
		}else{
			for(int i = 0; i < mCallOperationsDrag.length; i++){
				if(mCallOperationsDrag[i] != null && mCallOperations[i].getId() == id){
					mCallOperationsDrag[i].update(event);
				}
			}
		}
	}
	
	/**
	 * Search call operation views
	 */
	private void findCallOperations(){
		List<View> list = new ArrayList<View>();
		findCallOperationsRecusively(IncomingCallOperations.this, list);
		mCallOperations = new View[list.size()];
		list.toArray(mCallOperations);
	}
	
	/**
	 * Depth-first search in child order. A tagged ViewGroup is still searched, so tagged views
	 * nested inside it are collected too. Collection order sets priority in
	 * getSelectedCallOperation.
	 */
	private void findCallOperationsRecusively(ViewGroup group, List<View> list){
		int childCount = group.getChildCount();
		
		for(int i = 0; i < childCount; i++){
			View v = group.getChildAt(i);
			
			if(v.getTag() instanceof String){
				String tag = (String) v.getTag();
				if(CALL_OPERATION_TAG_PREFIX.equals(tag)){
					list.add(v);
				}
			}
			
			if(v instanceof ViewGroup){
				findCallOperationsRecusively((ViewGroup) v, list);
			}
		}
	}

	public void setOperationVisible(int id, boolean visibility) {
		// Only records the choice. It takes effect the next time operations are shown.
		mVisibleOperatations.put(id, visibility);
	}
	public boolean isOperationVisible(int id, boolean defaultValue) {
		final Boolean visibility = mVisibleOperatations.get(id);
		if (visibility != null) {
			return visibility;
		}
		return defaultValue;
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		centerLockIfMeasuredSizeChanged();
	}

	private void centerLockIfMeasuredSizeChanged() {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		// setLayoutParams requests a new layout, so moving the views on every measure pass would
		// keep requesting layouts. Moving them only when the size changes stops that loop.
		if ((mLastMeasuredWidth != w) || (mLastMeasuredHeight != h)) {
			mLastMeasuredWidth = w;
			mLastMeasuredHeight = h;
			deployDragableViews();
		}
	}

	private void deployDragableViews() {
		centerLock();
		alignAudioLeft();
		alignVideoTop();
		alignRejectRight();
	}

	private void centerLock() {
		final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) mLock.getLayoutParams();
		// Example: a 300x300 container with a 100x100 lock gives top and left margins of 100,
		// which centres the lock.
		lp.topMargin = (getMeasuredHeight() - mLock.getMeasuredHeight()) / 2;
		lp.leftMargin = (getMeasuredWidth() - mLock.getMeasuredWidth()) / 2;
		mLock.setLayoutParams(lp);
	}

	private void alignRejectRight() {
		final View reject = findViewById(R.id.call_operation_reject);
		final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) reject.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - reject.getMeasuredHeight()) / 2;
		// Puts the right edge of the reject view against the right edge of this layout, centred
		// vertically.
		lp.leftMargin = getMeasuredWidth() - reject.getMeasuredWidth();
		reject.setLayoutParams(lp);
	}

	private void alignAudioLeft() {
		final View audio = findViewById(R.id.call_operation_answer_audio);
		final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) audio.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - audio.getMeasuredHeight()) / 2;
		lp.leftMargin = 0;
		audio.setLayoutParams(lp);
	}

	private void alignVideoTop() {
		final View video = findViewById(R.id.call_operation_answer_video);
		// The video operation may be absent from the layout, in which case it is left unplaced.
		if (video == null) {
			return;
		}
		final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) video.getLayoutParams();
		lp.topMargin = 0;
		lp.leftMargin = (getMeasuredWidth() - video.getMeasuredWidth()) / 2;
		video.setLayoutParams(lp);
	}

	private void inflateLayout(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.incoming_call_operations, this);
		
		mCircleBackground = findViewById(R.id.circle_background);
		mLock = (ImageView) findViewById(R.id.lock);
		mLock.setOnTouchListener(this);
		// The lock has its own Drag, separate from the operation drags, and shares the same
		// layout-params listener.
		mLockDrag = new Drag(mLock);
		mLockDrag.setLayoutParamsChangeListener(this);
	}
	
	public void setCallOperationsVisible(){
		setCallOperationsVisible(true);
	}
	
	private void setCallOperationsVisible(boolean value){
		int state = value ? VISIBLE : GONE;

		mCircleBackground.setVisibility(state);
		
		for(View operation : mCallOperations){
			// Hiding applies to every operation. Showing skips operations whose recorded
			// visibility is false.
			if (!value || isOperationVisible(operation.getId(), true)) {
				operation.setVisibility(state);
			}
		}
	}

	/**
	 * Inits special layout that animates child elements in a way, that
	 * looks like that rings are "spreading" from the center of phone icon
	 */
	private void initAnimatedRings(){
		final ViewGroup rings = (ViewGroup) findViewById(R.id.rings);
		if (rings == null) {
			return;
		}

		final int childCount = rings.getChildCount();
		if (childCount <= 0) {
			return;
		}

		final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.incoming_call_operations_ring_anim);
		final float delay = 1 / 2f / childCount;
		final LayoutAnimationController controller = new LayoutAnimationController(anim, delay);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		rings.setLayoutAnimation(controller);
		rings.setLayoutAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(controller.isDone()){
					rings.setLayoutAnimation(controller);
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The drag is updated before the action is handled, so the touched view follows the finger
		// on every event.
		updateCallOperationsDrags(v, event);
		
		View selectedOperation;
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Showing the operations on the first touch reveals the targets the lock can be
			// dragged onto.
			setCallOperationsVisible(true);
			break;
		case MotionEvent.ACTION_MOVE:
			selectedOperation = getSelectedCallOperation();
			// While the lock stays over the same operation, the listener is called again on every
			// move event.
			notifyCallOperationSelected(selectedOperation);
			break;
		case MotionEvent.ACTION_UP:
			setCallOperationsVisible(true);
			// Views are put back at their home positions before the selection is read and
			// reported.
			deployDragableViews();
			selectedOperation = getSelectedCallOperation();
			notifyCallOperationSelected(selectedOperation);
			break;
		default:
			break;
		}

		handleHighlight();
		
		// Consuming every event keeps the move and up events of the gesture coming to this
		// listener.
		return true;
	}

	/**
	 * Highlight view when it is selected
	 */
	private void handleHighlight() {
		View callOperationView = getSelectedCallOperation(); 
		
		// An operation under the lock is marked selected. The previous one is cleared only when
		// the lock is over no operation.
		if(callOperationView != null){
			if(!callOperationView.isSelected()){
				callOperationView.setSelected(true);
			}
			
			lastSelectedCallOperation = callOperationView;
		}else{
			if(lastSelectedCallOperation != null){
				lastSelectedCallOperation.setSelected(false);
				lastSelectedCallOperation = null;
			}
		}
	}

	private void notifyCallOperationSelected(View selectedOperation){
		// Nothing is reported when the lock is over no operation.
		if(selectedOperation != null){
			if(mCallOperationSelectListener != null){
				mCallOperationSelectListener.onCallOperationSelectListener(selectedOperation);
			}
		}
	}
	
	@Override
	public void onLayoutParamsChange(Drag drag, MarginLayoutParams lp, int start_x, int start_y) {
		Rect rRect = new Rect();
		getGlobalVisibleRect(rRect);
		
		// The centre of this layout in screen coordinates serves as the origin of the circle.
		int mStartX = rRect.centerX();
		int mStartY = rRect.centerY();
		
		// dx and dy give the offset of the drag start point from the centre, so start_x + dx and
		// start_y + dy place the view relative to the centre.
		int dx = drag.getStartX() - mStartX;
		int dy = drag.getStartY() - mStartY;
		
		// Keep view in circle
		double maxRadius = (getMeasuredWidth() - drag.getView().getMeasuredWidth())/2;
		double current_r = Math.sqrt(Math.pow(start_x + dx, 2) + Math.pow(start_y + dy, 2));
		
		// Example: maxRadius 100 and offset (120, 160) give r 200 and mult 0.5, so the offset is
		// scaled to (60, 80) on the rim. Margins are rebuilt from the drag's initial margins.
		// Inside the circle, lp is left as the drag computed it.
		if(current_r > maxRadius){
			double mult = maxRadius/current_r;
			int newStartX = (int) ((start_x + dx) * mult);
			int newStartY = (int) ((start_y + dy) * mult);
			
			lp.leftMargin = drag.getInitialLeftMargin() + newStartX - dx;
			lp.topMargin = drag.getInitialTopMargin() + newStartY - dy;
		}
	}
	
	private boolean areViewsIntersect(View view1, View view2){
		Rect rect1 = new Rect();
		view1.getGlobalVisibleRect(rect1);
		
		// Shrinks the first view's rect by a third of its smaller side on every edge. Example: a
		// 90x90 rect with d 30 leaves the middle 30x30 square.
		int d = Math.min(rect1.width(), rect1.height());
		d = d / 3;
		
		rect1.left = rect1.left + d;
		rect1.top = rect1.top + d;
		rect1.right = rect1.right - d;
		rect1.bottom = rect1.bottom - d;
		
		Rect rect2 = new Rect();
		view2.getGlobalVisibleRect(rect2);
		
		// True only when the second view's rect fully contains that inner square, meaning the
		// centre area of the lock lies over the operation.
		return rect2.contains(rect1);
	}
	
	private boolean isLockAboveView(View view){
		return areViewsIntersect(mLock, view);
	}
	
	/**
	 * Return lock selected view
	 * @return view or null
	 */
	private View getSelectedCallOperation(){
		// Returns the first operation in collection order that the lock covers.
		for(View v : mCallOperations){
			boolean isSelected = isLockAboveView(v); 
			if(isSelected){
				return v;
			}
		}
		
		return null;
	}
	
	public void setCallOperationSelectListener(ICallOperationSelectListener lst){
		mCallOperationSelectListener = lst;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the arrow animations before the base class tears down the view.
		deinitAnimatedArrows();
		super.onDetachedFromWindow();
	}
	
	public void setAnsweringArrowsVisible(boolean video){
		// Sets arrow orientation and starts their animations. video decides whether the top arrow
		// is shown.
		initAnimatedArrows(video);
	}
	
	@Override
	public void setVisibility(int visibility) {
		if(visibility != VISIBLE){
			// Arrows are stopped when the view is hidden but not restarted when it is shown again.
			// setAnsweringArrowsVisible must be called again for that.
			deinitAnimatedArrows();
		}
		super.setVisibility(visibility);
	}
}
