/*
 * Horizontal strip of navigation buttons shown a page at a time: four per page in portrait and six
 * in landscape, out of twelve. onLayout sizes every child to one page slot and scrolls to the
 * stored page start. pageScroll and onScrollEnd step or snap that start by one page. The start
 * index is kept in static fields per orientation, so all instances share it and it survives
 * rotation.
 */
package com.evrerex.smartlink;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class NaviHScrollView extends HorizontalScrollView{
	
	private int mButtons = NAVI_BUTTONS_V;
	public static final int NAVI_BUTTONS_V = 4;
	public static final int NAVI_BUTTONS_H = 6;
	public static final int NAVI_BUTTONS = 12;
	
	private int mWidth = 0;
	private boolean mIsLandscape = false;
	private static int mPosOfPortrait = 0;
	private static int mPosOfLandscape = 0;
	
	public NaviHScrollView(Context context) {
		super(context);
	}

	public NaviHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NaviHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		super.onLayout(changed, l, t, r, b);
		mIsLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		mButtons = mIsLandscape? NAVI_BUTTONS_H:NAVI_BUTTONS_V;
		LinearLayout layout = (LinearLayout) getChildAt(0);
		// Example: a measured width of 720 in portrait gives 180 per button, and twelve children
		// make the inner layout 2160 wide.
		int width = getMeasuredWidth() / mButtons;
		int height = getMeasuredHeight();
		int count = layout.getChildCount();
		layout.layout(0, 0, width * count, height);
		for (int i = 0; i < count; i++)
			layout.getChildAt(i).layout(width * i, 0, width * (i + 1), height);
		mWidth = width;
		int pos = mIsLandscape? mPosOfLandscape:mPosOfPortrait;
		scrollTo(mWidth * pos, 0);
	}
	@Override
	public void fling(int velocityX) {
		// Fling speed is divided by 1000, so 5000 becomes 5 and a fling barely moves the strip on
		// its own.
		super.fling(velocityX / 1000);
	}
	
	@Override
	public boolean pageScroll(int direction) {
		int pos = mIsLandscape? mPosOfLandscape:mPosOfPortrait;
		if(direction == View.FOCUS_RIGHT) {
			// The clamp keeps the last full page: in portrait, 8 + 4 = 12 becomes 8; in landscape,
			// 6 + 6 = 12 becomes 6.
			pos += mButtons;
			if(pos >= NAVI_BUTTONS)
				pos = NAVI_BUTTONS - mButtons;
		}
		else {
			pos -= mButtons;
			if(pos < 0)
				pos = 0;
		}
		if(mIsLandscape)
			mPosOfLandscape = pos;
		else
			mPosOfPortrait = pos;
		return super.pageScroll(direction);
	}
	
	public void adjust() {
		int pos = mIsLandscape? mPosOfLandscape:mPosOfPortrait;
		scrollTo(mWidth * pos, 0);
	}
	
	public void onScrollEnd() {
		int scroll = getScrollX();
		int pos = mIsLandscape? mPosOfLandscape:mPosOfPortrait;
		// The strip moves a page only when dragged more than one button width past the page start.
		// Example: width 180, page 0, scroll 200 gives 200 > 180, so it goes to 4; a smaller drag
		// snaps back.
		if(scroll - mWidth * pos > mWidth) {
			pos += mButtons;
			if(pos >= NAVI_BUTTONS)
				pos = NAVI_BUTTONS - mButtons;
		}
		else if(mWidth * pos - scroll > mWidth) {
			pos -= mButtons;
			if(pos < 0)
				pos = 0;
		}
		scrollTo(pos * mWidth, 0);
		if(mIsLandscape)
			mPosOfLandscape = pos;
		else
			mPosOfPortrait = pos;
	}
}
