/*
 * Runs the full-screen transparent touch layer for a slide-up panel. It stacks a black dim view,
 * an icon recents dummy view, the panel and a screen-pinning button. Touches arrive through
 * onInterceptTouchEvent and onTouchEvent, or from outside through dispatchTouch. handleTouch
 * drives a small state machine in mViewState: collapsed, expanding, expanded, drag and tip. It
 * moves the panel by translation along the edge the current rotation docks it to, and reports
 * state changes to UpSlideHelper. Open and close animations are queued as Handler messages, while
 * gesture navigation hands the work to SideSlideController. Rotation and secondary-display changes
 * refresh the cached sizes and drop the panel to collapsed.
 */
package com.vivo.upslide.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.HideTuningViewEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.event.secondswipe.HideArrowEvent;
import com.vivo.upslide.event.secondswipe.ShowBottomSlideArrowEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.navigation.sideslide.gesturebar.SideSlideBar;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.icon_recents.IconRecentsDummyView;
import com.vivo.upslide.shortcuts.NewGuideManager;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.InputEventUtils;
import com.vivo.upslide.utils.SettingsObserver;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.VelocityTracker2;

import java.util.HashMap;

/**
 * A FrameLayout whose children are added in z-order by the constructor: dim view at the bottom,
 * then the recents dummy view, the panel and the pinning button on top. setPanelFocusable later
 * reorders them.
 */
public class UpSlideTransparentView extends FrameLayout {
	/**
	 * Length in milliseconds of the dim fade started by startAlphaAnim, which ramps from 0 to
	 * BG_MAX_ALPHA.
	 */
	private static final int ANIMATION_DURATION = 350;
	/**
	 * Ceiling for the dim view's alpha. setBackgroundAlpha clamps to it, and the fade animation
	 * never goes above it.
	 */
	private static final float BG_MAX_ALPHA = 0.25f;

	// View states reported to the helper.
	private static final int STATE_EXPANDING = 0;
	/**
	 * Entered through onCollapseToTip. While in it and the side slide is showing, handleTouch
	 * ignores events, and onContentAnimationEnd finishes it as expanded.
	 */
	private static final int STATE_TIP = 1;
	private static final int STATE_EXPANDED = 2;
	/**
	 * Set by onCollapseStarted2 once a drag or close of an open panel begins. performCollapse does
	 * not re-enter it when already set.
	 */
	private static final int STATE_DRAG = 3;
	private static final int STATE_COLLAPSED = 4;

	/**
	 * What codes for mHandler mean: expand animation, animated hide, hide without animation,
	 * reset, tip-arrow timeout, and a queued drag-expand that carries its x and y in arg1 and
	 * arg2.
	 */
	private static final int POST_EXPAND_MSG = 1001;
	private static final int POST_HIDE_ANIM_MSG = 1002;
	private static final int POST_HIDE_NO_ANIM_MSG = 1003;
	private static final int POST_RESET_MSG = 1004;
	private static final int HIDE_ARROW_MSG = 1007;
	private static final int POST_DRAG_EXPAND_MSG = 1010;
	/**
	 * Delay in milliseconds between onExpandStarted in performExpand and the message that starts
	 * the panel's open animation.
	 */
	private static final int POST_MESSAGE_DELAY = 100;

	// tan(30 degrees) is used as the direction limit for gesture navigation.
	private static final double POINT_ANGLE = 0.5235987755982988;

	private static final String TAG = "UpSlideTransparentView";
	/**
	 * Width in pixels of the strip along the docked edge where a swipe may start an expand. It is
	 * static, so every instance shares it. The constructor and onRotationChanged set it from a
	 * SideSlideBar height times the display density.
	 */
	private static int edgeTouchWidth;

	/**
	 * Both thresholds are static defaults that the constructor replaces with 14 dp and 20 dp in
	 * pixels. For example, at density 3.0 they become 42 and 60. The last constructed instance
	 * sets them for all.
	 */
	private static int swipeThreshold = 30;
	private static int swipeThresholdLarge = swipeThreshold;

	/**
	 * Holds only whether the window should be shown expanded. applyState compares it with the
	 * current value and turns it into this view's visibility.
	 */
	public class State {
		public boolean expand;

		public boolean isSameExpand(State state) {
			return expand == state.expand;
		}

		public boolean isExpand() {
			return this.expand;
		}

		/**
		 * Callers copy and then edit the copy, so mState stays unchanged until applyState compares
		 * the two and swaps them.
		 */
		public State copy() {
			State state = new State();
			state.expand = this.expand;

			return state;
		}

		@Override
		public String toString() {
			return "State{expand=" + expand + "}";
		}
	}

	private boolean mTranslated = true;
	private boolean mLastFlag;

	/**
	 * Start point of the current gesture in raw screen coordinates. recordDownPosition sets it on
	 * every DOWN from both the intercept and the touch paths. Threshold, direction and zone tests
	 * measure from it.
	 */
	private float mInitialX;
	private float mInitialY;

	/**
	 * Last point that was applied to the panel. updateSwipeTranslation receives the difference
	 * between the current point and this, and it only advances when the panel actually moves.
	 */
	private float mLastX;
	private float mLastY;

	/**
	 * Raw DOWN point, time and device id, assigned only in onInterceptTouchEvent. They are read
	 * for the switcher, bottom-edge and panel-area tests and for the tap replay in handleTouch.
	 */
	private float mDownRawX;
	private float mDownRawY;

	private long mDownTime;
	private int mDeviceId;

	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Target dim alpha. What the dim view shows is the smaller of this and mAnimatedAlpha, so a
	 * target set during the fade cannot jump ahead of the ramp.
	 */
	private float mBackgroundAlpha = 0;
	private int mCurrRotation = Surface.ROTATION_0;

	private Context mContext;

	private WindowManager mWindowManager;
	private IconRecentsDummyView mRecentDummyView;
	private UpSlidePanelView mUpSlidePanelView;
	private ImageView mScreenPinningBtn;
	/**
	 * True while the current gesture still counts as a tap on an open panel. It is cleared once
	 * the finger passes the swipe threshold or the panel moves, and read on UP to choose between a
	 * tap and a fling.
	 */
	private boolean mClickFlag = true;
	/**
	 * True once the panel follows the finger. It is set at DOWN on an open panel or when an expand
	 * starts from the edge, and it gates the per-move translation in handleTouch.
	 */
	private boolean mSlidingOut = false;
	private int mStatusBarHeight;
	private int mNavBarHeight;
	private VelocityTracker2 mVelocityTracker;
	private int mViewState;
	/**
	 * Snapshot at DOWN of shouldShowTipArrowFirst. When it holds on a collapsed panel and the
	 * helper is not using gesture navigation, MOVE events are refused.
	 */
	private boolean mInNavBarArea = false;
	private boolean mIsTipArrowShowing;
	/**
	 * Zone index, from getZone, of the arrow currently shown, or -1 when none. isTouchTipArrow
	 * compares a touch's zone with it.
	 */
	private int mTipArrowTarget = -1;
	private int mTouchSlop;
	// Global property for touch effective.
	private boolean mCurrTouchEffective = true;
	/**
	 * Makes isSwipeBeyondThreshold use swipeThresholdLarge instead of swipeThreshold. It is
	 * cleared on every DOWN, UP and CANCEL.
	 */
	private boolean mCurrSwipeBeyondLargeSlop = false;
	/**
	 * Set when a DOWN lands outside the area of an expanded panel. handleTouch then waits for UP
	 * to collapse and report exit pattern 5, or for CANCEL to just clear it.
	 */
	private boolean mHasSlidedOutFromOutside = false;
	private UpSlideHelper mUpSlideHelper;
	private SettingsObserver mSettingsObserver;

	private DisplayUtils mDisplayUtils;
	private NavigationConfiguration mNavigationConfiguration;
	private DimenUtils mDimenUtils;
	/**
	 * Last state given to applyState. It decides whether the whole window is VISIBLE or GONE.
	 */
	private State mState = new State();
	private boolean mKeyguardState = false;
	private boolean mKeyguardLocked = false;
	private boolean mEnableOnKeyguard = false;
	private boolean mKeyguardFirstUpdate = true;
	private View mBackgroundAlphaView;
	private String mCurrComponent;
	private String mPreComponent;

	/**
	 * Exit pattern that finishCollapse reports once the panel is gone. It is -1 for none, 2 or 3
	 * for a drag begun on the left or right edge, and 6 for a switcher-area swipe.
	 * recordDownPosition clears it, and so does finishCollapse after reporting.
	 */
	private int mPreparePattern = -1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so every
	 * queued step below runs there in order. The same handler is given to SettingsObserver.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case POST_EXPAND_MSG:
					updatePanelVisibility(true);
					break;

				case POST_HIDE_ANIM_MSG:
					updatePanelVisibility(false);
					break;

				case POST_HIDE_NO_ANIM_MSG:
					finishCollapse(true);
					break;

				// Sent by postExpandMessage. It re-enables touches first so the next gesture is
				// not swallowed, drops an open panel without animation, then runs the full
				// collapse bookkeeping.
				case POST_RESET_MSG:
					mCurrTouchEffective = true;
					hideNoAnim();
					finishCollapse(true);
					break;

				case HIDE_ARROW_MSG:
					hideTipArrow();
					break;

				// Queued from MOVE in handleTouch. Its coordinates were truncated to int when
				// stored in arg1 and arg2.
				case POST_DRAG_EXPAND_MSG:
					onExpandStarted();
					mSlidingOut = true;
					updateExpandTranslation(message.arg1, message.arg2);
					break;

				default:
					break;
			}
		}
	};

	private float mAnimatedAlpha;
	private ValueAnimator mAlphaAnimator;


	/**
	 * Order matters here. mDimenUtils must exist before refreshDimens, and refreshDimens must run
	 * before the panel is parked at mScreenHeight below the screen. The helper must be set before
	 * the first onViewStateChanged. The thresholds are recomputed from density on each
	 * construction.
	 */
	public UpSlideTransparentView(Context context, UpSlideHelper stateChangeCallback) {
		super(context);

		mContext = context;
		setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE);
		mDisplayUtils = DisplayUtils.getInstance(mContext);
		mDimenUtils = DimenUtils.getInstance(mContext);
		// Fills the cached screen and panel sizes. If mDimenUtils were still null it would only
		// log a warning and leave them at zero.
		refreshDimens();

		mUpSlideHelper = stateChangeCallback;
		mWindowManager = mUpSlideHelper.getWindowManager();
		setBackgroundColor(Color.TRANSPARENT);
		edgeTouchWidth = (int) (SideSlideBar.bottomBarHeight * mDimenUtils.getDensity());
		mBackgroundAlphaView = new AlphaOptimizedView(context);
		mBackgroundAlphaView.setBackgroundColor(Color.BLACK);
		mBackgroundAlphaView.setAlpha(0);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The dim view covers the whole window, but
		// starts GONE at alpha 0 until onExpandStarted shows it.
		addView(mBackgroundAlphaView, new FrameLayout.LayoutParams(-1, -1));
		mBackgroundAlphaView.setVisibility(GONE);

		mRecentDummyView = new IconRecentsDummyView(mContext);
		addView(mRecentDummyView, new FrameLayout.LayoutParams(-2, -2));

		mUpSlidePanelView = new UpSlidePanelView(mContext, this);
		addView(mUpSlidePanelView, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM));

		// Starts the panel one screen height below its bottom-gravity slot, fully off screen,
		// matching the collapsed state reported next.
		mUpSlidePanelView.setTranslationY(mScreenHeight);

		mViewState = STATE_COLLAPSED;
		mUpSlideHelper.onViewStateChanged(mViewState);
		mUpSlidePanelView.setVisibility(INVISIBLE);

		mScreenPinningBtn = createScreenPinningBtn(R.drawable.icon_recents_screen_pinning);
		mScreenPinningBtn.setForceDarkAllowed(false);
		addView(mScreenPinningBtn);

		mSettingsObserver = new SettingsObserver(mHandler, mContext);
		mSettingsObserver.register();
		// Primes the observer once at construction. shouldShowTipArrow reads isEnabled from it on
		// the first touch.
		mSettingsObserver.onChange(false);

		// for onTouchEvent
		mVelocityTracker = new VelocityTracker2();
		// touch slop gates only onInterceptTouchEvent. The thresholds below gate handleTouch. At
		// density 2.75, 14 dp and 20 dp give 38 and 55 pixels after truncation.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipeThreshold = (int) (14 * mContext.getResources().getDisplayMetrics().density);
		swipeThresholdLarge = (int) (20 * mContext.getResources().getDisplayMetrics().density);

		mNavigationConfiguration = NavigationConfiguration.getInstance(mContext);

		setDefaultFocusHighlightEnabled(false);

		SideSlideController.getInstance(mContext).bindTransparentView(this);
		// Forces left-to-right layout so child gravity and placement are not mirrored under
		// right-to-left locales.
		setLayoutDirection(LAYOUT_DIRECTION_LTR);
	}

	/**
	 * While true, an open panel keeps its DOWN for its children. Back, menu, home and a non-owned
	 * UP then post HideTuningViewEvent(2) instead of collapsing.
	 */
	private boolean isFineTuning;

	public void setFineTuning(boolean fineTuning) {
		isFineTuning = fineTuning;
	}

	public boolean getFineTuning() {
		return isFineTuning;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		UpSlideLog.logInfo(TAG, "onSizeChanged >>  w: " + w + ", h: " + h + ", oldw: " + oldw + ", oldh: " + oldh);
		if (!isMultiDisplayEnabled()) {
			return;
		}

		if (mDisplayUtils.getFocusedDisplayId() == 4096
				&& mDisplayUtils.updateFocusedScreenSize(w, h)) {
			UpSlideLog.logDebug(TAG,"onSizeChanged >> updateScreenSize()");
			updateScreenSize2();
			if (mViewState == STATE_EXPANDED) {
				updatePanelVisibility(true);

			} else {
				switch (mCurrRotation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						mUpSlidePanelView.setTranslationY(mUpSlidePanelView.getTranslationY()
								+ mDisplayUtils.getFocusedBottomInset());
						break;

					case Surface.ROTATION_90:
						mUpSlidePanelView.setTranslationX(mUpSlidePanelView.getTranslationX()
								+ mDisplayUtils.getFocusedBottomInset());
						break;

					case Surface.ROTATION_270:
						// In 270 the panel docks to the right edge when prevent-accident is on, so
						// the inset is added. Otherwise it docks to the left at negative
						// translation, so the inset is subtracted, after the helper resumes its
						// view.
						if (NavigationConfiguration.getInstance(mContext).shouldPreventAccident()) {
							mUpSlidePanelView.setTranslationX(mUpSlidePanelView.getTranslationX()
									+ mDisplayUtils.getFocusedBottomInset());
						} else {
							UpSlideLog.logDebug(TAG,"resetPanelViewBackground ");
							mUpSlideHelper.onResumeView();
							mUpSlidePanelView.setTranslationX(mUpSlidePanelView.getTranslationX()
									- mDisplayUtils.getFocusedBottomInset());
						}

						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Refreshes sizes for the secondary display only while the panel is collapsed, so an open
	 * panel is not resized under the finger. The letterbox flag is passed to the size update.
	 */
	public void onSecondaryDisplayChanged() {
		if (isMultiDisplayEnabled()) {
			if (mDisplayUtils.getFocusedDisplayId() == 4096) {
				if (mViewState == STATE_COLLAPSED) {
					boolean hasToolBar = mDisplayUtils.hasLetterBox();
					UpSlideLog.logInfo(TAG, "hasToolBar: " + hasToolBar + ", mCurrRotation: " + mCurrRotation);
					if (DisplayUtils.getInstance(mContext).updateSecondaryDisplaySize(hasToolBar)) {
						updateScreenSize2();
					}
				}
			}
		}
	}

	/**
	 * Ignored unless the focused display id equals 4096 and has no letterbox. Sizes are refreshed
	 * only when DisplayUtils reports that the focused virtual display changed.
	 */
	public void onNavBarChanged() {
		if (isMultiDisplayEnabled()) {
			if ((mDisplayUtils.getFocusedDisplayId() != 4096) || mDisplayUtils.hasLetterBox()) {
				return;
			}

			if (mDisplayUtils.isFocusedVirtualChanged()) {
				updateScreenSize2();
			}
		}
	}

	/**
	 * Rotation goes to the helper first, so this view's, the helper's and the panel's
	 * refreshDimens all read sizes that match the focused display's rotation.
	 */
	public void updateScreenSize2() {
		mUpSlideHelper.refreshRotation(mDisplayUtils.getFocusedRotation(), true);
		refreshDimens();
		mUpSlideHelper.refreshDimens();
		mUpSlidePanelView.refreshDimens();
	}

	/**
	 * Inflates with this view as parent but without attaching, so the layout file's params are
	 * kept. The caller adds the button.
	 */
	public ImageView createScreenPinningBtn(int resId) {
		ImageView btn = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.vivo_upslide_task_action_btn, this, false);
		btn.setImageDrawable(mContext.getDrawable(resId));
		return btn;
	}

	public boolean isMultiDisplayEnabled() {
		return mDisplayUtils.isSecondaryDisplayPresent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int maskedAction = event.getActionMasked();
		float x = event.getRawX();
		float y = event.getRawY();
		float dx, dy;

		boolean shouldIntercept = false;

		if (mUpSlideHelper.isQsPanelAttached()) {
			mUpSlideHelper.detachQsPanel();
		}

		// Touches inside guide 2 or guide 0, while that guide is present, are left to the
		// children.
		if (NewGuideManager.getInstance(mContext).hasGuide(2) &&
				NewGuideManager.getInstance(mContext).isTouchInGuide(2, x, y)) {
			UpSlideLog.logInfo(TAG, "touch new guide shortcut collapsed");
			return shouldIntercept;
		}

		if (NewGuideManager.getInstance(mContext).hasGuide(0) &&
				NewGuideManager.getInstance(mContext).isTouchInGuide(0, x, y)) {
			UpSlideLog.logInfo(TAG, "touch new guide expand");
			return shouldIntercept;
		}

		// While the dummy view is in its down-enough state, everything outside the top area and
		// the pinning button is intercepted. handleTouch then swallows it and only notifies the
		// dummy view.
		if (mRecentDummyView.isDownEnough()) {
			UpSlideLog.logInfo(TAG, "mRecentDummyView is in down enough state.");
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				mRecentDummyView.notifyPressed();
			}

			if (!isInsideTopArea(x, y) && !isInsidePinningBtn(x, y)) {
				return true;
			}
		} else {
			// Switches on getAction rather than the masked action, so pointer DOWN and UP codes
			// land in default and are never intercepted.
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					mDownRawX = x;
					mDownRawY = y;
					mDownTime = event.getDownTime();
					mDeviceId = event.getDeviceId();

					recordDownPosition(x, y);
					mHasSlidedOutFromOutside = false;

					// A collapsed panel with expanding disabled leaves shouldIntercept false, so
					// children keep the gesture.
					if (STATE_COLLAPSED == mViewState) {
						if (isExpandDisabled3(true)) {
							UpSlideLog.logInfo(TAG, "Expand disabled, abandon touch events.");
							break;
						}
					} else if (STATE_EXPANDED == mViewState) {
						if (isFineTuning) {
							break;
						} else if (isOutsidePanel(x, y)) {
							mHasSlidedOutFromOutside = true;
							return true;
						}

						mUpSlideHelper.resetSideSlide();
						if (SideSlideController.getInstance(mContext).isGestureNavigation()) {
							SideSlideController.getInstance(mContext).onTouchEvent(event);
						}

					}

					// A DOWN on an open panel goes to its children when the side slide is visible
					// or the touch is off the nav bar. The exception is a touch in the bottom tip
					// strip under default gesture navigation, which this layer keeps.
					if (STATE_EXPANDED == mViewState && isInPanelEdgeArea(x, y)
							&& (mUpSlideHelper.isSideSlideVisible() || !isInsideFirstArea(x, y))) {
						if (mNavigationConfiguration != null && mNavigationConfiguration.isGestureEnabled()
								&& mNavigationConfiguration.isGestureNavDefault() && isInsideTipArea(x, y)) {
							UpSlideLog.logDebug(TAG, "Touch detector area when expanded.");
							return true;
						}

						UpSlideLog.logInfo(TAG, "Touch child, pass");
						break;
					}

					// Every DOWN not filtered above is intercepted, for example any DOWN on a
					// collapsed panel whose expanding is enabled.
					UpSlideLog.logInfo(TAG, "onInterceptTouchEvent done!");
					shouldIntercept = true;
					break;

				case MotionEvent.ACTION_MOVE:
					dx = Math.abs(x - mDownRawX);
					dy = Math.abs(y - mDownRawY);

					// Each branch below checks only that dx or dy passes touch slop, so a slow
					// move can still be intercepted on a later MOVE.
					if ((dx > mTouchSlop || dy > mTouchSlop)) {
						if (isInSwitcherArea(mDownRawX, mDownRawY)) {
							UpSlideLog.logInfo(TAG, "touch switchers area");
							// In portrait the move must be mostly vertical. Without gesture
							// navigation it must go down with navigation unlocked. With gesture
							// navigation it must go up with navigation visible. For example, DOWN
							// at y 2000 moving to 1960 with dx 6 gives dy 40 > 6 and a negative y
							// change, so it intercepts under gesture navigation.
							if ((mCurrRotation == Surface.ROTATION_0 || mCurrRotation == Surface.ROTATION_180)
									&& (dy > dx
									&& ((!SideSlideController.getInstance(mContext).isGestureNavigation() && (y - mDownRawY) > 0 && !isInTouchBypass())
									|| (SideSlideController.getInstance(mContext).isGestureNavigation() && (y - mDownRawY) < 0 && isBottomEdgeTouch())))) {
								if (STATE_EXPANDED == mViewState) {
									onCollapseStarted2();
									mPreparePattern = 6;
								}

								shouldIntercept = true;

							} else if (mCurrRotation == Surface.ROTATION_90 || mCurrRotation == Surface.ROTATION_270) {
								// In landscape, custom gesture navigation still needs a downward,
								// mostly vertical move. Any other mode needs a mostly horizontal
								// move. An open panel enters the drag state with exit pattern 6.
								if (NavigationConfiguration.getInstance(mContext).isGestureNavCustom()) {
									if (dy > dx && ((y - mDownRawY) > 0) && !isInTouchBypass()) {
										if (STATE_EXPANDED == mViewState) {
											onCollapseStarted2();
											mPreparePattern = 6;
										}

										shouldIntercept = true;
									}
								} else {
									if (dx > dy) {
										if (STATE_EXPANDED == mViewState) {
											onCollapseStarted2();
											mPreparePattern = 6;
										}

										shouldIntercept = true;
									}
								}

							}
						} else if (mUpSlideHelper.isTouchOnBottom(mDownRawX, mDownRawY)) { // bottom edge
							// From the bottom edge, a mostly vertical move intercepts in any
							// rotation. A rightward move also intercepts in 90, and in 270 with
							// prevent-accident, when the helper cannot handle key 0. A leftward
							// move intercepts in 270 otherwise when it cannot handle key 2. Only
							// an open panel enters the drag state here, without a pattern.
							if ((dy > dx
									|| ((mCurrRotation == Surface.ROTATION_90
									|| (mCurrRotation == Surface.ROTATION_270 && mNavigationConfiguration.shouldPreventAccident()))
									&& (x - mDownRawX) > 0 && !mUpSlideHelper.canHandleKey(0))
									|| (mCurrRotation == Surface.ROTATION_270 && !mNavigationConfiguration.shouldPreventAccident()
									&& (x - mDownRawX) < 0 && !mUpSlideHelper.canHandleKey(2)))) {
								if (STATE_EXPANDED == mViewState) {
									onCollapseStarted2();
								}

								shouldIntercept = true;
							}
						} else if (!isInsideTopArea(mDownRawX, mDownRawY)) {
							// other parts.
							if (((mCurrRotation == Surface.ROTATION_0
									|| mCurrRotation == Surface.ROTATION_180) && dy > dx)) {
								if (STATE_EXPANDED == mViewState) {
									onCollapseStarted2();

									if (isInsideSecondArea(mDownRawX, mDownRawY)) {
										mPreparePattern = 2;
									} else if (isInsideThirdArea(mDownRawX, mDownRawY)) {
										mPreparePattern = 3;
									}
								}

								shouldIntercept = true;
							} else {
								if ((mCurrRotation == Surface.ROTATION_90 || mCurrRotation == Surface.ROTATION_270)
										&& SideSlideController.getInstance(mContext).isGestureNavigation()) {
									if (dy > dx) {
										if (STATE_EXPANDED == mViewState) {
											onCollapseStarted2();

											if (isInsideSecondArea(mDownRawX, mDownRawY)) {
												mPreparePattern = 2;
											} else if (isInsideThirdArea(mDownRawX, mDownRawY)) {
												mPreparePattern = 3;
											}
										}

										shouldIntercept = true;
									}
								} else {
									if (dx > dy) {
										if (STATE_EXPANDED == mViewState) {
											onCollapseStarted2();

											if (isInsideSecondArea(mDownRawX, mDownRawY)) {
												mPreparePattern = 2;
											} else if (isInsideThirdArea(mDownRawX, mDownRawY)) {
												mPreparePattern = 3;
											}
										}

										shouldIntercept = true;
									}
								}
							}
						}
					}

					break;

				default:
					break;
			}
		}

		return shouldIntercept;
	}

	private boolean isInSwitcherArea(float x, float y) {
		return mUpSlideHelper.isTouchFromEdge(x, y);
	}


	private boolean isInTouchBypass() {
		return mUpSlideHelper.isNavigationLocked();
	}

	private boolean isBottomEdgeTouch() {
		return mUpSlideHelper.isNavigationVisible();
	}

	/**
	 * Resets every per-gesture flag at DOWN. On an open panel it starts in tap and sliding mode,
	 * since any drag moves the panel. mLastViewStateOnDown keeps the state for isSwipeLargeEnough
	 * even after expanding begins mid-gesture.
	 */
	private void recordDownPosition(float x, float y) {
		mInitialX = x;
		mInitialY = y;
		mLastX = x;
		mLastY = y;

		mClickFlag = false;
		mSlidingOut = false;
		mTouched = false;
		mTranslated = true;
		mInNavBarArea = shouldShowTipArrowFirst();
		mCurrSwipeBeyondLargeSlop = false;
		if (STATE_EXPANDED == mViewState) {
			mClickFlag = true;
			mSlidingOut = true;
		}

		mLastViewStateOnDown = mViewState;
		mPreparePattern = -1;
	}

	private int mLastViewStateOnDown;

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return handleTouch(event, false);
	}

	/**
	 * True only under gesture navigation in standard mode with the helper's nav bar expanded.
	 * recordDownPosition stores the result in mInNavBarArea.
	 */
	public boolean shouldShowTipArrowFirst() {
		return mNavigationConfiguration != null && mNavigationConfiguration.isGestureEnabled()
				&& mNavigationConfiguration.isStandardMode() && mUpSlideHelper.isNavBarExpanded();
	}

	public boolean handleTouch(final MotionEvent event) {
		return handleTouch(event, false);
	}

	/**
	 * The checks run in a fixed order, and only the first match acts. They are, in turn: dummy
	 * view busy, gesture navigation delegated whole, a tip animation running, an UP that closes
	 * after an outside DOWN, expanding disabled, several pointers, and an animation running. Last
	 * comes the mCurrTouchEffective gate before the action switch. Returning false tells the
	 * caller this gesture was refused.
	 */
	public boolean handleTouch(final MotionEvent event, boolean fromKey) {
		boolean consumed = true;
		if (mRecentDummyView.isDownEnough()) {
			UpSlideLog.logInfo(TAG, "mRecentDummyView is in down enough state.");
			mRecentDummyView.notifyPressed();

			mCurrTouchEffective = false;
			if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
				mCurrTouchEffective = true;
				UpSlideLog.logInfo(TAG, "reset mCurrTouchEffective to true");
			}

			consumed = false;
		} else if (SideSlideController.getInstance(mContext).isGestureNavigation()) {
			SideSlideController.getInstance(mContext).onTouchEvent(event);
		} else {
			UpSlideLog.logInfo(TAG, "handleEvent = " + event.getAction() + ", mViewState = " + mViewState);
			if (mViewState == STATE_TIP && mUpSlideHelper.isSideSlideShowing()) {
				UpSlideLog.logDebug(TAG, "handleEvent animator is running!!!");
			} else if (mHasSlidedOutFromOutside && mViewState == STATE_EXPANDED) {
				if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
					mHasSlidedOutFromOutside = false;
					if (MotionEvent.ACTION_UP == event.getAction()) {
						UpSlideLog.logDebug(TAG, "The initial down is outside, so collapse when receive the up event.");
						performCollapse();
						reportExit(5);
					}
				}
			} else if (STATE_COLLAPSED == mViewState && event.getAction() == MotionEvent.ACTION_DOWN
					&& isExpandDisabled3(true)) {
				UpSlideLog.logInfo(TAG, "Expanded is disabled, abandon touch events.");
				consumed = false;
				mCurrTouchEffective = false;
			} else if (1 < event.getPointerCount()) {
				UpSlideLog.logInfo(TAG, "Skip multiple finger touch event, pointer count is " + event.getPointerCount());
				if (STATE_COLLAPSED == mViewState) {
					UpSlideLog.logDebug(TAG, "Can not expand the panel with two pointer!");
					mCurrTouchEffective = false;
				}
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					mUpSlidePanelView.cancelTouch();
					mCurrTouchEffective = false;
				}
			} else if (isAnimating()) {
				UpSlideLog.logInfo(TAG, "anim is running, abandon touch events!");
				mCurrTouchEffective = false;
				return false;
			} else {
				// Once mCurrTouchEffective is false every event is refused until UP or CANCEL
				// clears it. A DOWN on a collapsed panel with expanding enabled clears it at once
				// and carries on into the switch.
				if (!mCurrTouchEffective) {
					UpSlideLog.logInfo(TAG, "invalid touch action_" + event.getAction() + ", mCurrTouchEffective is false");
					if (event.getAction() == MotionEvent.ACTION_DOWN && mViewState == STATE_COLLAPSED) {
						if (!isExpandDisabled3(true)) {
							mCurrTouchEffective = true;
							UpSlideLog.logInfo(TAG, "reset mCurrTouchEffective to true by down");
						} else {
							return false;
						}
					} else {
						if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
							mCurrTouchEffective = true;
							UpSlideLog.logInfo(TAG, "reset mCurrTouchEffective to true");
						}

						return false;
					}
				}

				final int action = event.getAction();
				float x = event.getRawX();
				float y = event.getRawY();

				float velocity = 0;

				// The tracker is reset when a gesture starts, so velocity on UP comes from the
				// movements of this gesture.
				if (action == MotionEvent.ACTION_DOWN) {
					mVelocityTracker.reset();
				}

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mDownTime = event.getDownTime();
						mDeviceId = event.getDeviceId();

						recordDownPosition(x, y);
						postInvalidate();
						mVelocityTracker.addMovement(event);
						mLastFlag = fromKey;
						// When the tip arrow applies and is already showing, a DOWN outside the
						// arrow's zone blocks the rest of the gesture. Either way the arrow is
						// hidden and mTouched set, so a MOVE in the same gesture does not show it
						// again.
						if (STATE_COLLAPSED == mViewState) {
							if (shouldShowTipArrow(true)) {
								if (mIsTipArrowShowing) {
									if (!isTouchTipArrow(mInitialX, mInitialY)) {
										UpSlideLog.logDebug(TAG, "Does not touch tip arrow when tip arrow is showing.");
										mCurrTouchEffective = false;
									}

									hideTipArrow();
									mTouched = true;
									return true;
								}
							}
						} else if (STATE_EXPANDED == mViewState) {
							mClickFlag = true;
							mSlidingOut = true;
							mUpSlideHelper.resetSideSlide();
							// On an open panel in standard gesture mode, a DOWN in the recents
							// edge strip closes nothing here. It blocks the gesture, reports exit
							// pattern 4 when the zone resolves to key code 4, and replays a tap at
							// the raw DOWN point.
							if (mNavigationConfiguration.isGestureEnabled() && mNavigationConfiguration.isStandardMode()
									&& isInRecentsEdge(mInitialX, mInitialY)) {
								mCurrTouchEffective = false;
								if (resolveTipTarget(mInitialX, mInitialY) == 4) {
									reportExit(4);
								}

								InputEventUtils.simulateTap(UpSlideTransparentView.this, mDownRawX, mDownRawY, mDownTime,
										mDeviceId, null);
								return true;
							}

							if (isInPanelSideMargin(mInitialX, mInitialY)) {
								UpSlideLog.logDebug(TAG, "Touch panel side margin when panel expanded.");
								mCurrTouchEffective = false;
								return true;
							}

							// Any other DOWN on an open panel starts a drag. The edge it landed on
							// picks exit pattern 2 or 3 for when the collapse finishes.
							onCollapseStarted2();

							if (isInsideSecondArea(mInitialX, mInitialY)) {
								mPreparePattern = 2;
							} else if (isInsideThirdArea(mInitialX, mInitialY)) {
								mPreparePattern = 3;
							}
						}

						break;

					case MotionEvent.ACTION_MOVE:
						if (UpSlideLog.logCtrlEnabled) {
							UpSlideLog.logInfo(TAG, "mClickFlag = " + mClickFlag);
						}

						if (mClickFlag && isSwipeBeyondThreshold(mInitialX, mInitialY, x, y)) {
							mClickFlag = false;
						}

						int xx = (int) (x - mInitialX);
						int yy = (int) (y - mInitialY);

						if (STATE_COLLAPSED == mViewState && mInNavBarArea && !mUpSlideHelper.isUseGestureNav()) {
							UpSlideLog.logInfo(TAG, "The nav bar is hidden when using nav bar.");
							return false;
						}

						if (!mTranslated) {
							mTranslated = true;
						}

						// An expand starts only from the edge strip, past the swipe threshold, at
						// a valid angle, and while collapsed. With the tip arrow applying outside
						// gesture navigation, the first such move shows the arrow and blocks the
						// gesture instead. Otherwise the panel is placed under the finger.
						if (isInsideEdge(mInitialX, mInitialY) && isSwipeBeyondThreshold(mInitialX, mInitialY, x, y)
								&& isSwipeDirectionValid(x, y)
								&& STATE_COLLAPSED == mViewState) {
							if (shouldShowTipArrow(true)) {
								if (!mIsTipArrowShowing && !mTouched
										&& (!mNavigationConfiguration.isGestureEnabled())) {
									showTipArrow(1);
									mCurrTouchEffective = false;
									mSlidingOut = true;
									return true;
								}
							} else {
								onExpandStarted();
								mSlidingOut = true;
								updateExpandTranslation(x, y);
							}
						}

						// When the non-long-press tip setting applies, the expand is queued as a
						// message rather than run directly. Every qualifying MOVE before it runs
						// queues another, and UP drops those still pending if nothing slid out.
						if (shouldShowTipArrow(false) && !mIsTipArrowShowing && isSwipeDirectionValid(x, y)
								&& isSwipeBeyondThreshold(mInitialX, mInitialY, x, y)
								&& STATE_COLLAPSED == mViewState) {
							Message msg = Message.obtain();
							msg.what = POST_DRAG_EXPAND_MSG;
							msg.arg1 = (int) x;
							msg.arg2 = (int) y;
							mHandler.sendMessage(msg);
						}

						UpSlideLog.logInfo(TAG, "mSlidingOut = " + mSlidingOut + ", mViewState = " + mViewState);
						// Moves the panel only after expanding began and the offset from DOWN
						// clears isSwipeLargeEnough. The velocity sample is added only for moves
						// that actually shift the panel.
						if (mSlidingOut && STATE_COLLAPSED != mViewState) {
							if (isSwipeLargeEnough(xx, yy)) {
								mVelocityTracker.addMovement(event);
								updateSwipeTranslation(x - mLastX, y - mLastY);
								mLastX = x;
								mLastY = y;
								mClickFlag = false;
							}
						}

						break;

					case MotionEvent.ACTION_UP:
						postInvalidate();
						mVelocityTracker.addMovement(event);
						mCurrSwipeBeyondLargeSlop = false;
						if (STATE_COLLAPSED == mViewState) {
							if (!mSlidingOut) {
								if (shouldShowTipArrow(false) && mHandler.hasMessages(POST_DRAG_EXPAND_MSG)) {
									mHandler.removeMessages(POST_DRAG_EXPAND_MSG);
								}
							}
						} else if (shouldShowTipArrow(true) && mIsTipArrowShowing) {
							// nothing to do while the tip arrow is showing
						} else if (shouldShowTipArrow(true) && !mIsTipArrowShowing
								&& STATE_COLLAPSED == mViewState) {
							hideTipArrow();
						} else if (mClickFlag) {
							if (isInPanelEdgeArea(mDownRawX, mDownRawY) && (mUpSlideHelper.isSideSlideVisible()
									|| !isInsideFirstArea(mDownRawX, mDownRawY))) {
								if (mViewState != STATE_COLLAPSED) {
									onExpandFinished2();
								}
								break;
							} else {
								performCollapse();
							}
						} else {
							if (mVelocityTracker != null) {
								mVelocityTracker.computeCurrentVelocity(1);

								if (mCurrRotation == Surface.ROTATION_0) {
									velocity = mVelocityTracker.getYVelocity();
								} else {
									velocity = mVelocityTracker.getXVelocity();
								}
							}

							setPanelAlpha(velocity);
						}

						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
						}
						mTouched = false;

						break;

					// A cancelled gesture closes the panel, as in performCollapse, rather than
					// leaving it half dragged.
					case MotionEvent.ACTION_CANCEL:
						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
						}

						performCollapse();
						mCurrSwipeBeyondLargeSlop = false;
						break;

					// Other actions, such as pointer DOWN or UP reaching here on a single-pointer
					// path, return without updating velocity or translation.
					default:
						return consumed;
				}
			}
		}

		return consumed;
	}



	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int code = event.getKeyCode();
		UpSlideLog.logInfo(TAG, "dispatch key: getKeyCode = " + code + " action = " + event.getAction());
		switch (code) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_HOME:
				if (KeyEvent.ACTION_UP == action) {
					if (mIsTipArrowShowing) {
						hideTipArrow();
					} else if (isFineTuning) {
						EventBus.getDefault().send(new HideTuningViewEvent(2));
					} else {
						performCollapse();
					}
				}

				break;

			default:
				break;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Splits the docked edge into thirds using integer widths. For example, width 1080 gives 360,
	 * so x 500 is zone 1 and x 1080 is zone 3. Gesture navigation gives zone 1. ROTATION_180
	 * outside custom mode gives -1.
	 */
	public int getZone(float x, float y) {
		int ret = -1;

		if (SideSlideController.getInstance(mContext).isGestureNavigation()) {
			ret = 1;
		} else if (mNavigationConfiguration.isGestureNavCustom()) {
			ret = (int) (x / (mScreenWidth / 3));
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					ret = (int) (x / (mScreenWidth / 3));
					break;

				case Surface.ROTATION_90:
					ret = (int) (y / (mScreenHeight / 3));
					break;

				case Surface.ROTATION_270:
					ret = (int) (y / (mScreenHeight / 3));
					break;

				default:
					break;
			}
		}

		return ret;
	}

	/**
	 * Maps the touched zone to the key code that NavigationConfiguration assigns to it.
	 */
	private int resolveTipTarget(float x, float y) {
		return mNavigationConfiguration.resolveKeyCode(getZone(x, y));
	}

	public IconRecentsDummyView getRecentDummyView() {
		return mRecentDummyView;
	}

	public ImageView getScreenPinningBtn() {
		return mScreenPinningBtn;
	}

	/**
	 * true raises the dummy view above the rest. false raises the panel and then the pinning
	 * button, so the button ends on top.
	 */
	public void setPanelFocusable(boolean focusable) {
		if (focusable) {
			bringChildToFront(mRecentDummyView);
		} else {
			bringChildToFront(mUpSlidePanelView);
			bringChildToFront(mScreenPinningBtn);
		}
	}

	public UpSlidePanelView getUpSlidePanelView() {
		return mUpSlidePanelView;
	}

	/**
	 * The argument is the current state, so true closes the panel and false opens it.
	 */
	public void toggleUpSlideView(boolean expanded) {
		UpSlideLog.logInfo(TAG, "toggleUpSlideView >>> collapse = " + expanded);
		if (expanded) {
			performCollapse();
		} else {
			performExpand(false, false);
		}
	}

	/**
	 * Acts only from collapsed. force skips the disabled and animating checks but not the state
	 * check. With a long press and the tip arrow applying, the first call shows the arrow and
	 * stops, and the next hides it and opens. The open itself is posted, so onExpandStarted runs
	 * after the current event. The animation follows 100 ms later, with any earlier request
	 * removed.
	 */
	public void performExpand(final boolean longPress, boolean force) {
		UpSlideLog.logInfo(TAG, "perform expand, isExpandDisabled() = " + isExpandDisabled3(true)
				+ ", duringAnim = " + isAnimating() + ", mViewState = " + mViewState + ", fromLongPressHomeKey = "
				+ longPress + ", force = " + force);
		if (STATE_COLLAPSED != mViewState) {
			return;
		}

		if (!force && (isExpandDisabled3(true) || isAnimating())) {
			return;
		}

		boolean shouldShowTipArrowFirst = shouldShowTipArrow(true);
		UpSlideLog.logInfo(TAG, "shouldShowTipArrowFirst = " + shouldShowTipArrowFirst + ", mIsTipArrowShowing = "
				+ mIsTipArrowShowing);
		if (longPress && shouldShowTipArrowFirst) {
			if (!mIsTipArrowShowing) {
				showTipArrow(1);
				return;
			} else {
				hideTipArrow();
			}
		}

		post(new Runnable() {
			@Override
			public void run() {
				onExpandStarted();

				mHandler.removeMessages(POST_EXPAND_MSG);
				mHandler.sendEmptyMessageDelayed(POST_EXPAND_MSG, POST_MESSAGE_DELAY);
			}
		});
	}

	/**
	 * Hides the tip arrow first. If the dummy view is down-enough with no pending runnable, it
	 * only notifies the dummy view. Otherwise it acts only from tip, expanded or drag with no
	 * slide animation running. It cancels an open animation and queues the animated hide.
	 */
	public void performCollapse() {
		UpSlideLog.logInfo(TAG, "perform collapse, mState = " + mViewState + ", duringAnim = " + isAnimating());

		if (mIsTipArrowShowing) {
			hideTipArrow();
		}

		if (mRecentDummyView.isDownEnough() && mUpSlideHelper.getPendingRunnable() == null) {
			UpSlideLog.logInfo(TAG, "performCollapse >> mRecentDummyView is in down enough state.");
			mRecentDummyView.notifyPressed();
		} else if (mViewState != STATE_EXPANDING && mViewState != STATE_COLLAPSED && !hasPanelCollapsing()) {
			if (isPanelInAnim()) {
				mUpSlidePanelView.cancelExpandAnimator();
			}
			if (STATE_DRAG != mViewState) {
				onCollapseStarted2();
			}

			mHandler.removeMessages(POST_HIDE_ANIM_MSG);
			mHandler.sendEmptyMessage(POST_HIDE_ANIM_MSG);
		}
	}

	public void unusedToggle(boolean refreshApps, boolean overWriteUserKeep) {
	}

	/**
	 * Builds a new animator on each call. Each frame shows min(animated, target). For example, 175
	 * ms in, the ramp is 0.125, so a target of 0.2 shows 0.125 and a target of 0.05 shows 0.05.
	 */
	private void startAlphaAnim() {
		mAnimatedAlpha = 0f;
		mBackgroundAlpha = 0;
		mAlphaAnimator = ValueAnimator.ofFloat(0f, BG_MAX_ALPHA);
		mAlphaAnimator.setDuration(ANIMATION_DURATION);
		mAlphaAnimator.setInterpolator(new LinearInterpolator());
		mAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mAnimatedAlpha = (Float) animation.getAnimatedValue();
				mBackgroundAlphaView.setAlpha(Math.min(mAnimatedAlpha, mBackgroundAlpha));
			}
		});
		mAlphaAnimator.start();
	}

	/**
	 * applyState makes the window visible before anything else. The panel is toggled from
	 * invisible to visible, and the dim view starts visible at alpha 0 until setBackgroundAlpha
	 * raises its target. State and vibration are reported last.
	 */
	public void onExpandStarted() {
		UpSlideLog.logDebug(TAG, "onExpandStarted");

		State newState = mState.copy();
		newState.expand = true;

		applyState(newState, true);


		startAlphaAnim();


		hideTipArrow();

		mBackgroundAlphaView.setVisibility(INVISIBLE);
		mUpSlidePanelView.setVisibility(INVISIBLE);

		mViewState = STATE_EXPANDING;
		mUpSlideHelper.onViewStateChanged(mViewState);

		mUpSlidePanelView.setVisibility(VISIBLE);

		mBackgroundAlpha = 0;
		mBackgroundAlphaView.setAlpha(mBackgroundAlpha);
		mBackgroundAlphaView.setVisibility(VISIBLE);
		EventBus.getDefault().post(new VibrateEvent(1));
	}

	/**
	 * A window that is not MATCH_PARENT in height is treated as already collapsed and finished
	 * without animation. Otherwise the state becomes expanded.
	 */
	public void onExpandFinished2() {
		UpSlideLog.logInfo(TAG, "onExpandFinished()");
		if (getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
			UpSlideLog.logDebug(TAG, "onExpandFinished, current is on collapse finished state");
			collapseWithoutAnim();
		} else {
			mViewState = STATE_EXPANDED;
			mUpSlideHelper.onViewStateChanged(mViewState);
		}
	}

	/**
	 * Dim alpha is the panel length over the panel height, times 0.25. For example, length 200
	 * over 800 gives 0.0625. It is updated only when no animation runs or the panel is flinging.
	 * The state is reported as tip in every case.
	 */
	public void onCollapseToTip(boolean gestureNav) {
		mViewState = STATE_TIP;

		int distance = mUpSlidePanelView.getPanelLength();
		if (!isAnimating() || isPanelAtEdge()) {
			mBackgroundAlpha = (float) distance / mStatusBarHeight * BG_MAX_ALPHA;
			setBackgroundAlpha(mBackgroundAlpha);
		}

		mUpSlideHelper.onViewStateChanged(STATE_TIP);
	}

	/**
	 * Clamps only from above. What is shown still waits for the fade animation, as the smaller of
	 * the two.
	 */
	public void setBackgroundAlpha(float alpha) {
		mBackgroundAlpha = alpha;

		if (mBackgroundAlpha > BG_MAX_ALPHA) {
			mBackgroundAlpha = BG_MAX_ALPHA;
		}

		mBackgroundAlphaView.setAlpha(Math.min(mAnimatedAlpha, mBackgroundAlpha));
	}

	/**
	 * Returns the alpha the dim view shows now, not the target in mBackgroundAlpha.
	 */
	public float getBackgroundAlpha() {
		return mBackgroundAlphaView.getAlpha();
	}

	public void onCollapseStarted2() {
		UpSlideLog.logInfo(TAG, "onCollapseStarted()");
		mViewState = STATE_DRAG;
		mUpSlideHelper.onViewStateChanged(mViewState);
	}

	public void collapseWithoutAnim() {
		finishCollapse(false);
	}

	/**
	 * applyState is forced to hide the window before the panel is parked one screen length past
	 * its docked edge. The state is set to collapsed before it is reported, and content alpha is
	 * restored. The stored exit pattern is reported once and cleared. rotate only affects the log
	 * line.
	 */
	private void finishCollapse(boolean rotate) {
		UpSlideLog.logInfo(TAG, "onCollapseFinished()");

		State newState = mState.copy();
		newState.expand = false;
		applyState(newState, true);

		EventBus.getDefault().send(new HideTuningViewEvent(1));
		NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(mContext);
		if (mAlphaAnimator != null && mAlphaAnimator.isRunning()) {
			mAlphaAnimator.cancel();
		}

		switch (mCurrRotation) {
			case Surface.ROTATION_0:
				mUpSlidePanelView.setTranslationY(mScreenHeight);
				mUpSlidePanelView.setTranslationX(0);
				break;

			case Surface.ROTATION_90:
				mUpSlidePanelView.setTranslationX(mScreenWidth);
				mUpSlidePanelView.setTranslationY(0);
				break;

			case Surface.ROTATION_270:
				if (navigationConfig.shouldPreventAccident()) {
					mUpSlidePanelView.setTranslationX(mScreenWidth);
					mUpSlidePanelView.setTranslationY(0);
				} else {
					mUpSlidePanelView.setTranslationX(-mScreenWidth);
					mUpSlidePanelView.setTranslationY(0);
				}

				break;

			default:
				break;
		}

		UpSlideLog.logDebug(TAG, "UpdateLayoutParamsRunnable >>> rotationChanged: " + rotate);

		mViewState = STATE_COLLAPSED;
		mUpSlidePanelView.setVisibility(INVISIBLE);

		mBackgroundAlphaView.setVisibility(GONE);
		mUpSlideHelper.onViewStateChanged(mViewState);

		restoreBackgroundAlpha();

		if (mRecentDummyView != null && mRecentDummyView.isDownEnough()) {
			mRecentDummyView.notifyReleased();
		}

		if (mPreparePattern != -1) {
			reportExit(mPreparePattern);
			mPreparePattern = -1;
		}
	}

	/**
	 * Caches the new rotation and re-derives edge width, sizes, panel direction, key order and
	 * clip. Custom gesture navigation uses the landscape bar height outside 0 and 180. An open
	 * panel is dropped with touches blocked until the next UP, CANCEL or collapsed DOWN.
	 * finishCollapse runs in every case.
	 */
	public void onRotationChanged(int rotation) {
		UpSlideLog.logInfo(TAG, "onRotationChanged, curr is " + mCurrRotation +
				", new is " + rotation);
		mCurrRotation = rotation;
		float density = mContext.getResources().getDisplayMetrics().density;

		if (NavigationConfiguration.getInstance(mContext).isGestureNavCustom()) {
			if (mCurrRotation == Surface.ROTATION_0 || mCurrRotation == Surface.ROTATION_180) {
				edgeTouchWidth = (int) (density * SideSlideBar.bottomBarHeight);
			} else {
				edgeTouchWidth = (int) (density * SideSlideBar.bottomBarLandscapeHeight);
			}
		} else {
			edgeTouchWidth = (int) (density * SideSlideBar.bottomBarHeight);
		}

		refreshDimens();

		if (mUpSlidePanelView != null) {
			mUpSlidePanelView.setPanelDirection(rotation);
		}

		if (mNavigationConfiguration != null) {
			mNavigationConfiguration.setKeysOrderMode(rotation);
		}

		restoreBackgroundAlpha();

		updateClipBounds();
		if (mIsTipArrowShowing) {
			hideTipArrow();
		}

		if (mViewState != STATE_COLLAPSED) {
			mCurrTouchEffective = false;
			hideNoAnim();
		}

		finishCollapse(true);
	}

	/**
	 * Clips the dim view so a nav-bar-sized strip is left uncovered in standard mode: the bottom
	 * in 0, the right in 90, and the right or left in 270. For example, 1080 by 2400 with a 126
	 * bar gives Rect(0, 0, 1080, 2274) in portrait. 180 keeps the previous clip.
	 */
	public void updateClipBounds() {
		if (mBackgroundAlphaView == null) {
			return;
		}

		int toolbarWidth = 0;
		if (mNavigationConfiguration.isStandardMode()) {
			toolbarWidth = mDimenUtils.getNavBarSize();
		}

		switch (mCurrRotation) {
			case Surface.ROTATION_0:
				mBackgroundAlphaView.setClipBounds(new Rect(0, 0, mDimenUtils.getDisplayWidth(),
						mDimenUtils.getDisplayHeight() - toolbarWidth));
				break;

			case Surface.ROTATION_90:
				mBackgroundAlphaView.setClipBounds(new Rect(0, 0, mDimenUtils.getDisplayWidth() - toolbarWidth,
						mDimenUtils.getDisplayHeight()));
				break;

			case Surface.ROTATION_270:
				if (mNavigationConfiguration.shouldPreventAccident()) {
					mBackgroundAlphaView.setClipBounds(new Rect(0, 0, mDimenUtils.getDisplayWidth() - toolbarWidth,
							mDimenUtils.getDisplayHeight()));
				} else {
					mBackgroundAlphaView.setClipBounds(new Rect(toolbarWidth, 0, mDimenUtils.getDisplayWidth(),
							mDimenUtils.getDisplayHeight()));
				}

				break;

			default:
				break;
		}
	}

	/**
	 * mStatusBarHeight takes the panel height and mNavBarHeight the switcher area height.
	 * onCollapseToTip divides by the former.
	 */
	private void refreshDimens() {
		if (mDimenUtils == null) {
			UpSlideLog.logWarn(TAG, "refreshDimens error! mDimenUtils is null!");
		} else {
			mScreenWidth = mDimenUtils.getDisplayWidth();
			mScreenHeight = mDimenUtils.getDisplayHeight();
			mStatusBarHeight = mDimenUtils.getPanelHeight();
			mNavBarHeight = mDimenUtils.getSwitcherAreaHeight();
		}
	}

	/**
	 * Sends the reset message that re-enables touches and collapses, replacing any still queued.
	 */
	public void postExpandMessage() {
		mHandler.removeMessages(POST_RESET_MSG);
		mHandler.sendEmptyMessage(POST_RESET_MSG);
	}

	public void postCollapseMessage() {
		mHandler.removeMessages(POST_HIDE_NO_ANIM_MSG);
		mHandler.sendEmptyMessage(POST_HIDE_NO_ANIM_MSG);
	}

	/**
	 * Because of operator precedence the whole conjunction picks the branch. A long press under
	 * gesture navigation outside standard mode asks the helper with (true, false), and every other
	 * case with (true, true).
	 */
	public boolean isExpandDisabled3(boolean isLongPress) {
		return isLongPress && mNavigationConfiguration.isGestureEnabled()
				&& !mNavigationConfiguration.isStandardMode() ? mUpSlideHelper.isExpandDisabled2(true, false)
				: mUpSlideHelper.isExpandDisabled2(true, true);
	}

	/**
	 * These four report false when the panel view is null.
	 */
	public boolean isAnimating() {
		return mUpSlidePanelView == null ? false : mUpSlidePanelView.isAnimating();
	}

	public boolean hasPanelCollapsing() {
		return mUpSlidePanelView == null ? false : mUpSlidePanelView.isSlideAnimating();
	}

	public boolean isPanelInAnim() {
		return mUpSlidePanelView == null ? false : mUpSlidePanelView.isExpandAnimating();
	}

	public boolean isPanelAtEdge() {
		return mUpSlidePanelView == null ? false : mUpSlidePanelView.isFlinging();
	}

	/**
	 * Under gesture navigation the controller animates open or closed at 0. Otherwise reset opens
	 * the panel and collapsePanel closes it.
	 */
	private void updatePanelVisibility(boolean visibility) {
		if (mUpSlidePanelView != null) {
			if (SideSlideController.getInstance(mContext).isGestureNavigation()) {
				if (visibility) {
					SideSlideController.getInstance(mContext).animateToExpanded();
				} else {
					SideSlideController.getInstance(mContext).animateToCollapsed(0f);
				}
			} else {
				if (visibility) {
					mUpSlidePanelView.reset();
				} else {
					mUpSlidePanelView.collapsePanel();
				}
			}
		}
	}

	/**
	 * Only forwards the release velocity to the panel's fling.
	 */
	private void setPanelAlpha(float velocity) {
		if (mUpSlidePanelView != null) {
			mUpSlidePanelView.fling(velocity);
		}
	}

	/**
	 * True when the point is within the panel's total height of the edge the panel docks to. For
	 * example, a 2400 screen with a 900 panel gives y at 1500 or more in portrait. Gesture
	 * navigation asks the helper's side-slide hit test instead. 180 gives false.
	 */
	private boolean isInPanelEdgeArea(float x, float y) {
		boolean res = true;

		if (SideSlideController.getInstance(mContext).isGestureNavigation()) {
			res = mUpSlideHelper.isTouchOnSideSlide(x,y);
		} else {
			NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(mContext);
			int height = mDimenUtils.getPanelTotalHeight();

			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					res = (y >= (mScreenHeight - height));
					break;

				case Surface.ROTATION_90:
					res = (x >= (mScreenWidth - height));
					break;

				case Surface.ROTATION_270:
					if (navigationConfig.shouldPreventAccident()) {
						res = (x >= (mScreenWidth - height));
					} else {
						res = (x <= height);
					}

					break;

				default:
					res = false;
					break;
			}
		}

		return res;
	}

	private boolean isOutsidePanel(float x, float y) {
		return !isInPanelEdgeArea(x, y);
	}

	/**
	 * A strip as deep as the nav bar inset along the docked edge. It applies only while expanded.
	 */
	private boolean isInRecentsEdge(float x, float y) {
		boolean res = true;
		if (mViewState != STATE_EXPANDED) {
			return false;
		}

		NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(mContext);
		int inset = mDimenUtils.getNavBarInset();
		switch (mCurrRotation) {
			case Surface.ROTATION_0:
				res = (y >= (mScreenHeight - inset));
				break;

			case Surface.ROTATION_90:
				res = (x >= (mScreenWidth - inset));
				break;

			case Surface.ROTATION_270:
				if (navigationConfig.shouldPreventAccident()) {
					res = (x >= (mScreenWidth - inset));
				} else {
					res = (x <= inset);
				}
				break;

			default:
				res = false;
				break;
		}

		return res;
	}

	/**
	 * True only inside the panel area and in its margins. That means beside the panel across the
	 * edge, outside margin to margin plus its width or height, or in the band between the bottom
	 * offset and the nav bar inset from the docked edge.
	 */
	private boolean isInPanelSideMargin(float x, float y) {
		boolean res = true;
		if (mViewState != STATE_EXPANDED) {
			return false;
		}

		int margin = mDimenUtils.getOutlineMargin();
		boolean isInPanelEdgeRes = isInPanelEdgeArea(x, y);
		boolean insideMarginRes = false;
		switch (mCurrRotation) {
			case Surface.ROTATION_0:
				insideMarginRes = (x < margin) || (x > (margin + mUpSlidePanelView.getWidth()))
						|| (y > (mScreenHeight - mDimenUtils.getBottomOffset()) && y < (mScreenHeight - mDimenUtils.getNavBarInset()));
				break;

			case Surface.ROTATION_90:
				insideMarginRes = (y < margin) || (y > (margin + mUpSlidePanelView.getHeight()))
						|| (x > (mScreenWidth - mDimenUtils.getBottomOffset()) && x < (mScreenWidth - mDimenUtils.getNavBarInset()));
				break;

			case Surface.ROTATION_270:
				if (mNavigationConfiguration.shouldPreventAccident()) {
					insideMarginRes = (y < margin) || (y > (margin + mUpSlidePanelView.getHeight()))
							|| (x > (mScreenWidth - mDimenUtils.getBottomOffset()) && x < (mScreenWidth - mDimenUtils.getNavBarInset()));
				} else {
					insideMarginRes = (y < margin) || (y > (margin + mUpSlidePanelView.getHeight()))
							|| (x > (mDimenUtils.getNavBarInset()) && x < (mDimenUtils.getBottomOffset()));
				}
				break;

			default:
				insideMarginRes = false;
				break;
		}
		res = isInPanelEdgeRes && insideMarginRes;
		return res;
	}

	/**
	 * The edgeTouchWidth strip along the docked edge, checked only while expanded.
	 */
	private boolean isInsideTipArea(float x, float y) {
		boolean res = true;
		if (mViewState != STATE_EXPANDED) {
			return false;
		}

		switch (mCurrRotation) {
			case Surface.ROTATION_0:
				res = (y >= (mScreenHeight - edgeTouchWidth));
				break;

			case Surface.ROTATION_90:
				res = (x >= (mScreenWidth - edgeTouchWidth));
				break;

			case Surface.ROTATION_270:
				if (mNavigationConfiguration.shouldPreventAccident()) {
					res = (x >= (mScreenWidth - edgeTouchWidth));
				} else {
					res = (x <= edgeTouchWidth);
				}
				break;

			default:
				res = false;
				break;
		}
		return res;
	}

	public boolean isInsideFirstArea(final float x, final float y) {
		return mUpSlideHelper.isTouchOnNavBar(x, y);
	}

	private boolean isInsideTopArea(float x, float y) {
		return mUpSlideHelper.isTouchOnPanelEdge(x, y);
	}

	public boolean isInsideSecondArea(final float x, final float y) {
		return mUpSlideHelper.isTouchOnLeftEdge(x, y);
	}

	public boolean isInsideThirdArea(final float x, final float y) {
		return mUpSlideHelper.isTouchOnRightEdge(x, y);
	}

	/**
	 * Builds the button rectangle from its location in the window and its measured size, then
	 * tests the truncated point against it.
	 */
	private boolean isInsidePinningBtn(float x, float y) {
		int[] location = new int[2];
		mScreenPinningBtn.getLocationInWindow(location);
		Rect touchable = new Rect(location[0], location[1], location[0]
				+ mScreenPinningBtn.getMeasuredWidth(), location[1]
				+ mScreenPinningBtn.getMeasuredHeight());
		return touchable.contains((int) x, (int) y);
	}

	/**
	 * Unlike the other edge tests the bounds here are strict. Custom gesture navigation checks the
	 * bottom strip whatever the rotation.
	 */
	public boolean isInsideEdge(float x, float y) {
		boolean res = true;
		NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(mContext);

		int width = edgeTouchWidth;

		if (navigationConfig.isGestureNavCustom()) {
			res = y > mScreenHeight - width;
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					res = (y > (mScreenHeight - width));
					break;

				case Surface.ROTATION_90:
					res = (x > (mScreenWidth - width));
					break;

				case Surface.ROTATION_270:
					if (navigationConfig.shouldPreventAccident()) {
						res = (x > (mScreenWidth - width));
					} else {
						res = (x < width);
					}
					break;

				default:
					res = false;
					break;
			}
		}

		return res;
	}

	/**
	 * While collapsed the move must pass the threshold toward opening. For example, in portrait
	 * with a threshold of 42, a DOWN at y 2300 needs y below 2258. Once open, either direction
	 * counts. Custom gesture mode only passes while collapsed, and 180 never passes.
	 */
	public boolean isSwipeBeyondThreshold(float downX, float downY, float x, float y) {
		boolean res = false;
		NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(mContext);
		int threshold = swipeThreshold;

		if (mCurrSwipeBeyondLargeSlop) {
			threshold = swipeThresholdLarge;
		}

		if (navigationConfig.isGestureNavCustom()) {
			if (mViewState == STATE_COLLAPSED) {
				res = (threshold < (downY - y));
			}
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					if (mViewState == STATE_COLLAPSED) {
						res = threshold < (downY - y);
					} else {
						res = threshold < Math.abs(downY - y);
					}
					break;

				case Surface.ROTATION_90:
					if (mViewState == STATE_COLLAPSED) {
						res = threshold < (downX - x);
					} else {
						res = threshold < Math.abs(downX - x);
					}
					break;

				case Surface.ROTATION_270:
					if (navigationConfig.shouldPreventAccident()) {
						if (mViewState == STATE_COLLAPSED) {
							res = (threshold < (downX - x));
						} else {
							res = threshold < Math.abs(downX - x);
						}
					} else {
						if (mViewState == STATE_COLLAPSED) {
							res = threshold < (x - downX);
						} else {
							res = threshold < Math.abs(x - downX);
						}
					}
					break;

				default:
					break;
			}
		}

		return res;
	}

	/**
	 * The slope limit is 1 by default, or tan of POINT_ANGLE, about 0.577, under default gesture
	 * navigation outside zone 1. Portrait needs |dy|/|dx| above the limit: dx 30 with dy 40 gives
	 * 1.33, which is valid. Landscape needs it below. dx of 0 gives infinity, and a point that has
	 * not moved gives NaN, which fails both tests.
	 */
	private boolean isSwipeDirectionValid(float x, float y) {
		boolean res = true;
		double angle = 1.0;
		if (mNavigationConfiguration.isGestureEnabled() && getZone(mInitialX, mInitialY) != 1
				&& mNavigationConfiguration.isGestureNavDefault()) {
			angle = Math.tan(POINT_ANGLE);
		}

		if (mNavigationConfiguration.isGestureNavCustom()) {
			res = Math.abs(y - mInitialY) / Math.abs(x - mInitialX) > angle;
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					res = Math.abs(y - mInitialY) / Math.abs(x - mInitialX) > angle;
					break;
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					res = Math.abs(y - mInitialY) / Math.abs(x - mInitialX) < angle;
					break;
				default:
					res = false;
					break;
			}
		}
		return res;
	}

	/**
	 * The ternary decides. For a non-long press outside standard mode the setting alone decides.
	 * Otherwise it also needs gesture navigation off. Without an observer the result is false.
	 */
	public boolean shouldShowTipArrow(boolean isLongPress) {
		boolean res = false;
		if (mSettingsObserver != null) {
			boolean enabled = mSettingsObserver.isEnabled();
			res = !isLongPress && !mNavigationConfiguration.isStandardMode() ? enabled
					: !mNavigationConfiguration.isGestureEnabled() && enabled;
		}

		return res;
	}

	/**
	 * The distance d from the docked edge to the finger follows one-to-one up to the panel height
	 * plus 81. Past that it becomes sqrt(d - h) * 9 + h, which is continuous because sqrt(81) * 9
	 * = 81. For example, h 900 and d 1300 give 1080, so in a 2400 screen the panel sits at 1320.
	 * In 270 without prevent-accident the raw x is damped and the translation is kept at or below
	 * 0.
	 */
	private void updateExpandTranslation(float x, float y) {
		float translateY = 0f;

		int height = mDimenUtils.getPanelTotalHeight();
		if (mNavigationConfiguration.isGestureNavCustom()) {
			translateY = mScreenHeight - y;

			if (translateY > height + 81) {
				translateY = (float) Math.sqrt(translateY - height) * 9.0f + height;
			} else if (translateY < 0.0f) {
				translateY = 0.0f;
			}

			mUpSlidePanelView.setTranslationX(0);
			mUpSlidePanelView.setTranslationY(Math.max(0, (mScreenHeight - translateY)));
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					translateY = mScreenHeight - y;

					if (translateY > height + 81) {
						translateY = (float) Math.sqrt(translateY - height) * 9.0f + height;
					} else if (translateY < 0.0f) {
						translateY = 0.0f;
					}

					mUpSlidePanelView.setTranslationY(Math.max(0, (mScreenHeight - translateY)));
					break;

				case Surface.ROTATION_90:
					translateY = mScreenWidth - x;

					if (translateY > height + 81) {
						translateY = (float) Math.sqrt(translateY - height) * 9.0f + height;
					} else if (translateY < 0.0f) {
						translateY = 0.0f;
					}

					mUpSlidePanelView.setTranslationX(Math.max(0, (mScreenWidth - translateY)));
					break;

				case Surface.ROTATION_270:
					if (NavigationConfiguration.getInstance(mContext).shouldPreventAccident()) {
						translateY = mScreenWidth - x;

						if (translateY > height + 81) {
							translateY = (float) Math.sqrt(translateY - height) * 9.0f + height;
						} else if (translateY < 0.0f) {
							translateY = 0.0f;
						}

						mUpSlidePanelView.setTranslationX(Math.max(0, (mScreenWidth - translateY)));
					} else {
						if (x > height + 81) {
							x = (float) Math.sqrt(x - height) * 9.0f + height;
						} else if (x < 0.0f) {
							x = 0.0f;
						}

						mUpSlidePanelView.setTranslationX(Math.min(0,-mScreenWidth + x));
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Adds the finger's step to the panel's translation, but only a third of it once the panel
	 * shows at least its full height. For example, dy -30 moves it by -10. Right-docked and
	 * bottom-docked panels are kept at 0 or more, and a left-docked one at 0 or less.
	 */
	private void updateSwipeTranslation(float dx, float dy) {
		float translateY = 0.0f;

		int height = mDimenUtils.getPanelTotalHeight();
		if (mNavigationConfiguration.isGestureNavCustom()) {
			translateY = mUpSlidePanelView.getTranslationY() + dy;
			if (mScreenHeight - mUpSlidePanelView.getTranslationY() >= height) {
				// Damp the drag once the panel is fully revealed.
				translateY = mUpSlidePanelView.getTranslationY() + dy / 3f;
			}

			mUpSlidePanelView.setTranslationX(0);
			mUpSlidePanelView.setTranslationY(Math.max(0, translateY));
		} else {
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					translateY = mUpSlidePanelView.getTranslationY() + dy;
					if (mScreenHeight - mUpSlidePanelView.getTranslationY() >= height) {
						// Damp the drag once the panel is fully revealed.
						translateY = mUpSlidePanelView.getTranslationY() + dy / 3f;
					}

					mUpSlidePanelView.setTranslationY(Math.max(0, translateY));
					break;

				case Surface.ROTATION_90:
					translateY = mUpSlidePanelView.getTranslationX() + dx;
					if (mScreenWidth - mUpSlidePanelView.getTranslationX() >= height) {
						// Damp the drag once the panel is fully revealed.
						translateY = mUpSlidePanelView.getTranslationX() + dx / 3f;
					}

					mUpSlidePanelView.setTranslationX(Math.max(0, translateY));
					break;

				case Surface.ROTATION_270:
					float tmp = mUpSlidePanelView.getTranslationX();
					if (NavigationConfiguration.getInstance(mContext).shouldPreventAccident()) {
						translateY = mUpSlidePanelView.getTranslationX() + dx;
						if (mScreenWidth - mUpSlidePanelView.getTranslationX() >= height) {
							// Damp the drag once the panel is fully revealed.
							translateY = mUpSlidePanelView.getTranslationX() + dx / 3f;
						}

						mUpSlidePanelView.setTranslationX(Math.max(0, translateY));
					} else {
						translateY = mUpSlidePanelView.getTranslationX() + dx;
						if (-mScreenWidth + height < mUpSlidePanelView.getTranslationX()) {
							// Damp the drag once the panel is fully revealed.
							translateY = mUpSlidePanelView.getTranslationX() + dx / 3f;
						}

						mUpSlidePanelView.setTranslationX(Math.min(0, translateY));
					}

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Gestures that began on an open panel always pass. Others need the offset from DOWN along the
	 * docked axis to exceed swipeThreshold, with the vertical axis used for 0, 180 and custom
	 * gesture mode.
	 */
	private boolean isSwipeLargeEnough(float dx, float dy) {
		boolean ret = true;

		if (mLastViewStateOnDown != STATE_EXPANDED) {
			if ((mCurrRotation == Surface.ROTATION_0
					|| mCurrRotation == Surface.ROTATION_180
					|| mNavigationConfiguration.isGestureNavCustom())) {
				ret = Math.abs(dy) > swipeThreshold;
			} else {
				ret = Math.abs(dx) > swipeThreshold;
			}
		}

		return ret;
	}

	/**
	 * Parks the panel off screen, hides the dim view and reports collapsed, but does not touch
	 * mState or the window's visibility. Each caller here follows it with finishCollapse for that.
	 * A running panel animation is first handed to expandPanel.
	 */
	private void hideNoAnim() {
		if (STATE_COLLAPSED == mViewState) {
			return;
		}

		if (mUpSlidePanelView != null) {
			UpSlideLog.logInfo(TAG, "perform hide, no anim!");
			mHandler.removeMessages(POST_EXPAND_MSG);

			if (mUpSlidePanelView.isAnimating()) {
				mUpSlidePanelView.expandPanel();
			}

			EventBus.getDefault().send(new HideTuningViewEvent(1));
			switch (mCurrRotation) {
				case Surface.ROTATION_0:
					mUpSlidePanelView.setTranslationY(+mScreenHeight);
					break;

				case Surface.ROTATION_90:
					mUpSlidePanelView.setTranslationX(+mScreenWidth);
					break;

				case Surface.ROTATION_270:
					if (mNavigationConfiguration != null
							&& mNavigationConfiguration.shouldPreventAccident()) {
						mUpSlidePanelView.setTranslationX(+mScreenWidth);
					} else {
						mUpSlidePanelView.setTranslationX(-mScreenWidth);
					}

					break;

				default:
					break;
			}

			mBackgroundAlphaView.setVisibility(GONE);
			mViewState = STATE_COLLAPSED;
			mUpSlideHelper.onViewStateChanged(mViewState);
			mUpSlidePanelView.invalidate();
		}
	}

	public boolean isTipArrowShowing() {
		return mIsTipArrowShowing;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}

	/**
	 * Does nothing while an arrow is showing. The arrow hides itself after 3000 ms through
	 * HIDE_ARROW_MSG. The direction code is 2 for 90, and for 270 with prevent-accident. It is 1
	 * for 270 otherwise, and 4 for 0, 180 and custom gesture mode.
	 */
	public void showTipArrow(int tipTarget) {
		UpSlideLog.logInfo(TAG, "showTipArrow");
		if (!mIsTipArrowShowing) {
			mIsTipArrowShowing = true;

			mHandler.removeMessages(HIDE_ARROW_MSG);
			mHandler.sendEmptyMessageDelayed(HIDE_ARROW_MSG, 3000);
			int rotation = 2;
			if (!NavigationConfiguration.getInstance(mContext).isGestureNavCustom()) {
				if (mCurrRotation != Surface.ROTATION_90) {
					if (mCurrRotation == Surface.ROTATION_270) {
						if (!mNavigationConfiguration.shouldPreventAccident()) {
							rotation = 1;
						}
					} else {
						rotation = 4;
					}
				}
			} else {
				rotation = 4;
			}

			mTipArrowTarget = tipTarget;
			EventBus.getDefault().post(new ShowBottomSlideArrowEvent(rotation, tipTarget));
		}
	}

	/**
	 * Clears the target and the pending timeout before posting the hide event, so a later
	 * showTipArrow starts fresh.
	 */
	public void hideTipArrow() {
		UpSlideLog.logInfo(TAG, "hideTipArrow, mIsTipArrowShowing = " + mIsTipArrowShowing);
		if (mIsTipArrowShowing) {
			mIsTipArrowShowing = false;
			mTipArrowTarget = -1;
			mHandler.removeMessages(HIDE_ARROW_MSG);
			EventBus.getDefault().post(new HideArrowEvent());
		}
	}

	/**
	 * Matches by zone only, so any touch in the arrow's third counts.
	 */
	public boolean isTouchTipArrow(float x, float y) {
		boolean res = false;
		if (mIsTipArrowShowing) {
			res = getZone(x, y) == mTipArrowTarget;
			UpSlideLog.logInfo(TAG, "isTouchTipArrow = " + res);
		}

		return res;
	}

	/**
	 * Puts the helper's content view back to full opacity.
	 */
	private void restoreBackgroundAlpha() {
		View contentView = mUpSlideHelper.getContentView();
		if (contentView != null && contentView.getAlpha() != 1f) {
			contentView.setAlpha(1f);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// The helper sees the new configuration before this view's own handling.
		UpSlideLog.logInfo(TAG, "onConfigurationChanged");
		if (mUpSlideHelper != null) {
			mUpSlideHelper.updateConfiguration(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	public void resetAndCollapse() {
		hideNoAnim();
		finishCollapse(false);
	}

	public int getCurrentRotation() {
		return mCurrRotation;
	}

	public UpSlideHelper getUpSlideHelper() {
		return mUpSlideHelper;
	}

	public NavigationConfiguration getNavigationConfig() {
		return mNavigationConfiguration;
	}

	public boolean dispatchTouchWithFeedback(final MotionEvent ev) {
		return dispatchTouch(ev, false);
	}

	private boolean mConsumedTouch = true;
	private boolean mTouched = false;

	/**
	 * Which path owns the gesture is decided at DOWN. A collapsed panel sends the whole gesture to
	 * handleTouch. Otherwise only the UP acts, dismissing the tuning view or vibrating and
	 * collapsing, and the result is false.
	 */
	public boolean dispatchTouch(final MotionEvent ev, boolean fromKey) {
		boolean consumed = false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mConsumedTouch = (mViewState == STATE_COLLAPSED);
			vibrateIfNeeded();
		}

		if (mConsumedTouch) {
			consumed = handleTouch(ev, fromKey);
		} else {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				if (isFineTuning) {
					EventBus.getDefault().send(new HideTuningViewEvent(2));
				} else {
					EventBus.getDefault().post(new VibrateEvent(1));
					performCollapse();
				}
			}
		}

		return consumed;
	}

	/**
	 * Vibrates on DOWN only with haptic feedback on and default or style 1 gesture navigation.
	 */
	private void vibrateIfNeeded() {
		if (isHapticFeedbackEnabled()) {
			if (mNavigationConfiguration.isGestureNavDefault() ||
					mNavigationConfiguration.isGestureNavStyle1()) {
				EventBus.getDefault().post(new VibrateEvent(1));
			}
		}
	}

	/**
	 * Keeps the previous and current activity. The camera flag is true for the camera package, and
	 * for one named activity of a second package. Any other activity of that second package clears
	 * it.
	 */
	public void onTopActivityChanged(String pkg, String activity) {
		mPreComponent = mCurrComponent;
		mCurrComponent = activity;

		mUpSlideHelper.toggleUpSlideIfNeeded(activity);
		if("com.android.camera".equals(pkg)){
			mUpSlideHelper.toggleInCamera(true);
		}else{
			mUpSlideHelper.toggleInCamera(false);
		}

		if("com.vivo.vtouch".equals(pkg)){
			if("com.vivo.vcamera.ui.CameraActivity".equals(activity)){
				mUpSlideHelper.toggleInCamera(true);
			}else{
				mUpSlideHelper.toggleInCamera(false);
			}
		}
	}

	/**
	 * Dims the pinning button to 0.3 while the keyguard is locked. It runs on mHandler, so the
	 * view is changed on that thread.
	 */
	private Runnable mUpdateStateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mKeyguardLocked) {
				mScreenPinningBtn.setAlpha(0.3f);
			} else {
				mScreenPinningBtn.setAlpha(1.0f);
			}

			if (mKeyguardFirstUpdate) {
				mKeyguardFirstUpdate = false;
			}
		}
	};

	public void onKeyguardStateChanged() {
		mKeyguardState = mUpSlideHelper.isKeyguardShowing();
		mKeyguardLocked = mUpSlideHelper.isKeyguardLocked();
		UpSlideLog.logDebug(TAG, "onKeyguardStateChanged >> isKeyguardShowing = " + mKeyguardState +
				" mIsKeyguardLocked = " + mKeyguardLocked);
		mHandler.post(mUpdateStateRunnable);
	}

	public void setEnableOnKeyguard(boolean enable) {
		UpSlideLog.logDebug(TAG, "setEnableOnKeyguard >>> enableOnKeyguard = " + enable);
		mEnableOnKeyguard = enable;
	}

	public boolean isFullScreen() {
		return mUpSlideHelper.isSideSlideVisible();
	}

	/**
	 * Sends one collect record with exit flag 1, the pattern as text, and 1 or 0 for whether the
	 * side slide is visible.
	 */
	public void reportExit(int pattern) {
		HashMap<String, String> params = new HashMap<String, String>(3);
		params.put("exit_up_slide", "1");
		params.put("pattern", pattern + "");
		params.put("full_sreen", isFullScreen() ? "1" : "0");
		CollectDataHelper.getInstance(mContext).collect("1063", "106390", params);
	}

	public View getBackgroundAlphaView() {
		return mBackgroundAlphaView;
	}

	public void resetPinningIcon() {
		if (mScreenPinningBtn != null) {
			mScreenPinningBtn.setImageResource(R.drawable.icon_recents_screen_pinning);
		}
	}

	/**
	 * Both callers pass force, so the window's visibility is set on every call even when expand is
	 * unchanged.
	 */
	private void applyState(State state, boolean force) {
		if (mState.isSameExpand(state) && !force) {
			return;
		}

		mState = state;
		setVisibility(mState.isExpand() ? VISIBLE : GONE);

		UpSlideLog.logDebug(TAG, "applyState: mState=" + mState);
	}

	/**
	 * Called on each DOWN the gesture detector takes: a new gesture starts with touches valid.
	 */
	public void prepareTouch() {
		mCurrTouchEffective = true;
	}

	public void hidePanel() {
		performCollapse();
	}

	/**
	 * Shows or hides the window. A hide with collapse set also drops an open panel at once.
	 */
	public void updateVisibility(boolean shown, boolean collapse) {
		if (!shown && collapse) {
			// Dropping the panel before going GONE keeps the view state and panel position
			// consistent for the next show.
			resetAndCollapse();
		}
		setVisibility(shown ? VISIBLE : GONE);
	}

	/**
	 * Opens the panel, or closes it with its animation.
	 */
	public void setShown(boolean shown) {
		if (shown) {
			performExpand(false, false);
		} else {
			performCollapse();
		}
	}

	/**
	 * Shows the window, or collapses the panel: without animation now, or by message when
	 * delayed.
	 */
	public void updateState(boolean shown, boolean delayed) {
		if (shown) {
			setVisibility(VISIBLE);
		} else if (delayed) {
			postCollapseMessage();
		} else {
			resetAndCollapse();
		}
	}

	public void onCollapseFinished() {
		hideTipArrow();
	}

	public void onEnterNavigationMode() {
		mCurrTouchEffective = true;
	}

	public void onExitNavigationMode() {
		hideTipArrow();
		resetAndCollapse();
	}

	public void onSpsClicked() {
		performCollapse();
	}

	public void refreshResources() {
		resetPinningIcon();
		refreshDimens();
		updateClipBounds();
	}

	public void updateOffset(int offset) {
		// Forwards the offset to the panel's translateY with false.
		mUpSlidePanelView.translateY(offset, false);
	}

	/**
	 * While an icon is dragged the dummy view that carries it is brought to the front.
	 */
	public void setIconDragging(boolean dragging) {
		setPanelFocusable(dragging);
	}

	/**
	 * The shortcut center's animation moves the panel view, which puts the state to tip; when it
	 * ends the panel is open again and takes touches as expanded.
	 */
	public void onContentAnimationEnd() {
		updateClipBounds();
		// Clip bounds are refreshed first, since the shortcut animation may have moved the panel.
		if (mViewState == STATE_TIP) {
			onExpandFinished2();
		}
	}
}
