/*
 * Shows recent calls in a list and dials a row's number when it is tapped. Rows come either from
 * the Android call log provider, read in onCreate, or from history records received over BLE after
 * queryStatus. initData creates mPhoneRecents and initViews gives that same list to the adapter
 * and the click handler. Each loading path fills the list and then calls notifyDataSetChanged.
 * Each row is a map with the keys type, name, number and time, and time is already shortened for
 * display.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话记录
 */

public class PhoneCallLogsActivity extends PhoneActivity {
    // 通话类型
    private static final int CALL_TYPE_IN = 1;
    /**
     * Codes 1, 2 and 3 equal CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE and MISSED_TYPE, and the
     * BLE type digit is converted to the same codes.
     */
    private static final int CALL_TYPE_OUT = 2;
    private static final int CALL_TYPE_MISS = 3;
    // 查询通话记录数
    private static final int MAX_PHONE_RECENTS = 100;
    // 通话记录列表View组件
    private ListView mPhoneRecentList;
    // 通话记录列表模型
    private List<Map> mPhoneRecents;
    // 通话记录列表适配器
    private PhoneRecentListAdapter mPhoneRecentListAdapter;
    // 通话记录列表适配器类
    public class PhoneRecentListAdapter extends BaseAdapter {
        // 上下文对象
        private Context context;
        // 数据列表
        private List<Map> list;
        // 视图服务对象
        private final LayoutInflater inflater;
        // 通话记录列表适配器构造函数
        public PhoneRecentListAdapter(Context context, List<Map> list) {
            // The adapter keeps the list it is given, not a copy, so changing mPhoneRecents and
            // then calling notifyDataSetChanged is what refreshes the rows.
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }
        // 获取记录数
        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return list == null ? 0 : list.size();
        }
        // 获取记录
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }
        // 获取标识
        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is cleared or reordered.
            return position;
        }
        // 获取视图
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A layout is inflated only when there is no recycled view. The holder stored in the
            // tag saves three findViewById lookups for each row after that.
            if (null == view) {
                view = inflater.inflate(R.layout.layout_phone_recent_item, null);
                viewHolder = new ViewHolder();
                viewHolder.call_type = view.findViewById(R.id.icon_call_type);
                viewHolder.call_number = view.findViewById(R.id.text_call_number);
                viewHolder.call_time = view.findViewById(R.id.text_call_time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }
            // The "type" value must be an Integer; both loaders store an int that is autoboxed.
            int callType = (Integer)list.get(position).get("type");
            switch (callType) {
                case CALL_TYPE_IN:
                    viewHolder.call_type.setImageResource(R.drawable.icon_phone_incall);
                    break;
                case CALL_TYPE_OUT:
                    viewHolder.call_type.setImageResource(R.drawable.icon_phone_callout);
                    break;
                case CALL_TYPE_MISS:
                    viewHolder.call_type.setImageResource(R.drawable.icon_phone_misscall);
                    break;
                default:
                    // Other types have no icon, so a recycled row's icon is cleared.
                    viewHolder.call_type.setImageDrawable(null);
                    break;
            }
            String callName = (String)list.get(position).get("name");
            String callNumber = (String)list.get(position).get("number");
            // Provider rows store "" for an unknown name and BLE rows leave the key out, so both
            // cases show the number instead.
            viewHolder.call_number.setText(callName == null || callName.isEmpty() ? callNumber : callName);
            String callTime = (String)list.get(position).get("time");
            viewHolder.call_time.setText(callTime);
            return view;
        }
        // 视图保持对象
        private class ViewHolder {
            ImageView call_type;
            TextView call_number;
            TextView call_time;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the layout id is in place for the base setup.
        mContentLayoutId = R.layout.activity_phone_call_logs;
        super.onCreate(savedInstanceState);
        Settings.setLastPhoneScene(this, GeneralActivity.PHONE_CALLLOGS_SCENE);
        // A single-permission request, so a grant runs queryCallLogs through
        // PhoneActivity.onRequestPermissionsResult. A denial leaves the list empty.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) !=
                PackageManager.PERMISSION_GRANTED) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_CALL_LOG);
            ActivityCompat.requestPermissions(
                    this,
                    permissions.toArray(new String[permissions.size()]),
                    1);
        } else {
            // Needs mPhoneRecents and the adapter to exist already, so it runs only after
            // super.onCreate.
            queryCallLogs();
        }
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
        // This one list is shared by the adapter, the click handler and both loaders.
        mPhoneRecents = new ArrayList<>();
    }
    @Override
    public void initViews() {
        super.initViews();
        ((RadioButton)findViewById(R.id.button_phone_recents)).setChecked(true);
        mPhoneRecentList = (ListView)findViewById(R.id.list_recents);
        mPhoneRecentListAdapter = new PhoneRecentListAdapter(this, mPhoneRecents);
        mPhoneRecentList.setAdapter(mPhoneRecentListAdapter);
        mPhoneRecentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideVolumeBar();
                // Position i indexes mPhoneRecents directly, which is valid because the adapter
                // shows that same list in the same order.
                callPhoneNumber((String)mPhoneRecents.get(i).get("number"));
            }
        });
    }
    @Override
    public void updateViews() {
        super.updateViews();
    }
    @Override
    protected void queryCallLogs() {
        // Cleared first so that a repeated query replaces the rows instead of adding duplicates.
        mPhoneRecents.clear();
        String[] projection = new String[] {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
        };
        // The current time is taken once and compared against every row.
        Calendar newTime = Calendar.getInstance();
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String,Object>();
            // Each column index is looked up by name from the projection above.
            int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            map.put("type", callType);
            String callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            // A null cached name is stored as "" so the adapter falls back to the number.
            map.put("name", callName == null ? "" : callName);
            String callNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            map.put("number", callNumber);
            long dateTime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            Calendar oldTime = Calendar.getInstance();
            oldTime.setTime(new Date(dateTime));
            String time;
            // A call from today shows as HH:mm (a call at 9:05 shows "09:05"), an earlier call
            // this year shows as MM-dd, and a call from any other year shows only the four-digit
            // year.
            if (oldTime.get(Calendar.YEAR) == newTime.get(Calendar.YEAR)) {
                if (oldTime.get(Calendar.DAY_OF_YEAR) == newTime.get(Calendar.DAY_OF_YEAR)) {
                    // The formatter uses the default locale and time zone, and the annotation
                    // silences the lint warning about that.
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    time = formatter.format(oldTime.getTime());
                } else {
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
                    time = formatter.format(oldTime.getTime());
                }
            } else {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
                time = formatter.format(oldTime.getTime());
            }
            map.put("time", time);
            mPhoneRecents.add(map);
            // The check runs after each add, so at most 100 rows are read, in the provider's
            // default sort order.
            if (mPhoneRecents.size() == MAX_PHONE_RECENTS) {
                break;
            }
        }
        // The cursor is closed before the adapter refresh, and breaking out of the loop still
        // reaches this line.
        cursor.close();
        mPhoneRecentListAdapter.notifyDataSetChanged();
    }

    @Override
    public void queryStatus() {
        // History is requested only in BLE mode; in provider mode onCreate has already loaded the
        // list.
        if (mUseBle) {
            mRequests.add(new Action(Action.BT, Action.BT_HISTORY_DOWNLAOD_REQ));
            request();
        }
    }

    @Override
    public int processResponse(Action action) {
        int status = Action.ERROR_NOT_FOUND;
        int cmd =  action.cmd();
        int para = action.para();
        int dataLen = action.dataLen();
        if (cmd == Action.BT) {
            switch (para) {
                case Action.BT_HISTORY_DOWNLOAD_RES:
                    status = Action.ERROR_OK;
                    // A record is laid out as type, name, number and date-T-time. Each scan moves
                    // k to the next separator. If k reaches dataLen, the record is dropped, but
                    // the status stays ERROR_OK.
                    if (dataLen != 0) {
                        // 字段以0xFF分隔，日期与时间以'T'分隔
                        int k = 0;
                        while (k < dataLen && action.data(k) != 0xFF) k ++;
                        if (k != dataLen) {
                            String callType = HexUtils.bytesToStr(action.data(0, k));
                            // Steps past the separator, so the next field starts just after it.
                            k ++;
                            int start = k;
                            while (k < dataLen && action.data(k) != 0xFF) k ++;
                            if (k != dataLen) {
                                String callName = HexUtils.bytesToStr(action.data(start, k-start));
                                k ++;
                                start = k;
                                while (k < dataLen && action.data(k) != 0xFF) k ++;
                                if (k != dataLen) {
                                    String callNumber = HexUtils.bytesToStr(action.data(start, k-start));
                                    k ++;
                                    start = k;
                                    while (k < dataLen && action.data(k) != 0x54) k ++;
                                    // The date ends at the first 0x54 ('T') after the number, and
                                    // the time is everything after that byte.
                                    if (k != dataLen) {
                                        String date = HexUtils.bytesToStr(action.data(start, k-start));
                                        k ++;
                                        String time = HexUtils.bytesToStr(action.data(k, dataLen-k));
                                        @SuppressLint("SimpleDateFormat")
                                        SimpleDateFormat dateformat =
                                                new SimpleDateFormat("yyyy-MM-dd");
                                        // Today's date is formatted as yyyy-MM-dd so it can be
                                        // compared as a string with the record's date.
                                        String today = dateformat.format(Calendar.getInstance().getTime());
                                        // The type is the first ASCII digit minus 0x30, so '1'
                                        // becomes 1, which is CALL_TYPE_IN.
                                        Map<String, Object> map = new HashMap<String,Object>();
                                        // type
                                        map.put("type", callType.charAt(0)-0x30);
                                        // name
                                        if (!callName.isEmpty()) {
                                            // The name key is left out when the name is empty, so
                                            // the row shows the number.
                                            map.put("name", callName);
                                        }
                                        // number
                                        map.put("number", callNumber);
                                        // time
                                        if (today.equals(date)) {
                                            map.put("time", time);
                                        } else {
                                            // When the record's date is not today, the year is its
                                            // first four characters. Within the current year,
                                            // substring(5) drops the "yyyy-" prefix and leaves
                                            // MM-dd, the same format the provider path uses.
                                            // Otherwise only the year is kept.
                                            String year = date.substring(0, 4);
                                            if (today.startsWith(year)) {
                                                date = date.substring(5);
                                                map.put("time", date);
                                            } else {
                                                date = date.substring(0, 4);
                                                map.put("time", date);
                                            }
                                        }
                                        // 加入列表
                                        mPhoneRecents.add(map);
                                        // Each record is appended to whatever the list already
                                        // holds and shown at once, and this path has no
                                        // MAX_PHONE_RECENTS limit.
                                        mPhoneRecentListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    status = Action.ERROR_NOT_FOUND;
            }
        }
        if (status == Action.ERROR_OK) {
        } else if (status == Action.ERROR_NOT_FOUND) {
            // Other replies, including dial and redial replies, are handled by
            // PhoneActivity.processResponse.
            return super.processResponse(action);
        }
        return status;
    }

}
