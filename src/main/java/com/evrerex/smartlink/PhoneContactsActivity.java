/*
 * Shows the phone's contacts as a list grouped under letter headers, with a side index of '#' and
 * A–Z that scrolls the list to a group; tapping a contact calls its number. Contacts come either
 * from the Android contacts provider (queryContacts, once READ_CONTACTS is granted) or, when
 * mUseBle is set, from a Bluetooth phonebook download that queryStatus requests and
 * processResponse receives one entry at a time. Both paths store each contact as a map in
 * mPhoneContacts and give it a sort key built from its name's pinyin or first letter. Both then
 * call sortContacts, which inserts header rows and orders the list that the adapter displays.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 联系人界面
 *
 */

public class PhoneContactsActivity extends PhoneActivity {
    /**
     * Rows shown by the contact list, each a map with keys number, name, pinyin and sort; header
     * rows have number "" and a one-character sort. The list adapter holds this same list, so
     * changes show after notifyDataSetChanged.
     */
    private List<Map> mPhoneContacts;
    private ListView mPhoneContactList;
    private PhoneContactListAdapter mPhoneContactListAdapter;
    private ListView mPhoneContactIndexList;
    private PhoneContactIndexListAdapter mPhoneContactIndexListAdapter;

    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // creates the activity.
        mContentLayoutId = R.layout.activity_phone_contacts;
        super.onCreate(savedInstanceState);
        Settings.setLastPhoneScene(this, GeneralActivity.PHONE_CONTACTS_SCENE);

        // Contacts are read here only when READ_CONTACTS is already granted; otherwise the
        // permission is requested with request code 1 and the list stays empty.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_CONTACTS);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        }
        else
        {
            queryContacts();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void initData() {
        super.initData();

        mPhoneContacts = new ArrayList<>();
    }

    public void initViews() {
        super.initViews();

        RadioButton button = findViewById(R.id.button_phone_contacts);
        button.setChecked(true);

        mPhoneContactList = findViewById(R.id.list_contacts);
        mPhoneContactListAdapter = new PhoneContactListAdapter(this, mPhoneContacts);
        mPhoneContactList.setAdapter(mPhoneContactListAdapter);
        mPhoneContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideVolumeBar();

                // Header rows are disabled by the adapter, so i points at a contact row; its
                // number is still null-checked before dialling.
                Map map = mPhoneContacts.get(i);
                String number = (String) map.get("number");
                if (number != null) {
                    callPhoneNumber(number);
                }
            }
        });

        mPhoneContactIndexList = findViewById(R.id.list_contact_indexs);
        mPhoneContactIndexListAdapter = new PhoneContactIndexListAdapter(this);
        mPhoneContactIndexList.setAdapter(mPhoneContactIndexListAdapter);
        mPhoneContactIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                hideVolumeBar();

                // Jumps to the first header whose key is at or after the tapped letter, because
                // headers exist only for letters that have contacts. Example: with headers #, A
                // and D, tapping C scrolls to D; tapping a letter after the last header does
                // nothing.
                String key = (String) mPhoneContactIndexListAdapter.getItem(index);
                for (int i = 0; i < mPhoneContacts.size(); ++i) {
                    Map map = mPhoneContacts.get(i);
                    String sort = (String) map.get("sort");
                    String number = (String) map.get("number");
                    if (number == "") {
                        if (sort.compareTo(key) >= 0) {
                            mPhoneContactList.setAdapter(mPhoneContactListAdapter);
                            mPhoneContactList.setSelection(i);
                            break;
                        }
                    }
                }
            }
        });
    }

    public void updateViews() {
        super.updateViews();
    }

    /**
     * After trimming, converts each character in U+4E00–U+9FA5 to its lowercase, toneless pinyin
     * (ü written as v) and copies other characters unchanged. Example: "张三" gives "zhangsan" and
     * "Bob张" gives "Bobzhang". Returns null when no character was converted, e.g. for "Alice", and
     * callers use that null to tell a Chinese name from another.
     */
    private String toPinyin(String chn) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        char[] input = chn.trim().toCharArray();
        String output = "";
        boolean pinyin = false;
        try {
            for (int i = 0; i < input.length; ++i) {
                if (java.lang.Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    // Only the first reading is used for a character that has several.
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
                    output += temp[0];
                    pinyin = true;
                } else {
                    output += java.lang.Character.toString(input[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
        }

        if (pinyin) {
            return output;
        }
        return null;
    }

    protected void queryContacts() {
        // Clearing first makes a repeat call replace the list rather than append to it.
        mPhoneContacts.clear();

        ContentResolver contentResolver = getContentResolver();

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Phone rows are per number, so a contact with two numbers appears twice; no sort order is
        // requested because sortContacts orders the rows.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Rows without a number are skipped, since nothing could be dialled from them.
            if (number == null || number.length() == 0) {
                continue;
            }

            Map map = new HashMap();
            map.put("number", number);

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (name == null) {
                name = "";
            }
            map.put("name", name);

            String pinyin = toPinyin(name);
            map.put("pinyin", pinyin);

            String sort;
            // The sort key is a bucket letter, then 0 for a Chinese first character or 1
            // otherwise, then the pinyin or the name. Example: "张三" gives "Z0zhangsan", so within
            // a bucket Chinese names sort before other names.
            if (name.length() > 0) {
                String first = toPinyin(name.substring(0, 1));
                if (first != null) {
                    sort = String.format("%c0%s", Character.toUpperCase(pinyin.charAt(0)), pinyin);
                } else {
                    // For a non-Chinese first character, a lowercase letter is uppercased and
                    // anything outside A–Z falls into '#'. Example: "alice" gives "A1alice" and
                    // "1234" gives "#11234".
                    char wc = name.charAt(0);
                    if (wc >= 'a' && wc <= 'z') {
                        wc = (char)(wc - 'a' + 'A');
                    }
                    if (wc < 'A' || wc > 'Z') {
                        wc = '#';
                    }
                    sort = String.format("%c1%s", wc, name);
                }
            } else {
                // An empty name gets key "#", equal to the '#' header's key.
                sort = "#";
            }
            map.put("sort", sort);

            mPhoneContacts.add(map);
        }
        cursor.close();

        sortContacts();
        mPhoneContactListAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one header per bucket ('#', A..Z) that has at least one contact, then sorts. A header's
     * key is the bare letter, a prefix of every key in its bucket, so it sorts directly before
     * them. '#' sorts before 'A'. Headers from an earlier call, the rows whose number is the
     * literal "" that the adapter tests for, are removed first, so each bucket keeps one.
     */
    private void sortContacts() {
        // Walks backwards so removing a row does not shift the rows still to be checked.
        for (int i = mPhoneContacts.size() - 1; i >= 0; --i) {
            if (mPhoneContacts.get(i).get("number") == "") mPhoneContacts.remove(i);
        }
        // There are 27 buckets: i = 0 is '#' and i = 1..26 are A..Z, matching the index adapter's
        // entries.
        for (int i = 0; i < 27; ++i) {
            String index = String.valueOf((i > 0) ? (char)('A' + i - 1) : '#');
            for (int j = 0; j < mPhoneContacts.size(); ++j) {
                Map map = mPhoneContacts.get(j);
                String sort = (String) map.get("sort");
                if (sort.startsWith(index)) {
                    Map index_map = new HashMap();
                    index_map.put("name", index);
                    index_map.put("number", "");
                    index_map.put("pinyin", null);
                    index_map.put("sort", index);
                    // Inserted at the front only because the sort below places it; the break adds
                    // at most one header per bucket and leaves the inner loop before the insert
                    // shifts positions.
                    mPhoneContacts.add(0, index_map);
                    break;
                }
            }
        }

        // Case is ignored, so lowercase pinyin and mixed-case names compare by letter;
        // Collections.sort is stable, so rows with equal keys keep the order in which they were
        // added.
        Collections.sort(mPhoneContacts, new Comparator<Map>() {
            public int compare(Map m1, Map m2) {
                String n1 = m1.get("sort").toString();
                String n2 = m2.get("sort").toString();
                return n1.compareToIgnoreCase(n2);
            }
        });
    }

    /**
     * With BLE in use, queues a phonebook download request; the entries then arrive through
     * processResponse.
     */
    public void queryStatus() {
        if (mUseBle) {
            mRequests.add(new Action(Action.BT, Action.BT_PBAP_DOWNLAOD_REQ));
            request();
        }
    }

    /**
     * Returns 0 when handled and -2 for a cmd-6/para-34 message carrying data. Anything left at
     * -1 falls through to the base class.
     */
    public int processResponse(Action action) {
        int result = Action.ERROR_NOT_FOUND;
        int cmd = action.cmd();
        int para = action.para();
        int len = action.dataLen();
        if (cmd == Action.BT) {
            // An abort response with no data ends a download: the rows added one by one since then
            // are only sorted and shown here. With data it yields ERROR_DATA and the list is left
            // alone.
            if (para == Action.BT_PBAP_ABORT_RES) {
                if (len != 0) {
                    result = Action.ERROR_DATA;
                } else {
                    result = Action.ERROR_OK;

                    sortContacts();
                    mPhoneContactListAdapter.notifyDataSetChanged();
                }
            } else if (para == Action.BT_PBAP_DOWNLOAD_RES) {
                result = Action.ERROR_OK;

                if (len != 0) {
                    // number and name are separated by 0xFF
                    int separatorIndex = 0;
                    // Scans for the separator; a message without one is dropped and adds no row.
                    for (; separatorIndex < len; ++separatorIndex) {
                        if (action.data(separatorIndex) == 255) {
                            break;
                        }
                    }
                    if (separatorIndex != len) {
                        Map map = new HashMap();

                        byte[] number = action.data(0, separatorIndex);
                        map.put("number", HexUtils.bytesToStr(number));

                        // The name is everything after the separator. Example: len 10 with the
                        // separator at 4 gives number bytes 0..3 and name bytes 5..9.
                        byte[] name = action.data(separatorIndex + 1, len - separatorIndex - 1);
                        String text = HexUtils.bytesToStr(name);
                        map.put("name", text);
                        // The pinyin and the sort key follow the same rules as in queryContacts.
                        String pinyin = toPinyin(text);
                        map.put("pinyin", pinyin);
                        String sort = "#";
                        if (text.length() > 0) {
                            boolean chinese = toPinyin(text.substring(0, 1)) != null;
                            char wc = chinese ? Character.toUpperCase(pinyin.charAt(0)) : text.charAt(0);
                            if (wc >= 'a' && wc <= 'z') {
                                wc = (char)(wc - 'a' + 'A');
                            }
                            if (wc < 'A' || wc > 'Z') {
                                wc = '#';
                            }
                            sort = String.format("%c%c%s", wc, chinese ? '0' : '1', chinese ? pinyin : text);
                        }
                        map.put("sort", sort);

                        mPhoneContacts.add(map);
                    }
                }
            } else {
                result = Action.ERROR_NOT_FOUND;
            }
        }
        if (result == Action.ERROR_OK) {
            return result;
        }
        else if (result != Action.ERROR_NOT_FOUND) {
            return result;
        }
        return super.processResponse(action);
    }

    /**
     * Shows mPhoneContacts by reference, drawing header rows with the index layout and contact
     * rows with the contact layout.
     */
    public class PhoneContactListAdapter extends BaseAdapter
    {
        private Context context;
        private List<Map> list;
        private final LayoutInflater inflater;

        public PhoneContactListAdapter(Context c, List<Map> l) {
            context = c;
            list = l;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void notifyDataSetChanged() { super.notifyDataSetChanged(); }

        @Override
        public int getCount() {
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public Object getItem(int i) { return list.get(i).get("name"); }

        @Override
        public long getItemId(int i) { return i; }

        /**
         * Returns false for header rows, whose number is "", so they cannot be tapped.
         */
        @Override
        public boolean isEnabled(int position) {
            if (list.get(position).get("number") != "") {
                return true;
            }
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            PhoneContactViewHolder viewHolder;
            if (list.get(i).get("number") != "") {
                v = inflater.inflate(R.layout.layout_phone_contact_item, null);
                viewHolder = new PhoneContactViewHolder();
                viewHolder.mContactName = v.findViewById(R.id.text_contact_name);
                viewHolder.mContactNumber = v.findViewById(R.id.text_contact_number);
            } else {
                v = inflater.inflate(R.layout.layout_phone_contact_item_index, null);
                viewHolder = new PhoneContactViewHolder();
                viewHolder.mContactName = v.findViewById(R.id.text_contact_index);
            }
            viewHolder.mContactName.setText((String) list.get(i).get("name"));
            // Header rows have no number view, so mContactNumber is left null and skipped.
            if (viewHolder.mContactNumber != null) {
                viewHolder.mContactNumber.setText((String) list.get(i).get("number"));
            }
            return v;
        }
    }

    /**
     * Holds the row's text views; the index list uses only mContactName.
     */
    class PhoneContactViewHolder {
        TextView mContactName;
        TextView mContactNumber;
    }

    /**
     * Fixed list of 27 keys, '#' then A..Z; a tapped key is matched against the header sort keys.
     */
    public class PhoneContactIndexListAdapter extends BaseAdapter {
        private Context context;
        private final LayoutInflater inflater;
        private List<String> list;

        public PhoneContactIndexListAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);

            list = new ArrayList<String>();
            list.add(String.valueOf('#'));
            for (int i = 0; i < 26; i++) {
                char c1 = (char) ('A' + i);
                list.add(String.valueOf(c1));
            }
        }

        @Override
        public int getCount() { return list.size(); }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PhoneContactViewHolder viewHolder;
            // Reuses a recycled view through the holder stored in its tag, so recycled rows are
            // not inflated again.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_phone_contact_index_item, null);
                TextView item = view.findViewById(R.id.text_contact_index);
                viewHolder = new PhoneContactViewHolder();
                viewHolder.mContactName = item;
                view.setTag(viewHolder);
            } else {
                viewHolder = (PhoneContactViewHolder) view.getTag();
            }
            viewHolder.mContactName.setText(list.get(i));
            return view;
        }
    }
}
