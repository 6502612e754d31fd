/*
 * Moves AnimationController calls, which arrive on binder threads, onto the thread of a given
 * Handler. start ends any pending animation, wraps the new finished callback in a PendingAnimation
 * and passes it to the subclass's applyAnimation. The subclass then calls initialize on it with an
 * AnimatorSet or null; a second call throws. PendingAnimation runs the finished callback at most
 * once, whether the set ends, the set is null, or cancelPending reaches it first. Both cancel and
 * the next start end the current pending animation by running its callback.
 */
package com.vivo.upslide.recents.card_recents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.BinderThread;
import android.support.annotation.UiThread;

import com.vivo.upslide.shared.util.thread.HandlerPoster;
import com.vivo.upslide.shared.system.AnimationController;
import com.vivo.upslide.shared.system.AppTarget;

/**
 * {@link AnimationController} 的实现，把动画的启动和取消投递到给定 Handler 的线程上执行。
 */
@TargetApi(Build.VERSION_CODES.P)
public abstract class TaskAnimationRunner implements AnimationController {

    // 用于执行动画的 Handler
    private final Handler mHandler;
    // 为 true 时使用 HandlerPoster.postAtFront 投递，否则使用 HandlerPoster.post
    private final boolean mUseHandlerPost;

    // 挂起动画的对象
    private PendingAnimation mPendingAnimation;

    /**
     * 构造方法
     *
     * @param handler        执行动画的 Handler
     * @param useHandlerPost 选择投递 {@link #applyAnimation(AppTarget[], PendingAnimation)} 的方式
     */
    public TaskAnimationRunner(Handler handler, boolean useHandlerPost){
        mHandler = handler;
        mUseHandlerPost = useHandlerPost;
    }

    @Override
    @BinderThread
    public void start(AppTarget[] appTargets, Runnable finishedCallback) {
        // Ending the previous request first runs its finished callback, so a superseded animation
        // does not leave its caller without a callback.
        Runnable r = () -> {
            // 如果有挂起的动画，取消它
            cancelPending();
            // 创建新的挂起动画
            mPendingAnimation = new PendingAnimation(finishedCallback);
            //执行动画
            applyAnimation(appTargets, mPendingAnimation);
        };
        if (mUseHandlerPost) {
            HandlerPoster.postAtFront(mHandler, r);
        }else {
            HandlerPoster.post(mHandler, r);
        }
    }

    @Override
    @BinderThread
    public void cancel() {
        HandlerPoster.post(mHandler, this :: cancelPending);
    }

    /**
     * 取消挂起的动画
     */
    @UiThread
    private void cancelPending() {
        if (mPendingAnimation != null) {
            // 执行结束回调
            mPendingAnimation.runEndActionOnce();
            mPendingAnimation = null;
        }
    }

    /**
     * 动画方法
     *
     * @param pendingAnim 创建挂起动画的帮助类
     */
    @UiThread
    public abstract void applyAnimation(AppTarget[] appTargets, PendingAnimation pendingAnim);

    /**
     * 挂起动画
     */
    public static final class PendingAnimation {

        private final Runnable mEndAction;
        private AnimatorSet mAnimatorSet;
        /**
         * Set once the end action has run; runEndActionOnce checks it, so the finished callback
         * runs at most once.
         */
        private boolean mFinished = false;
        private boolean mInitialized = false;

        /**
         * Private, so only the enclosing runner creates instances, inside start.
         */
        private PendingAnimation(Runnable endAction){
            mEndAction = endAction;
        }

        @UiThread
        private void runEndActionOnce() {
            if (!mFinished) {
                mEndAction.run();
                mFinished = true;
            }
        }

        /**
         * 执行动画
         */
        @UiThread
        public void initialize(AnimatorSet animatorSet) {
            // Each PendingAnimation accepts exactly one set; a second initialize throws even if
            // the first set was null.
            if (mInitialized) {
                throw new IllegalStateException("Animation already initialized");
            }
            mInitialized = true;
            mAnimatorSet = animatorSet;
            // A null set means nothing to animate, so the finished callback runs at once.
            if (mAnimatorSet == null) {
                runEndActionOnce();
            }else {
                // Start followed by end jumps every animator to its final values without attaching
                // the listener, so the callback is not run again.
                if (mFinished) {
                    // The end-action has already run. Just update the values.
                    mAnimatorSet.start();
                    mAnimatorSet.end();
                } else {
                    // Animator cancel also reports onAnimationEnd, so both normal end and cancel
                    // of the set go through runEndActionOnce.
                    mAnimatorSet.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            runEndActionOnce();
                        }
                    });
                    mAnimatorSet.start();
                    // 将播放时间推进 16ms
                    mAnimatorSet.setCurrentPlayTime(16);
                }
            }
        }

    }

}
