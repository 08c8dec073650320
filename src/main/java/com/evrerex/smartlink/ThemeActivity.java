/*
 * Lets the user pick one of eight background themes from a horizontal picker and shows the chosen
 * image behind the screen straight away. The index in mCurTheme is read from Settings in initData
 * and written back on each changed pick. getThemeId maps that index to a drawable id, and
 * decodeResource loads the image at a size scaled to device memory. Both helpers are static and
 * need only a Context, so they do not depend on this activity's state.
 */
package com.evrerex.smartlink;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ThemeActivity extends BleActivity {
    private View mRootLayout;
    private HScrollPickView mThemeScroll;
    /**
     * Selected theme index, kept in step with the picker and with Settings; it indexes the three
     * image tables below.
     */
    private int mCurTheme;
    /**
     * Parallel tables indexed by theme number 0–7: the horizontal, vertical and preview image of
     * one theme share an index.
     */
    public static final int[] mThemeHImageIds = new int[] {
        R.drawable.bg_1h,
        R.drawable.bg_2h,
        R.drawable.bg_3h,
        R.drawable.bg_4h,
        R.drawable.bg_5h,
        R.drawable.bg_6h,
        R.drawable.bg_7h,
        R.drawable.bg_8h,
    };

    public static final int[] mThemeVImageIds = new int[] {
        R.drawable.bg_1v,
        R.drawable.bg_2v,
        R.drawable.bg_3v,
        R.drawable.bg_4v,
        R.drawable.bg_5v,
        R.drawable.bg_6v,
        R.drawable.bg_7v,
        R.drawable.bg_8v,
    };

    public static final int[] mThemePreviewImageIds = new int[] {
        R.drawable.bg_1set,
        R.drawable.bg_2set,
        R.drawable.bg_3set,
        R.drawable.bg_4set,
        R.drawable.bg_5set,
        R.drawable.bg_6set,
        R.drawable.bg_7set,
        R.drawable.bg_8set,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        mContentLayoutId = R.layout.activity_theme;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        super.initData();
        mCurTheme = Settings.getLastTheme(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView)findViewById(R.id.text_title)).setText(R.string.theme);
        findViewById(R.id.button_apply).setVisibility(View.GONE);
        // The same isMultilaser check that getThemeId applies to theme 5 also swaps this preview
        // image to the evolve artwork.
        if (Settings.isMultilaser(this)) {
            ((ImageView)findViewById(R.id.image_theme_default)).setImageResource(R.drawable.bg_evolve_set);
        }
        mThemeScroll = (HScrollPickView)findViewById(R.id.scroll_theme);
        mThemeScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift settles a pick. A release on the already chosen theme skips
                // the save and the image decode, but scrollTo still runs to snap the picker back
                // onto the chosen item.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int viewSelect = mThemeScroll.getSelect();
                    if (mCurTheme != viewSelect) {
                        mCurTheme = viewSelect;
                        mThemeScroll.setSelect(mCurTheme);
                        Settings.setLastTheme(mContext, mCurTheme);
                        mRootLayout.setBackground(decodeResource(mContext, getThemeId(mContext, mCurTheme, false)));
                    }
                    mThemeScroll.scrollTo(mCurTheme);
                }
                // Returning false leaves the event unconsumed, so the picker still handles the
                // touch for its own scrolling.
                return false;
            }
        });

        // Looked up after the listener is registered, which is fine because touches can only
        // arrive once initViews has returned.
        mRootLayout = findViewById(R.id.layout_root);
    }

    @Override
    public void updateViews() {
        super.updateViews();
        mRootLayout.setBackground(decodeResource(this, getThemeId(mContext, mCurTheme, false)));

        // The initial scroll and selection wait for the next layout pass so the picker has been
        // laid out before it is positioned. The listener then removes itself so later layouts do
        // not pull the picker back.
        mThemeScroll.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mThemeScroll.scrollTo(mCurTheme);
                    mThemeScroll.setSelect(mCurTheme);
                    mThemeScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        );
    }

    /**
     * Picks the horizontal or vertical image by the flag, and theme must be 0–7 or the array
     * lookup throws. Example: theme 2 with horizontal false gives bg_3v, while theme 5 with
     * isMultilaser true gives bg_evolve_v instead of bg_6v.
     */
    public static int getThemeId(Context context, int theme, boolean horizontal) {
        if(Settings.isMultilaser(context) && theme == 5) {
            return horizontal ? R.drawable.bg_evolve : R.drawable.bg_evolve_v;
        } else {
            return horizontal ? mThemeHImageIds[theme] : mThemeVImageIds[theme];
        }
    }

    /**
     * Decodes an image resource with a sample size chosen from total device RAM, trading
     * resolution for memory.
     */
    public static Drawable decodeResource(Context context, int res) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Divides by 10^6 rather than 2^20. A device reporting 3,000,000,000 bytes counts as 3000
        // MB, lands in the inSampleSize 4 branch, and has a 1080×1920 image decoded as 270×480.
        int allMemorMb = (int) (mi.totalMem / 1000000L);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        // Downsample the bitmap more on devices with less memory
        if (allMemorMb > 4500) {
            opt.inSampleSize = 1;   //width，hight保持原大小
        } else if (allMemorMb > 3500) {
            opt.inSampleSize = 2;   //width，hight设为原来的1/2
        } else if (allMemorMb > 2500) {
            opt.inSampleSize = 4;   //width，hight设为原来的1/4
        } else {
            opt.inSampleSize = 8;   //width，hight设为原来的1/8
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res, opt);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    public void onClickButtonApply(View v) {
        // Persists the current index and confirms with a toast; the touch handler already saves
        // each changed pick on its own.
        Settings.setLastTheme(this, mCurTheme);
        Toast.makeText(this, R.string.set_theme_successed, Toast.LENGTH_SHORT).show();
    }
}
