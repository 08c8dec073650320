/*
 * A bottom panel that slides its content up into view and back down, leaving a strip of
 * mShowHeight pixels showing when hidden. onMeasure binds the first child (an ImageView) as the
 * head and the second as the content, and onLayout places the content below the bottom edge with
 * the head just above it. Dragging the head scrolls the whole view vertically; on release, show()
 * or hide() animates to the nearer end through a Scroller that computeScroll drives. mScrollY
 * records the target state. After show(), a posted Runnable calls hide() once the auto-hide delay
 * has passed.
 */
package com.evrerex.smartlink;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 底部滑动隐藏/显示控件
 *
 */
public class BottomSlideBar extends LinearLayout {
    /**
     * Set in onMeasure only when there are exactly two children; until then both stay null.
     */
    private ImageView mHead;
    private View mContent;
    private Scroller mScroller = null;
    private Handler mHandler = new Handler();
    /**
     * Y of the last touch while the head is being dragged, or -1 when no drag is active.
     * onTouchEvent returns false whenever it is negative.
     */
    private int mStartY = -1;
    /**
     * Target state plus mShowHeight: mShowHeight when hidden and the content height when shown. It
     * always equals the final scroll offset plus mShowHeight. With the one-argument constructor it
     * keeps its -1 start value.
     */
    private int mScrollY = -1;

    /**
     * Delay in milliseconds before show() schedules hide(); zero or less turns the auto-hide off.
     */
    private int mAutoHideTime = 5000;
    private int mShowHeight = 0;
    private boolean mDraggable = true;
    private int mShowIconId = -1;
    private int mHideIconId = -1;

    private Runnable mRunnableHide = new Runnable() {

        @Override
        public void run() {
            hide();
        }

    };

    public BottomSlideBar(Context context) {
        super(context);
    }

    public BottomSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParams(context, attrs);
    }

    public BottomSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initParams(context, attrs);
    }

    private void initParams(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomSlideBar);
        if (a == null) {
            return;
        }

        // Each attribute falls back to the same default as its field initialiser when it is not
        // set in XML.
        mAutoHideTime = a.getInteger(R.styleable.BottomSlideBar_autoHideTime, 5000);
        mShowHeight = a.getDimensionPixelSize(R.styleable.BottomSlideBar_showHeight, 0);
        mDraggable = a.getBoolean(R.styleable.BottomSlideBar_draggable, true);
        mShowIconId = a.getResourceId(R.styleable.BottomSlideBar_showIcon, -1);
        mHideIconId = a.getResourceId(R.styleable.BottomSlideBar_hideIcon, -1);

        a.recycle();

        // Starts in the hidden state: scroll 0 plus the visible strip.
        mScrollY = mShowHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The cast means the first child must be an ImageView. The Scroller is created only once,
        // so later measure passes keep any running animation.
        if (getChildCount() == 2) {
            mHead = (ImageView) getChildAt(0);
            mContent = getChildAt(1);
            if (mScroller == null) {
                mScroller = new Scroller(getContext());
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // With no scroll, the head sits mShowHeight above the bottom edge, and the content begins
        // there and runs past the bottom. Scrolling the view by up to the content height minus
        // mShowHeight raises both into view.
        mHead.layout(0, getMeasuredHeight() - mHead.getMeasuredHeight() - mShowHeight,
                getMeasuredWidth(), getMeasuredHeight() - mShowHeight);
        mContent.layout(0, getMeasuredHeight() - mShowHeight,
                getMeasuredWidth(), getMeasuredHeight() + mContent.getMeasuredHeight() - mShowHeight);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances the animation one frame and requests another draw until the Scroller reports it
        // is done.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
        // Once the animation has settled, the head image follows the state: the hide icon when
        // shown and the show icon when hidden. An icon id of -1 (unset) leaves the image alone.
        if (mScroller.isFinished()) {
            if (mScrollY == mContent.getMeasuredHeight()) {
                if (mHideIconId > 0) {
                    mHead.setImageResource(mHideIconId);
                }
            } else {
                if (mShowIconId > 0) {
                    mHead.setImageResource(mShowIconId);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mStartY = (int) event.getY();
            // only start dragging when the touch lands on the head
            int y = mStartY + mScrollY - mContent.getHeight();
            // A touch counts only when dragging is enabled and the offset falls within the head's
            // height. Otherwise mStartY is reset, and this and later events of the gesture are not
            // consumed. Touching the head cancels a pending auto-hide.
            if (!mDraggable || y < 0 || y > mHead.getHeight()) {
                mStartY = -1;
            } else {
                mHandler.removeCallbacks(mRunnableHide);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (mStartY >= 0) {
                // Brings mScrollY up to the dragged position first, because show() and hide()
                // compute their distance from it.
                mScrollY = getScrollY() + mShowHeight;
                // Snaps to the nearer end. With content 400 and strip 40, the midpoint is 220, so
                // a release at scroll 200 (mScrollY 240) shows the content.
                if (mScrollY > (mContent.getMeasuredHeight() + mShowHeight) / 2) {
                    show();
                } else {
                    hide();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mStartY >= 0) {
                int y = (int) event.getY();
                int dy = y - mStartY;
                // Finger moving up (dy < 0) increases the scroll. The result is clamped to
                // 0..content height minus mShowHeight, e.g. 0..360 for content 400 and strip 40.
                int scrollY = getScrollY() - dy;
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY > mContent.getMeasuredHeight() - mShowHeight) {
                    scrollY = mContent.getMeasuredHeight() - mShowHeight;
                }
                scrollTo(0, scrollY);
                // Storing the new Y makes each move event apply only the increment since the
                // previous one.
                mStartY = y >= 0 ? y : 0;
            }
            break;
        }
        if (mStartY < 0) {
            return false;
        } else {
            return true;
        }
    }

    public void show() {
        // Ignored while an animation runs, so a new one never cuts it short, and before the first
        // measure, when there is no Scroller and no content height yet.
        if (mScroller == null || !mScroller.isFinished()) {
            return;
        }
        // The distance runs from the current target to the shown target, e.g. 400 - 40 = 360 from
        // the hidden state, animated over 500 ms.
        int dy = mContent.getMeasuredHeight() - mScrollY;
        mScroller.startScroll(getScrollX(), getScrollY(), 0, dy, 500);
        mScrollY = mContent.getMeasuredHeight();
        invalidate();

        // The previous hide callback is not removed here. hide() and a touch on the head remove
        // it.
        if (mAutoHideTime > 0) {
            mHandler.postDelayed(mRunnableHide, mAutoHideTime);
        }
    }

    public void hide() {
        if (mScroller != null && !mScroller.isFinished()) {
            return;
        }

        mHandler.removeCallbacks(mRunnableHide);
        // Before the first measure there is no Scroller, so only the target state is updated and
        // no animation runs.
        int dy = mShowHeight - mScrollY;
        mScrollY = mShowHeight;
        if (mScroller != null) {
            mScroller.startScroll(getScrollX(), getScrollY(), 0, dy, 500);
            invalidate();
        }
    }

    public boolean isShow() {
        // Returns false before the content has been bound.
        return mContent != null && mScrollY == mContent.getMeasuredHeight();
    }

    /**
     * Only stores the value; onLayout and the drag bounds read it on their next use.
     */
    public void setShowHeight(int showHeight) {
        mShowHeight = showHeight;
    }
}
