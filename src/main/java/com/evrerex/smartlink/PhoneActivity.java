/*
 * Base for the phone screens: it switches between the recents, keypad and contacts screens, places
 * calls and routes permission results back to the action that was waiting for them. In BLE mode,
 * calls become Action requests queued on mRequests and sent by request(). Otherwise calls use
 * Intent.ACTION_CALL, and a missing CALL_PHONE grant defers the call until
 * onRequestPermissionsResult. A grant of READ_CONTACTS or READ_CALL_LOG runs queryContacts or
 * queryCallLogs, which subclasses override. processResponse accepts dial and redial replies and
 * passes every other response to the superclass.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends GeneralActivity {

    /**
     * Number from the latest callPhoneNumber call, kept so the CALL_PHONE grant path in
     * onRequestPermissionsResult can dial it after the permission dialog closes.
     */
    protected String mCallPhoneNumber;

    /**
     * When true, dialing and call history go through mRequests instead of the Android telephony
     * and provider APIs, and checkPermissions asks for nothing.
     */
    public boolean mUseBle = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initViews() {
        // The recents tab is hidden and every tab is unchecked here, and PhoneCallLogsActivity
        // checks its own tab after this call.
        super.initViews();
        ((TextView)findViewById(R.id.text_title)).setText(R.string.phone);
        ((RadioButton)findViewById(R.id.button_phone_recents)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.button_phone_recents)).setChecked(false);
        ((RadioButton)findViewById(R.id.button_phone_keypads)).setChecked(false);
        ((RadioButton)findViewById(R.id.button_phone_contacts)).setChecked(false);
    }

    @Override
    public void updateViews() {
        super.updateViews();
    }

    public void onClickButtonPhoneRecents(View view) {
        hideVolumeBar();
        // Tapping the tab of the screen already shown does nothing; otherwise the target starts
        // and this screen finishes, so tabs replace each other instead of piling up on the back
        // stack.
        if (getClass() == PhoneCallLogsActivity.class) {
            return;
        }
        startActivity(new Intent(this, PhoneCallLogsActivity.class));
        finish();
        // Called after startActivity and finish so the custom enter and exit animations replace
        // the default transition.
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    public void onClickButtonPhoneKeypads(View view) {
        hideVolumeBar();
        if (getClass() == PhoneKeypadsActivity.class) {
            return;
        }
        startActivity(new Intent(this, PhoneKeypadsActivity.class));
        finish();
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    public void onClickButtonPhoneContacts(View view) {
        hideVolumeBar();
        if (getClass() == PhoneContactsActivity.class) {
            return;
        }
        startActivity(new Intent(this, PhoneContactsActivity.class));
        finish();
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    /**
     * Returns true in BLE mode or when all three permissions are already granted. Otherwise only
     * the missing ones are requested, in one batch with code 1, and it returns false. If two or
     * three are missing, any denial closes the screen. If exactly one is missing, its grant
     * resumes the matching call or query.
     */
    public boolean checkPermissions() {
        if (mUseBle) {
            return true;
        }
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS
        };
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionList.toArray(new String[permissionList.size()]),
                    1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is not checked, and every request here uses 1. A multi-permission
        // request leaves the screen on any denial. A single-permission request resumes the action
        // that asked for it. A cancelled request, with empty arrays, does neither.
        if (permissions.length > 1) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    onBackPressed();
                }
            }
        } else if (grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.CALL_PHONE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.fromParts("tel", mCallPhoneNumber, null));
                    startActivity(intent);
                }
            } else if (permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queryContacts();
                }
            } else if (permissions[0].equals(Manifest.permission.READ_CALL_LOG)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queryCallLogs();
                }
            }
        }
    }

    public void callPhoneNumber(String phoneNumber) {
        mCallPhoneNumber = phoneNumber;
        if (mUseBle) {
            // Each char becomes one byte, so "123" is sent as 0x31 0x32 0x33.
            byte[] data = new byte[phoneNumber.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)phoneNumber.charAt(i);
            }
            // processResponse accepts a BT_DIAL_NUM_RES reply to this request.
            mRequests.add(new Action(Action.BT, Action.BT_DIAL_NUM_REQ, data));
            request();
        } else {
            // Without CALL_PHONE the call is deferred. The single-permission request with code 1
            // makes onRequestPermissionsResult dial mCallPhoneNumber once the permission is
            // granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.CALL_PHONE);
                ActivityCompat.requestPermissions(
                        this,
                        permissions.toArray(new String[permissions.size()]),
                        1);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.fromParts("tel", phoneNumber, null));
                startActivity(intent);
            }
        }
    }

    /**
     * Dial and redial replies count as ERROR_OK only with an empty payload, and any payload gives
     * ERROR_DATA. Other commands give ERROR_NOT_FOUND, and the superclass result is returned for
     * them instead.
     */
    @Override
    public int processResponse(Action action) {
        int status = Action.ERROR_NOT_FOUND;
        int cmd =  action.cmd();
        int para = action.para();
        int dataLen = action.dataLen();
        if (cmd == Action.BT) {
            switch (para) {
                case Action.BT_DIAL_NUM_RES:
                    status = dataLen == 0 ? Action.ERROR_OK : Action.ERROR_DATA;
                    break;
                case Action.BT_REDIAL_RES:
                    status = dataLen == 0 ? Action.ERROR_OK : Action.ERROR_DATA;
                    break;
                default:
                    status = Action.ERROR_NOT_FOUND;
            }
        }
        if (status == Action.ERROR_OK) {
        } else if (status == Action.ERROR_NOT_FOUND) {
            return super.processResponse(action);
        }
        return status;
    }

    /**
     * No-op hook run after READ_CALL_LOG is granted; PhoneCallLogsActivity overrides it to load
     * the list.
     */
    protected void queryCallLogs() {

    }

    /**
     * No-op hook run after READ_CONTACTS is granted.
     */
    protected void queryContacts() {

    }

    @Override
    public void queryStatus() {

    }

}
