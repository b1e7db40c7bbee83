package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The statistics SDK: sends each event as one form-encoded POST to the statistics server named by
 * the string resource stats_server_url, off the main thread. A failed send is logged and dropped.
 */
public class UploadstaticData {

    private static final String TAG = "UploadstaticData";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static boolean started = false;

    public static void uploadDataForBase(Context context, String group, String sku, String event, String value) {
        uploadDataForBase(context, group, sku, event, value, null, null, null, null, null);
    }

    /**
     * group: the event group ("460", "524"); event: its name; value: its value; plan: "1" yearly, "2" monthly;
     * tab: the entry tab; source: the entrance or an order id; extra1, extra2: free fields. Null fields are left out.
     */
    public static void uploadDataForBase(Context context, String group, String sku, String event, String value,
            String plan, String tab, String source, String extra1, String extra2) {
        markStarted(context);
        String[] names = {"group", "sku", "event", "value", "plan", "tab", "source", "extra1", "extra2"};
        String[] values = {group, sku, event, value, plan, tab, source, extra1, extra2};
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    form.append(form.length() == 0 ? "" : "&").append(names[i]).append('=')
                            .append(URLEncoder.encode(values[i], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String body = form.toString();
        final String address = context.getString(
                context.getResources().getIdentifier("stats_server_url", "string", context.getPackageName()));
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "report refused (" + connection.getResponseCode() + "): " + body);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "report dropped: " + body, e);
                }
            }
        });
    }

    /** Records the SDK's start time (tJSdkInitTime in extractInfo) at the first report of the process. */
    private static synchronized void markStarted(Context context) {
        if (!started) {
            started = true;
            context.getSharedPreferences("extractInfo", Context.MODE_PRIVATE).edit()
                    .putLong("tJSdkInitTime", System.currentTimeMillis()).commit();
        }
    }
}
