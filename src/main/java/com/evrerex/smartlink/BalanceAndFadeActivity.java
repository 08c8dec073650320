/*
 * Presents a balance/fade tuning screen: two seek bars and a touch pad with a moving crosshair let
 * the user pick a left–right balance and a front–rear fade, and each finished change is queued as
 * a speaker tuning request. The current and maximum values start at -1 and are filled only by
 * processResponse, from the main and speaker info responses that queryStatus asks for; every
 * control ignores input until then. The seek bars, labels and crosshair are all redrawn from those
 * shared fields through the update helpers. The buttons and drags only send requests, so the shown
 * values change when a speaker info response arrives, and every request carries both the balance
 * and the fade byte.
 */
package com.evrerex.smartlink;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds on EqActivity, which supplies the request queue, request(), the equalizer and loudness
 * state and the default response handling used here.
 */
public class BalanceAndFadeActivity extends EqActivity {
    // 余量
    private TextView mBalanceText;

    // 拖动条：余量
    private SeekBar mBalanceSeekBar;

    // 前后渐弱
    private TextView mFadeText;

    // 拖动条：前后渐弱
    private SeekBar mFadeSeekBar;

    // 导航栏：几何图形
    private View mBalanceView;

    // 导航栏：水平线
    private View mHLineView;

    // 导航栏：垂直线
    private View mVLineView;

    // 导航栏：原点
    private View mCircleView;

    // 最大余量
    private int mMaxBalance;

    // 当前余量
    private int mCurBalance;

    // 最大渐弱
    private int mMaxFade;

    // 当前渐弱
    private int mCurFade;

    // 鼠标起点（当且仅当余量不为-1时）
    private int mStartX;
    /**
     * Only mStartX is ever tested: a negative mStartX means no drag is active, so mStartY is
     * recorded but never checked.
     */
    private int mStartY;

    // 鼠标起点可移动的容差
    private int mDelta;

    /**
     * The layout id is set before super.onCreate so that the value is already in place when the
     * base class's creation code runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContentLayoutId = R.layout.activity_balance_and_fade;
        super.onCreate(savedInstanceState);
    }

    /**
     * Clearing the start point cancels any drag in progress, and because the layout listener in
     * updateViews removes itself only once mStartX is positive, it also lets that listener keep
     * repositioning the crosshair after the rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 屏幕旋转后重置鼠标起点
        mStartX = -1;
        mStartY = -1;

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The -1 values mean "not yet reported by the device"; every handler and helper below checks
     * for them.
     */
    @Override
    public void initData() {
        super.initData();

        mMaxBalance = -1;
        mCurBalance = -1;
        mMaxFade = -1;
        mCurFade = -1;
        mStartX = -1;
        mStartY = -1;
        // 160 pixels is only the starting touch tolerance; it is replaced by four circle widths
        // once layout has run.
        mDelta = 160;
    }

    @Override
    public void initViews() {
        super.initViews();

        // 初始化页签
        RadioButton button;
        // Marks this screen's tab as the selected one among the three radio buttons.
        button = (RadioButton)findViewById(R.id.button_adjust);
        button.setChecked(false);
        button = (RadioButton)findViewById(R.id.button_bass);
        button.setChecked(false);
        button = (RadioButton)findViewById(R.id.button_balance);
        button.setChecked(true);

        // 余量
        mBalanceText = (TextView)findViewById(R.id.text_balance);
        mBalanceSeekBar = (SeekBar)findViewById(R.id.seekbar_balance);
        // 设置余量变化回调函数
        mBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This runs for user drags and for setProgress calls from updateBalanceSeekBar, so the
            // label follows the bar live, while the device is told only when tracking stops.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 如果没有初始化，忽略变化
                if (mCurBalance < 0)
                    return;
                updateBalanceText(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Releasing the bar moves the crosshair and sends the new balance paired with the
            // unchanged current fade.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 如果没有初始化，忽略变化
                if (mCurBalance < 0)
                    return;
                // 更新鼠标位置
                updateBalanceImage(seekBar.getProgress(), mCurFade);
                // 通知设备余量变化
                byte [] args = new byte[2];
                // The payload order is always [balance, fade], and the request is sent right away
                // by request() after being queued.
                args[0] = (byte)seekBar.getProgress();
                args[1] = (byte)mCurFade;
                mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
                request();
            }
        });

        // 前后渐弱
        mFadeText = (TextView)findViewById(R.id.text_fade);
        mFadeSeekBar = (SeekBar)findViewById(R.id.seekbar_fade);
        // 设置前后渐弱变化函数
        mFadeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 如果没有初始化，忽略变化
                if (mCurFade < 0)
                    return;
                updateFadeText(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 如果没有初始化，忽略变化
                if (mCurFade < 0)
                    return;
                // 更新鼠标位置
                updateBalanceImage(mCurBalance, seekBar.getProgress());
                // 通知设备渐弱变化
                byte [] args = new byte[2];
                // This mirrors the balance bar: the new fade is sent together with the current
                // balance.
                args[0] = (byte)mCurBalance;
                args[1] = (byte)seekBar.getProgress();
                mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
                request();
            }
        });

        // 导航图形
        mBalanceView = findViewById(R.id.view_balance);
        mCircleView = findViewById(R.id.view_circle);
        mHLineView = findViewById(R.id.view_h_line);
        mVLineView = findViewById(R.id.view_v_line);

        // 响应移动鼠标
        mBalanceView.setLongClickable(true);
        // The pad maps touch positions to balance and fade: a press near the current dot arms a
        // drag, moves redraw everything, and release sends the final values.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 如果没有初始化，忽略变化
                        if (mCurBalance < 0)
                            break;
                        // The press point is kept as the drag origin, and its sign is what later
                        // MOVE and UP events check.
                        mStartX = (int)event.getX();
                        mStartY = (int)event.getY();
                        // 计算映射到屏幕的XY坐标
                        int x = (mCurBalance - mMaxBalance / 2) * mBalanceView.getWidth() / (mMaxBalance + 1) + mBalanceView.getWidth() / 2;
                        // These give the dot's on-screen position: the centre plus the offset that
                        // updateBalanceImage uses; fade grows upward, so for max 14, fade 10 and
                        // height 300 we get (7-10)*300/15 + 150 = 90.
                        int y = (mMaxFade / 2 - mCurFade) * mBalanceView.getHeight() / (mMaxFade + 1) + mBalanceView.getHeight() / 2;
                        // 如果离开圆点太远，取消操作
                        if (Math.abs(mStartX - x) > mDelta)
                            mStartX = -1;
                        // Either axis being too far from the dot cancels the drag by clearing
                        // mStartX, the only flag the move handler tests.
                        if (Math.abs(mStartY - y) > mDelta)
                            mStartX = -1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // 如果没有初始化或者已经取消操作，忽略变化
                        if (mStartX < 0)
                            break;

                        // 当前坐标
                        int vx = (int)event.getX();
                        int vy = (int)event.getY();
                        // 计算新的余量、渐弱
                        int balance = mMaxBalance / 2 + (int)(((vx - mBalanceView.getWidth() / 2) * (mMaxBalance + 1)) * 1.0f / mBalanceView.getWidth() + 0.5f);
                        // The position is converted back with +0.5 before truncation toward zero;
                        // for width 300 and max 14, vx=210 gives (60*15)/300 + 0.5 = 3.5 → 3, so
                        // balance 10; values outside 0..max are clamped.
                        if (balance < 0)
                            balance = 0;
                        if (balance > mMaxBalance)
                            balance = mMaxBalance;
                        // Same conversion vertically, with the sign flipped so that dragging up
                        // raises the fade.
                        int fade = mMaxFade / 2 + (int)(((mBalanceView.getHeight() / 2 - vy) * (mMaxFade + 1)) * 1.0f / mBalanceView.getHeight() + 0.5f);
                        if (fade < 0)
                            fade = 0;
                        if (fade > mMaxFade)
                            fade = mMaxFade;
                        // 更新余量、渐弱
                        updateBalanceImage(balance, fade);
                        // Setting the bar progress fires onProgressChanged, which refreshes the
                        // labels, so no explicit text update is needed here.
                        updateBalanceSeekBar(balance);
                        updateFadeSeekBar(fade);
                        // MOVE only redraws; just the UP event sends the request, so a drag
                        // produces one request.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // 通知设备余量、渐弱变化
                            byte [] args = new byte[2];
                            args[0] = (byte)balance;
                            args[1] = (byte)fade;
                            mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
                            request();
                        }
                        break;
                }
                // Returning false leaves the event to the view itself; since the view is
                // long-clickable, its own handling accepts the DOWN, so MOVE and UP keep arriving.
                return false;
            }
        };
        mBalanceView.setOnTouchListener(onTouchListener);
    }

    @Override
    public void updateViews() {
        // The cached values are pushed into the widgets; while they are still -1, the labels are
        // cleared and the bars hidden.
        super.updateViews();

        // 余量
        mBalanceSeekBar.setMax(mMaxBalance);
        updateBalanceText(mCurBalance);
        updateBalanceSeekBar(mCurBalance);

        // 渐弱
        mFadeSeekBar.setMax(mMaxFade);
        updateFadeText(mCurFade);
        updateFadeSeekBar(mCurFade);

        // 导航图形
        ViewTreeObserver vto = mBalanceView.getViewTreeObserver();
        // View sizes are zero until layout, so the crosshair is placed and the touch tolerance is
        // sized from a global layout callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 如果已经初始化，忽略以后的通知
                if (mStartX > 0) {
                    mBalanceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                // The tolerance is four times the dot's width, in pixels.
                mDelta = mCircleView.getWidth() * 4;
                updateBalanceImage(mCurBalance, mCurFade);
            }
        });
    }

    @Override
    public void onClickButtonBack(View view) {
        finish();
        overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
    }
    @Override
    public void onClickButtonSettings(View view) {
        startActivity(new Intent(BalanceAndFadeActivity.this, SettingsActivity.class));
    }

    // 中
    public void onClickButtonReset(View view) {
        // 如果没有初始化，忽略变化
        if (mCurBalance < 0)
            return;

        // 通知设备余量、渐弱变化
        byte [] args = new byte[2];
        // Centre means half of each maximum; for max 14 that sends balance 7 and fade 7.
        args[0] = (byte)(mMaxBalance / 2);
        args[1] = (byte)(mMaxFade / 2);
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
        request();
    }

    // 后
    public void onClickButtonRear(View view) {
        // 如果没有初始化或者已经到达最后端，忽略变化
        if (mCurFade <= 0)
            return;

        // 通知设备渐弱变化
        byte [] args = new byte[2];
        // Rear lowers the fade by one step; the guard stops at 0 and also rejects the -1
        // uninitialised value.
        args[0] = (byte)mCurBalance;
        args[1] = (byte)(mCurFade - 1);
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
        request();
    }

    // 前
    public void onClickButtonFront(View view) {
        // 如果没有初始化或者已经到达最前端，忽略变化
        if (mCurFade < 0 || mCurFade >= mMaxFade)
            return;

        // 通知设备渐弱变化
        byte [] args = new byte[2];
        // Front raises the fade by one step, up to mMaxFade.
        args[0] = (byte)mCurBalance;
        args[1] = (byte)(mCurFade + 1);
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
        request();
    }

    // 左
    public void onClickButtonLeft(View view) {
        // 如果没有初始化或者已经到达最左端，忽略变化
        if (mCurBalance <= 0)
            return;

        // 通知设备余量变化
        byte [] args = new byte[2];
        // Left lowers the balance by one step; the guard stops at 0 and also rejects the -1
        // uninitialised value.
        args[0] = (byte)(mCurBalance - 1);
        args[1] = (byte)mCurFade;
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
        request();
    }
    // 右
    public void onClickButtonRight(View view) {
        // 如果没有初始化或者已经到达最右端，忽略变化
        if (mCurBalance < 0 || mCurBalance >= mMaxBalance)
            return;

        // 通知设备余量变化
        byte [] args = new byte[2];
        // Right raises the balance by one step, up to mMaxBalance.
        args[0] = (byte)(mCurBalance + 1);
        args[1] = (byte)mCurFade;
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_TUNING_REQ, args));
        request();
    }

    /**
     * The label shows the offset from centre; with max 14, balance 10 shows "R3", 5 shows "L2", 7
     * shows "0", and -1 shows an empty string.
     */
    private void updateBalanceText(int balance) {
        if (balance < 0) {
            mBalanceText.setText("");
            return;
        }
        String text;
        if (balance > mMaxBalance / 2)
            text = String.format("R%d", balance - mMaxBalance/2);
        else if (balance < mMaxBalance / 2)
            text = String.format("L%d", mMaxBalance/2 - balance);
        else
            text = "0";
        mBalanceText.setText(text);
    }

    /**
     * Same scheme vertically: above centre is "F", below is "R"; with max 14, fade 3 shows "R4".
     */
    private void updateFadeText(int fade) {
        if (fade < 0) {
            mFadeText.setText("");
            return;
        }
        String text;
        if (fade > mMaxFade / 2)
            text = String.format("F%d", fade - mMaxFade/2);
        else if (fade < mMaxFade / 2)
            text = String.format("R%d", mMaxFade/2 - fade);
        else
            text = "0";
        mFadeText.setText(text);
    }

    /**
     * A negative value hides the bar instead of setting it, so nothing can be dragged before the
     * device reports a value.
     */
    private void updateBalanceSeekBar(int balance) {
        if (balance < 0) {
            mBalanceSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        mBalanceSeekBar.setProgress(balance);
        mBalanceSeekBar.setVisibility(View.VISIBLE);
    }

    private void updateFadeSeekBar(int fade) {
        if (fade < 0) {
            mFadeSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        mFadeSeekBar.setProgress(fade);
        mFadeSeekBar.setVisibility(View.VISIBLE);
    }

    // 该函数的两个参数为最终设置的余量、渐弱
    private void updateBalanceImage(int balance, int fade) {
        // The crosshair is shown only once both maximums are known.
        if (mMaxBalance < 0 || mMaxFade < 0) {
            mVLineView.setVisibility(View.INVISIBLE);
            mHLineView.setVisibility(View.INVISIBLE);
            mCircleView.setVisibility(View.INVISIBLE);
            return;
        }

        // 计算XY坐标
        int x = (balance - mMaxBalance / 2) * mBalanceView.getWidth() / (mMaxBalance + 1);
        // x and y are offsets from the view's centre, not absolute positions; with width 300 and
        // max 14, balance 10 gives (10-7)*300/15 = 60, and a higher fade gives a smaller (upward)
        // y.
        int y = (mMaxFade / 2 - fade) * mBalanceView.getHeight() / (mMaxFade + 1);

        // 更新移动元素
        mVLineView.setTranslationX(x);
        // The vertical line moves only sideways and the horizontal line only up and down, while
        // the dot moves both ways to sit at their crossing.
        mHLineView.setTranslationY(y);
        mCircleView.setTranslationX(x);
        mCircleView.setTranslationY(y);

        mVLineView.setVisibility(View.VISIBLE);
        mHLineView.setVisibility(View.VISIBLE);
        mCircleView.setVisibility(View.VISIBLE);
    }

    /**
     * All three queries are queued first and then sent by one request() call; the main info
     * response supplies the maximums that the speaker info values are measured against.
     */
    @Override
    public void queryStatus() {
        super.queryStatus();

        // 请求最大值、余量渐弱、Eq
        mRequests.add(new Action(Action.INFO, Action.MAIN_INFO_REQ));
        mRequests.add(new Action(Action.INFO, Action.SPEAKER_INFO_REQ));
        mRequests.add(new Action(Action.INFO, Action.EQ_INFO_REQ));
        request();
    }
    /**
     * INFO responses are matched by their parameter and checked against a fixed data length; a
     * wrong length gives ERROR_DATA and an unknown one ERROR_NOT_FOUND.
     */
    @Override
    public int processResponse(Action action) {
        int result;
        int command = action.cmd();
        int para = action.para();
        int len = action.dataLen();

        if (command == Action.INFO) {
            switch (para) {
                case Action.EQ_TUNING_RES: {
                    if (len != 0)
                        result = Action.ERROR_DATA;
                    else
                        result = Action.ERROR_OK;
                    break;
                }
                case Action.SPEAKER_TUNING_RES: {
                    if (len != 0)
                        result = Action.ERROR_DATA;
                    else
                        result = Action.ERROR_OK;
                    break;
                }
                case Action.EQ_INFO_RES: {
                    if (len != 12)
                        result = Action.ERROR_DATA;
                    else {
                        // Eq
                        for (int i = 0; i < mEqValues.length; i++)
                            mEqValues[i] = action.data(i);
                        // Loudness
                        int loudness = action.data(3);
                        // Loudness is read from data(3), and the loudness view is refreshed only
                        // when the value differs.
                        if (mLoudness != loudness) {
                            mLoudness = loudness;
                            updateLoudness(loudness);
                        }
                        result = Action.ERROR_OK;
                    }
                    break;
                }
                case Action.MAIN_INFO_RES: {
                    if (len != 6)
                        result = Action.ERROR_DATA;
                    else {
                        // 最大余量
                        mMaxBalance = action.data(4);
                        // The balance maximum comes from data(4) and the fade maximum from data(3)
                        // of the six-byte payload.
                        mBalanceSeekBar.setMax(mMaxBalance);
                        // 最大渐弱
                        mMaxFade = action.data(3);
                        // Only the limits are updated here; the labels and crosshair are redrawn
                        // on the next speaker info response.
                        mFadeSeekBar.setMax(mMaxFade);
                        result = Action.ERROR_OK;
                    }
                    break;
                }
                case Action.SPEAKER_INFO_RES: {
                    if (len != 2)
                        result = Action.ERROR_DATA;
                    else {
                        // 余量
                        int newValue = action.data(0);
                        // Widgets are refreshed only when a value changed, but the crosshair is
                        // redrawn every time.
                        if (mCurBalance != newValue) {
                            mCurBalance = newValue;
                            updateBalanceSeekBar(newValue);
                            updateBalanceText(newValue);
                        }
                        // 渐弱
                        newValue = action.data(1);
                        if (mCurFade != newValue) {
                            mCurFade = newValue;
                            updateFadeSeekBar(newValue);
                            updateFadeText(newValue);
                        }
                        // This is the only place the shown code sets the current balance and fade,
                        // so every button, bar or drag change appears on screen only after this
                        // response.
                        updateBalanceImage(mCurBalance, mCurFade);
                        result = Action.ERROR_OK;
                    }
                    break;
                }
                default: {
                    result = Action.ERROR_NOT_FOUND;
                    break;
                }
            }
        } else
            result = Action.ERROR_NOT_FOUND;

        // A handled response returns at once; ERROR_DATA is also returned as is.
        if (result == Action.ERROR_OK)
            return result;

        // Only responses this screen does not recognise are passed to the base class.
        if (result == Action.ERROR_NOT_FOUND)
            result = super.processResponse(action);
        return result;
    }
}
