/*
 * Keeps one lazily created, shared registry of running animations that accepts only
 * ViewPropertyAnimator and Animator objects and ignores duplicates. Callers add an animation when
 * it starts and remove it when it ends. Any removal that leaves the list empty runs the registered
 * empty callback. cancelAll cancels every tracked animation while iterating a snapshot copy. Only
 * instance creation is synchronized; the list itself has no locking.
 */
package com.vivo.upslide.recents.card_recents;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录正在运行的动画，全部移除后执行回调。
 */
public class AnimatorTracker {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AnimatorTracker sInstance;

    /**
     * Typed as Object so both animator kinds fit in one list; entries stay unique because add
     * checks contains first.
     */
    private List<Object> mAnimators = new ArrayList<>();

    // 所有动画都移除后执行的回调。
    private Runnable mEmptyCallback;

    private AnimatorTracker() {
        clear();
    }

    public static AnimatorTracker getInstance() {
        if (sInstance == null) {
            synchronized (AnimatorTracker.class) {
                if (sInstance == null) {
                    sInstance = new AnimatorTracker();
                }
            }
        }
        return sInstance;
    }

    public void clear() {
        mAnimators.clear();
    }

    public int getCount() {
        return mAnimators.size();
    }

    public void setEmptyCallback(Runnable runnable) {
        mEmptyCallback = runnable;
    }

    /**
     * Non-animators and already tracked entries are ignored, so adding the same animator twice
     * still needs only one remove.
     */
    public void add(Object animator){
        if (!isAnimator(animator)){
            return;
        }
        if (!mAnimators.contains(animator)) {
            mAnimators.add(animator);
        }
    }

    /**
     * The empty callback fires whenever the list is empty after the call, even if this animator
     * was never tracked; removing anything from an empty tracker fires it. Non-animator arguments
     * return before that check.
     */
    public void remove(Object animator){
        if (!isAnimator(animator)){
            return;
        }
        if (mAnimators.contains(animator)) {
            mAnimators.remove(animator);
        }
        // 如果没有正在运行的动画，则运行 mEmptyCallback
        if (getCount() == 0 && mEmptyCallback != null){
            mEmptyCallback.run();
        }
    }

    public void cancelAll(){
        // Iterating a copy keeps the loop valid if a cancel triggers a listener that calls remove
        // and shrinks mAnimators meanwhile.
        ArrayList<Object> animators = new ArrayList<>(mAnimators);
        Iterator<Object> iterator = animators.iterator();
        while (iterator.hasNext()){
            Object next = iterator.next();
            if (next instanceof ViewPropertyAnimator){
                ((ViewPropertyAnimator)next).cancel();
            }else if (next instanceof Animator){
                ((Animator)next).cancel();
            }
        }
    }

    // 判断一个对象是否是动画
    private boolean isAnimator(Object object){
        if (object instanceof ViewPropertyAnimator || object instanceof Animator){
            return true;
        }
        return false;
    }

}
