/*
 * TextView whose marquee scrolling is driven by its own flag instead of real focus. isFocused and
 * both focus callbacks report the flag, so the text keeps scrolling while the flag is on.
 * setMarqueeEnable switches between marquee and end truncation, then replays a window focus change
 * so the new state applies at once.
 */
package com.evrerex.smartlink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class MarqueeTextView extends TextView {
	
	private boolean isMarqueeEnable = true;
	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMarqueeEnable(boolean enabled) {
		// Does nothing when the state is unchanged, so repeated calls cause no extra focus replay.
		if(isMarqueeEnable != enabled) {
			isMarqueeEnable = enabled;
			if(enabled)
				setEllipsize(TextUtils.TruncateAt.MARQUEE);
			else
				setEllipsize(TextUtils.TruncateAt.END);
			onWindowFocusChanged(enabled);
		}
	}
	
	public boolean isMarqueeEnable() {
		return isMarqueeEnable;
	}

	@Override
	public boolean isFocused() {
		return isMarqueeEnable;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(isMarqueeEnable, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(isMarqueeEnable);
	}
}
