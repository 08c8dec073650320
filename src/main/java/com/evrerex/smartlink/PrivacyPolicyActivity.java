/*
 * Sets its layout id before handing creation to BleActivity, then, once the inherited views exist,
 * puts the privacy policy string into the title view.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's privacy statement under the title bar.
 */
public class PrivacyPolicyActivity extends BleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContentLayoutId = R.layout.activity_privacy_policy;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        ((TextView) findViewById(R.id.text_title)).setText(R.string.privacy_policy);
    }
}
