/*
 * Horizontal picker whose single child is a LinearLayout holding one extra view at each end, so
 * item i is child i + 1. scrollTo(int) centers an item, getSelect maps the scroll position back to
 * an item index, and setSelect marks one child selected.
 */
package com.evrerex.smartlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HScrollPickView extends HorizontalScrollView {

    public HScrollPickView(Context context) {
        super(context);
    }

    public HScrollPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollPickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void fling(int velocityX) {
        // Velocity is divided by 1000, so a 3000 px/s fling becomes 3 and stops almost where it
        // was released.
        super.fling(velocityX/1000);
    }

    public void scrollTo(int index) {
        int childIndex = index + 1;
        LinearLayout layout = (LinearLayout)getChildAt(0);
        View vBase = layout.getChildAt(childIndex);
        int baseWidth = vBase.getWidth();
        // Example: item left 400, width 100, view width 300 gives 400 + 50 - 150 = 300, putting
        // the item's middle at the view's middle.
        int center = vBase.getLeft() + baseWidth/2 - getWidth()/2;
        scrollTo(center, 0);
    }

    public int getSelect() {
        int center = getScrollX() + getWidth()/2;
        LinearLayout layout = (LinearLayout)getChildAt(0);
        int cnt = layout.getChildCount() - 2;
        for (int i = 0; i < cnt; i++) {
            View v = layout.getChildAt(i + 1);
            if (center <= v.getRight()) {
                return i;
            }
        }
        return cnt - 1;
    }

    public void setSelect(int select) {
        LinearLayout layout = (LinearLayout)getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (i == select + 1) {
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
        }
    }
}
