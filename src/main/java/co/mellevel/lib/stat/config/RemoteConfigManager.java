/*
 * Fetches Firebase Remote Config on a repeating two-hour alarm, and reads named configurations as
 * JSON objects or strings, falling back to asset files of the same name when the remote value is
 * empty. A single instance, created through getInstance, stores the context in a static field,
 * builds a broadcast PendingIntent keyed by a persisted request code, and registers a receiver for
 * it. scheduleOnlineConfig starts a fetch, arms the alarm, and notifies the listeners when the
 * fetch completes. When the alarm fires, the receiver calls scheduleOnlineConfig again, so the
 * cycle repeats. The asset fallback in the static readers returns null until an instance has set
 * the context.
 */
package co.mellevel.lib.stat.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.stat.json.DebugLog;

public class RemoteConfigManager {

    /**
     * Serves only as the monitor for the double-checked creation in getInstance; its boolean value
     * is never read.
     */
    private static final AtomicBoolean lock = new AtomicBoolean();
    private static volatile RemoteConfigManager instance = null;
    /**
     * Static so that the asset readers in the static methods can reach the context set by the
     * first constructed instance.
     */
    private static Context context;
    private static String sLogTag = "stat_FirebaseConfigManager";

    private AlarmManager sAlarm;
    private PendingIntent sPendingIntent;
    /**
     * Request code for the PendingIntent; -1 means it has not yet been loaded from preferences.
     */
    private static int sAlarmCode = -1;
    private static int minFetchInterval;
    private static JSONObject defaults;

    private static ArrayList<ConfigListener> listeners;

    public interface ConfigListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Only the first call's context and minFetchInterval take effect; later calls return the
     * existing instance and ignore both arguments. The volatile instance field lets the
     * unsynchronized first check see a fully built object.
     */
    public static RemoteConfigManager getInstance(Context context, int minFetchInterval) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteConfigManager(context, minFetchInterval);
                }
            }
        }
        return instance;
    }

    private RemoteConfigManager(Context context, int minFetchInterval) {
        RemoteConfigManager.context = context;
        RemoteConfigManager.minFetchInterval = minFetchInterval;
        listeners = new ArrayList<>();
        sAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Must run before the PendingIntent is built, because the request code it loads is part of
        // that intent's identity.
        initAlarmCode();
        Intent intent = new Intent(ACTION_REFRESH_FIREBASE_CONFIG);
        sPendingIntent = PendingIntent.getBroadcast(context, sAlarmCode, intent, 0);
        registerAlarmReceiver();
    }

    /**
     * Reuses the code stored under "stat_pref_alarm_code", so the PendingIntent keeps the same
     * identity across process restarts. On the first run it draws a time-seeded random int and
     * stores it.
     */
    private void initAlarmCode() {
        StatPreferences preferences = StatPreferences.getInstance(context);
        sAlarmCode = preferences.getInt("stat_pref_alarm_code", -1);
        if (sAlarmCode == -1) {
            Random r = new Random(System.currentTimeMillis());
            sAlarmCode = r.nextInt();
            preferences.putInt("stat_pref_alarm_code", sAlarmCode);
        }

        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "initAlarmCode sAlarmCode = " + sAlarmCode);
    }

    /**
     * The alarm is armed right after the fetch starts, without waiting for its result, so a failed
     * fetch is retried on the next alarm.
     */
    public void scheduleOnlineConfig(){

        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "scheduleOnlineConfig()");

        FirebaseRemoteConfig remoteConfig =
                FirebaseRemoteConfig.getInstance();

        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .build());
        // The cache expiration is in seconds: 7200 by default, or minFetchInterval when it is
        // positive, so 600 gives a ten-minute cache.
        long cacheExpiration = TimeUnit.HOURS.toSeconds(2);
        if (minFetchInterval > 0) {
            cacheExpiration = minFetchInterval;
        }
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean isSuccessful = false;
                        if (task.isSuccessful()) {
                            // getString returns fetched values only after activation, so reads
                            // made before this point still return the previous values.
                            remoteConfig.activateFetched();
                            isSuccessful = true;
                        }
                        if (DebugLog.isEnabled()) {
                            DebugLog.log(sLogTag, "scheduleOnlineConfig isSuccessfull = " + isSuccessful);
                            DebugLog.log(sLogTag, "scheduleOnlineConfig listener size = " + listeners.size());
                        }
                        // Runs in the task's completion callback and calls onSuccess or onFailure
                        // on each listener, based on the same flag.
                        for (ConfigListener configListener : listeners) {
                            if (isSuccessful) {
                                configListener.onSuccess();
                            } else {
                                configListener.onFailure();
                            }
                        }
                    }
                });

        setAlarm();
    }

    /**
     * Returns null when the key's value is empty or is not valid JSON; any exception is printed
     * and swallowed.
     */
    public static JSONObject getFirebaseConfig(String name) {
        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "getFirebaseConfigs name = " + name);
        try {
            FirebaseRemoteConfig remoteConfig =
                    FirebaseRemoteConfig.getInstance();
            String config = remoteConfig.getString(name);
            if (!TextUtils.isEmpty(config)) {
                return new JSONObject(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取Firebase配置的统一方法，远程配置为空时回退到assets下的本地json文件
     */

    public static JSONObject getConfigJson(@NonNull String configName){
        return  getConfigJsonFallback(configName, true);
    }


    public static  JSONObject getConfigJsonFallback(@NonNull String configName, boolean isReleaseVersion){
        return loadConfigJson(configName,  isReleaseVersion,true);

    }

    /**
     * configName为空时返回defaults；远程配置为空且required时读取assets下的json文件
     */

    public static JSONObject loadConfigJson(String configName,boolean required,boolean isReleaseVersion){
        // A null or empty name returns the defaults field without reading any source.
        if(TextUtils.isEmpty(configName)){
            return defaults;
        }


        JSONObject jsonObject = null;
        // A remote value that fails to parse leaves jsonObject null, so the code below treats it
        // like a missing value.
        String remoteConfig=readRemoteConfig(configName);
        if(  !TextUtils.isEmpty(remoteConfig) ) {
            try {
                jsonObject = new JSONObject(remoteConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The asset fallback uses the name as given, including any ".json" suffix, while the
        // remote lookup strips that suffix.
        if(jsonObject==null&&required){
            String jsonstring = readAssetJson(configName);
            if(TextUtils.isEmpty(jsonstring)){
                return null;
            }
            try {
                jsonObject = new JSONObject(jsonstring);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * 远程配置为空时回退到assets下的本地json文件
     */
    public static String getConfigString(@NonNull String configName){
        return  getConfigStringFallback(configName, true);
    }

    public static String getConfigStringFallback(@NonNull String configName, boolean isReleaseVersion){
        return loadConfigString(configName,  true,isReleaseVersion);

    }

    /**
     * When required is false, an empty remote value is returned as is. When it is true, the asset
     * text is returned instead, or null if the asset cannot be read.
     */
    public static String loadConfigString(String configName,boolean required,boolean isReleaseVersion){
        String configString=readRemoteConfig(configName);
        if(TextUtils.isEmpty(configString) &&required) {
            configString = readAssetJson(configName);

        }
        return configString;
    }

    private static String readRemoteConfig(String configName){

        // Truncates the name at the first ".json", so "ads.json" becomes the key "ads"; names
        // without it are used unchanged.
        int subStartIndex = configName.indexOf(".json");
        if(subStartIndex!=-1){
            configName=configName.substring(0,subStartIndex);
        }
        FirebaseRemoteConfig remoteConfig =
                FirebaseRemoteConfig.getInstance();
        return remoteConfig.getString(configName);
    }

    private static String readAssetJson(String configName){
        String jsonstring = null;
        InputStream is;
        try {
            is = context.getAssets().open(configName);
            jsonstring = readStream(is);
        } catch (Throwable t) {
            // Any failure here, such as a missing asset or a null context, is logged and yields
            // null.
            DebugLog.log(sLogTag, "getJsonFromAssets:" + t.getMessage());
        }
        return jsonstring;
    }

    /**
     * Decodes the stream as UTF-8 in 8192-char chunks until read returns a non-positive count. The
     * reader is closed in finally. An EOFException ends reading with whatever text was collected,
     * while other IOExceptions propagate to the caller.
     */
    private static String readStream(InputStream in) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
            final int bufferSize = 8 * 1024;
            char[] buf = new char[bufferSize];
            int cnt;
            while ((cnt = inputStreamReader.read(buf, 0, bufferSize)) > 0) {
                sb.append(buf, 0, cnt);
            }
        } catch (EOFException ex) {
            ex.printStackTrace();
        } finally {
            inputStreamReader.close();
        }
        return sb.toString();
    }
// ==================== alarm start ====================

    private AlarmReceiver mAlarmReceiver;
    private long mAlarmTimestamp;

    private static final String ACTION_REFRESH_FIREBASE_CONFIG = "ad_config_refresh_alarm_action";

    /**
     * A non-static inner class, so that onReceive can call scheduleOnlineConfig on the owning
     * instance.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "OnAlarmReceiver onReceive()");
            String action = intent.getAction();
            if (ACTION_REFRESH_FIREBASE_CONFIG.equals(action)) {
                if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "OnAlarmReceiver onReceive() ACTION hit!");
                scheduleOnlineConfig();
            }
        }
    }

    /**
     * The receiver is registered at runtime rather than declared, so alarms are handled only while
     * this process holds the registration.
     */
    private void registerAlarmReceiver() {
        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "registerFilter()");
        mAlarmReceiver = new AlarmReceiver();
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction(ACTION_REFRESH_FIREBASE_CONFIG);
        context.registerReceiver(mAlarmReceiver, alarmFilter);
    }

    /**
     * Skips rescheduling when the last alarm was armed less than two hours ago, so an extra
     * scheduleOnlineConfig call between alarms does not push back the pending alarm.
     */
    public void setAlarm(){
        long currentTime = System.currentTimeMillis();
        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "setAlarm() now = " + currentTime);

        long interval = TimeUnit.HOURS.toMillis(2);
        // For example, an alarm armed at t=0 fires at 7,260,000 ms. That gap is not below
        // 7,200,000, so the alarm is re-armed. A call at 3,600,000 ms is skipped. A clock set back
        // behind the stored time also re-arms the alarm.
        if (mAlarmTimestamp > 0 && currentTime > mAlarmTimestamp && currentTime - mAlarmTimestamp < interval) {
            if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "setAlarm() time is too short to refresh()");
            return;
        }

        if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "setAlarm() time to refresh()");

        if (context != null && sAlarm != null && sPendingIntent != null) {
            // Fires one minute after the two-hour window ends, so the setAlarm call made by the
            // alarm's own fetch falls outside the skip window.
            long nextTriggerAt = currentTime + interval + 60 * 1000;
            DebugLog.log(sLogTag, "nextTriggerAt = " + nextTriggerAt + " wait = " + (nextTriggerAt - currentTime));
            // RTC does not wake a sleeping device, so the alarm is delivered when the device next
            // wakes. An alarm already set with an equal PendingIntent is replaced.
            sAlarm.set(AlarmManager.RTC, nextTriggerAt, sPendingIntent);

            // Updated only when an alarm is actually armed, so skipped calls do not move the
            // window.
            mAlarmTimestamp = currentTime;
            if (DebugLog.isEnabled()) DebugLog.log(sLogTag, "setAlarm() set alarm mAlarmTimestamp = " + mAlarmTimestamp);
        }
    }
}
