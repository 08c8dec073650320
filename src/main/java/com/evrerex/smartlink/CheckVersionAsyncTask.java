package com.evrerex.smartlink;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the page at the given address, finds the version it offers and tells the user whether
 * it is newer than the running one, or that the check failed.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

    private static final Pattern VERSION = Pattern.compile("[Vv]ersion[^0-9]{0,80}?(\\d+(?:\\.\\d+)+)");

    private final Context mContext;
    private final String mCurrentVersion;

    public CheckVersionAsyncTask(Context context, String currentVersionName) {
        mContext = context;
        mCurrentVersion = currentVersionName;
    }

    /**
     * Returns the offered version, or null when the page cannot be read or names none.
     */
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append('\n');
            }
            reader.close();
            Matcher matcher = VERSION.matcher(page);
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String version) {
        String message;
        if (version == null) {
            message = mContext.getString(R.string.version_check_failed);
        } else if (compareVersions(version, mCurrentVersion) > 0) {
            message = mContext.getString(R.string.new_version_available, version);
        } else {
            message = mContext.getString(R.string.version_is_latest);
        }
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.20.0096 is above 1.9.1000; a missing
     * part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parse(pa[i]) : 0;
            long vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) return va > vb ? 1 : -1;
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
