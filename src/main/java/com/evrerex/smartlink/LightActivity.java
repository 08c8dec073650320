/*
 * Screen that shows and sets a light mode through eight buttons, where a button's position in
 * mLightButtonIds is the mode index exchanged with the device. queryStatus queues a light-info
 * request, processResponse stores the reported mode in mCurLight and reselects the matching
 * button, and clicks queue a tuning request. Responses not recognized here go to the superclass
 * handler.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class LightActivity extends BleActivity {
    /**
     * Mode as reported by the device; -1 until the first info response, which keeps
     * onClickButtonLight from sending anything before then. Only processResponse changes it.
     */
    private int mCurLight;
    private int[] mLightButtonIds = {
            R.id.button_blue, R.id.button_green, R.id.button_red, R.id.button_yellow,
            R.id.button_purple, R.id.button_aqua, R.id.button_white, R.id.button_auto
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place when the base class's creation runs.
        mContentLayoutId = R.layout.activity_light;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        super.initData();
        mCurLight = -1;
    }

    @Override
    public void initViews() {
        super.initViews();
        TextView text = (TextView) findViewById(R.id.text_title);
        text.setText(R.string.light);
    }

    @Override
    public void updateViews() {
        super.updateViews();
        switchLight(mCurLight);
    }

    public void onClickButtonLight(View view) {
        if (mCurLight < 0) {
            return;
        }
        for (int i = 0; i < mLightButtonIds.length; i++) {
            View button = findViewById(mLightButtonIds[i]);
            button.setSelected(view == button);

            // A request is queued only for the clicked button and only when it differs from the
            // reported mode; the button is selected at once, while mCurLight waits for the next
            // info response.
            if (view == button && mCurLight != i) {
                // First byte is the mode index, e.g. 2 for the third button.
                byte[] data = {(byte)i, (byte)0xff};
                mRequests.add(new Action(Action.INFO, Action.LIGHT_TUNING_REQ, data));
                request();
            }
        }
    }

    private void switchLight(int select) {
        for (int i = 0; i < mLightButtonIds.length; i++) {
            View button = findViewById(mLightButtonIds[i]);
            button.setSelected(select == i);
        }
    }

    @Override
    public void queryStatus() {
        super.queryStatus();
        mRequests.add(new Action(Action.INFO, Action.LIGHT_INFO_REQ));
        request();
    }

    @Override
    public int processResponse(Action action) {
        // -1: not handled here, -2: handled with unexpected length, 0: handled
        int result = Action.ERROR_NOT_FOUND;
        do {
            int cmd = action.cmd();
            int para = action.para();
            int len = action.dataLen();
            if (cmd == Action.INFO) {
                if (para == Action.LIGHT_INFO_RES) {
                    result = Action.ERROR_DATA;
                    // An info response must carry exactly two bytes; otherwise the result is
                    // ERROR_DATA and mCurLight is left unchanged.
                    if (len == 2) {
                        int data = action.data();
                        if (mCurLight != data) {
                            mCurLight = data;
                            switchLight(mCurLight);
                        }
                        result = Action.ERROR_OK;
                    }
                    break;
                }
                if (para == Action.LIGHT_TUNING_RES) {
                    result = Action.ERROR_DATA;
                    if (len == 0) {
                        result = Action.ERROR_OK;
                    }
                    break;
                }
            }
        } while(false);

        if (result == Action.ERROR_OK) {
            return result;
        } else if (result == Action.ERROR_NOT_FOUND) {
            return super.processResponse(action);
        } else {
            return result;
        }
    }
}
