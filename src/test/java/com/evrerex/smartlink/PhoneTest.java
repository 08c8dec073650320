/*
 * Robolectric tests of the phone screens: the keypad, the contacts and the call log. A small
 * ContentProvider serves fixed rows under the contacts and call-log authorities, permissions are
 * denied and then granted through grant(), and the calls the app places are read back as
 * ACTION_CALL intents from host.external. Each test starts from Main in mode 0x100 and reaches its
 * screen through Main's phone button, a unit key or a notification broadcast.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    /** The phone's own data (contacts, call log): answers every query with the rows given. */
    public static class Rows extends ContentProvider {
        /**
         * Set by provide right after setup; each row must hold one value per column, or
         * MatrixCursor.addRow throws.
         */
        String[] columns;
        Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and sort order are ignored, so any order in the result
            // comes from the app.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void provide(String authority, String[] columns, Object[]... rows) {
        // These authorities are those of ContactsContract and CallLog, so the app's queries land
        // here.
        Rows provider = Robolectric.setupContentProvider(Rows.class, authority);
        provider.columns = columns;
        provider.rows = rows;
    }

    /** The numbers of the calls the app asked the system to place, in order. */
    private List<String> calls() {
        List<String> numbers = new ArrayList<>();
        for (Intent intent : host.external) {
            // The scheme-specific part of a tel: URI is the number itself.
            if (Intent.ACTION_CALL.equals(intent.getAction())) numbers.add(intent.getData().getSchemeSpecificPart());
        }
        return numbers;
    }

    /** The user grants what the screen asked for; the system answers the screen. */
    private void grant(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The permissions are granted in the shadow first, so checks made while the result is
        // handled pass too.
        shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The result is delivered by hand, all granted, as the system would deliver it after the
        // dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        host.run(100);
    }

    private MainActivity start() {
        unit.mode = 0x100;
        MainActivity main = host.start();
        host.run(1000);
        return main;
    }

    @Test
    public void keypadCallsTheTypedNumberAndAsksForCallPhoneFirst() {
        MainActivity main = start();
        main.onClickButtonPhone(null);
        host.run(500);
        PhoneKeypadsActivity pad = host.top(PhoneKeypadsActivity.class);
        pad.onClickButtonPhoneCall(null);
        host.run(100);
        // An empty number places no call.
        assertEquals(List.of(), calls());

        pad.onClickButtonPhone1(null);
        pad.onClickButtonPhoneStar(null);
        pad.onClickButtonPhone0(null);
        pad.onClickButtonPhoneHash(null);
        pad.onClickButtonPhone9(null);
        // 9 is typed and then deleted, which leaves 1*0#.
        pad.onClickButtonPhoneDel(null);
        assertEquals("1*0#", ((TextView) pad.findViewById(R.id.text_phone_number)).getText().toString());
        pad.onClickButtonPhoneCall(null);
        host.run(100);
        assertEquals(List.of("1*0#"), calls());

        // Once the permission is denied, calling asks for CALL_PHONE instead of calling; the call
        // goes out only after the grant.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        pad.onClickButtonPhoneCall(null);
        host.run(100);
        assertEquals(1, calls().size());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(pad).getLastRequestedPermission().requestedPermissions);
        grant(pad);
        assertEquals(List.of("1*0#", "1*0#"), calls());
        // A cancelled request answers with empty arrays, and nothing is called.
        pad.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(2, calls().size());
    }

    @Test
    public void contactsAreSortedUnderHeadersByPinyinJumpByIndexAndCall() {
        // Eleven rows: Nobody has no number, and Anna has two.
        provide("com.android.contacts", new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                new Object[]{"Zoe", "555-0101"}, new Object[]{"张三", "138001"}, new Object[]{"Bob", "555-0102"},
                new Object[]{"李四", "139002"}, new Object[]{"Anna", "555-0103"}, new Object[]{"Anna", "555-0104"},
                new Object[]{"110 Police", "110"}, new Object[]{"ali", "555-0105"}, new Object[]{"Nobody", ""},
                new Object[]{"周五", "137003"}, new Object[]{"Yan", "555-0106"});
        MainActivity main = start();
        // The permission is denied at first, so the contacts screen opens empty and asks for it.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        main.onClickButtonPhone(null);
        host.run(500);
        host.top(PhoneKeypadsActivity.class).findViewById(R.id.button_phone_contacts).performClick();
        host.run(500);
        PhoneContactsActivity screen = host.top(PhoneContactsActivity.class);
        ListView list = screen.findViewById(R.id.list_contacts);
        assertEquals(0, list.getCount());

        grant(screen);
        // One row per number, none without one; Chinese names by pinyin, first within their letter.
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getAdapter().getItem(i));
        // Sorting ignores case, so ali comes before Anna, and a name that starts with a digit goes
        // under #.
        assertEquals(List.of("#", "110 Police", "A", "ali", "Anna", "Anna", "B", "Bob", "L", "李四", "Y", "Yan",
                "Z", "张三", "周五", "Zoe"), names);

        ListView index = screen.findViewById(R.id.list_contact_indexs);
        shadowOf(index).performItemClick(25);  // Y
        host.run(100);
        // Y's header is at position 10, after #, 110 Police, A, ali, Anna, Anna, B, Bob, L and 李四.
        assertEquals(10, list.getFirstVisiblePosition());
        shadowOf(index).performItemClick(3);   // C: no header, so the next one, L
        host.run(100);
        // L's header sits at position 8.
        assertEquals(8, list.getFirstVisiblePosition());

        shadowOf(list).performItemClick(9);
        host.run(100);
        // Position 9 is 李四, so that number is called.
        assertEquals(List.of("139002"), calls());

        // The Phone screens reopen on the last one, also from the unit's phone key.
        screen.onBackPressed();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity);
        unit.key(106);
        host.run(500);
        assertTrue(host.top() instanceof PhoneContactsActivity);
    }

    @Test
    public void callLogShowsTypeNameOrNumberAndTimeLabelAndCalls() {
        Calendar now = Calendar.getInstance();
        Calendar thisYear = (Calendar) now.clone();
        // Day 1 of the year, or day 2 when today is day 1, so this call falls in this year but not
        // today.
        thisYear.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
        Calendar lastYear = (Calendar) now.clone();
        lastYear.add(Calendar.YEAR, -1);
        provide("call_log", new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                new Object[]{"Anna", "555-0103", now.getTimeInMillis(), 60, CallLog.Calls.INCOMING_TYPE},
                new Object[]{null, "555-0199", thisYear.getTimeInMillis(), 0, CallLog.Calls.OUTGOING_TYPE},
                new Object[]{"", "110", lastYear.getTimeInMillis(), 0, CallLog.Calls.MISSED_TYPE});
        start();
        // The unit's phone key with the app behind: tapping the notification opens the call log.
        host.app.sendBroadcast(new Intent("com.evrerex.SmartLink.notification").putExtra("KEY", 106));
        host.run(500);
        PhoneCallLogsActivity screen = host.top(PhoneCallLogsActivity.class);
        ListView list = screen.findViewById(R.id.list_recents);
        // A call from today shows HH:mm, an earlier one this year shows month-day (here 01-01 or
        // 01-02), and an older one shows its year.
        String[][] expected = {
                {"Anna", new java.text.SimpleDateFormat("HH:mm").format(now.getTime())},
                {"555-0199", String.format("01-0%d", thisYear.get(Calendar.DAY_OF_YEAR))},
                {"110", String.valueOf(lastYear.get(Calendar.YEAR))}};
        int[] icons = {R.drawable.icon_phone_incall, R.drawable.icon_phone_callout, R.drawable.icon_phone_misscall};
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon_call_type)).getDrawable()).getCreatedFromResId());
            // Null and empty cached names fall back to the number.
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.text_call_number)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.text_call_time)).getText().toString());
        }

        // Position 1 has no name, so the call uses its number, 555-0199.
        shadowOf(list).performItemClick(1);
        host.run(100);
        assertEquals(List.of("555-0199"), calls());
    }
}
