/*
 * Snapshot of the card stack layout that the touch handler reads through getLayoutState: layout
 * mode, horizontal scroll and its limit, offsets, the handled card's top and left position, scale,
 * the task, elevation, pull offset and bounds. copyFrom copies all twelve fields and isSameAs
 * compares all twelve.
 */
package com.vivo.upslide.recents.card_recents;

import android.graphics.Rect;

import com.vivo.upslide.recents.model.Task;

import java.util.Objects;

class TaskStackState {
    /**
     * Layout mode as the touch handler dispatches it: 0 left-right tiles, 1 bottom-top tiles, 2
     * stack, 3 vertical drag; other values get no touch handling.
     */
    public int mType = 0;
    public int mMaxScroll;
    /**
     * In range mScroll lies in -mMaxScroll..0; the touch handler springs values outside that range
     * back to the nearest end.
     */
    public int mScroll;
    public int mStackOffset;
    public int mTaskOffset;
    public int mTopY;
    public int mLeftX;
    public float mScale;
    public Task mTask;
    public float mElevation;
    //拉动任务的位置，0为不拉动，大于0向下拉动，否则向上拉动
    public int mPullOffset;
    public Rect mBounds;

    /**
     * Shallow copy: mTask and mBounds become shared references, so a later change to that Rect
     * shows in both states.
     */
    public void copyFrom(TaskStackState that) {
        this.mType = that.mType;
        this.mMaxScroll = that.mMaxScroll;
        this.mScroll = that.mScroll;
        this.mStackOffset = that.mStackOffset;
        this.mTaskOffset = that.mTaskOffset;
        this.mTopY = that.mTopY;
        this.mLeftX = that.mLeftX;
        this.mScale = that.mScale;
        this.mTask = that.mTask;
        this.mElevation = that.mElevation;
        this.mPullOffset = that.mPullOffset;
        this.mBounds = that.mBounds;
    }

    /**
     * Floats compare with ==, mTask by reference and mBounds with Objects.equals, which treats two
     * null bounds as equal.
     */
    public boolean isSameAs(TaskStackState that){
        return (this.mType == that.mType
                && this.mMaxScroll == that.mMaxScroll
                && this.mScroll == that.mScroll
                && this.mStackOffset == that.mStackOffset
                && this.mTaskOffset == that.mTaskOffset
                && this.mTopY == that.mTopY
                && this.mLeftX == that.mLeftX
                && this.mScale == that.mScale
                && this.mTask == that.mTask
                && this.mElevation == that.mElevation
                && this.mPullOffset == that.mPullOffset
                && Objects.equals(this.mBounds, that.mBounds));
    }
}
