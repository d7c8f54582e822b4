/*
 * Runs in the background to report this install's channel once: it reads the app's version name
 * and package name, plus a channel string from the manifest meta-data key UMENG_CHANNEL. It builds
 * a GET query from these, the device id and DateUtil's date value, and sends it through
 * WebUtil.httpGet. Only a reply body of exactly "qd" leads to DeviceUtil.setChannelLoged being
 * called with that date value. Every exception is printed and dropped, so the task returns null
 * whatever happens.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DateUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;

import java.net.URLEncoder;

public class ChannelLogTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ChannelLogTask.class.getSimpleName();
    private Context context = null;

    public ChannelLogTask(Context c){
        context = c;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        // A null context makes the task a no-op, with no request and no record.
        if(context != null){
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                String version = packageInfo.versionName;
                String pckName = packageInfo.packageName;
                // GET_META_DATA is needed here; without it the returned ApplicationInfo carries no
                // metaData bundle.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                // If the manifest declares no meta-data at all, metaData is null and this call
                // throws, which ends up in the general catch below.
                String channel = appInfo.metaData.getString("UMENG_CHANNEL");
                String today = DateUtil.getYearMonthDay();
                String deviceID = DeviceUtil.getDeviceID(context);

                // A missing channel key means nothing is sent.
                if(channel != null) {
                    // Channel, package name and device id are UTF-8 URL-encoded, while version and
                    // the date value go in as they are; r is the current time in milliseconds, so
                    // each request URL is different.
                    String url = "http://vendor.example/qd.txt?qd="+ URLEncoder.encode(channel,"utf-8")+"&app=" + URLEncoder.encode(pckName, "utf-8") + "&ver=" + version + "&deviceid=" +URLEncoder.encode(deviceID,"utf-8")+ "&t=" + today + "&r=" + String.valueOf(System.currentTimeMillis());
                    String res = WebUtil.httpGet(url);
                    // The null check comes first so that equals is never called on a failed fetch.
                    if(res != null && res.equals("qd")){
                        DeviceUtil.setChannelLoged(context, today);
                        Log.d(TAG," 统计当前渠道号：  "+url);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return null;
    }
}
