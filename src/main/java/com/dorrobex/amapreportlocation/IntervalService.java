/*
 * Runs a repeating location-report loop as an Android service. A main-looper handler ticks every
 * set_interval milliseconds, and each tick starts a new AMap location client once the previous one
 * has delivered its location. The listener builds JSON from that location, uploads it (POST on a
 * new thread or GET through the request manager) and broadcasts it within the package. Parameters
 * arrive as a JSON string in the "json" extra, and an RTC_WAKEUP alarm re-delivers them with
 * option keep_alive. No location is taken until onStartCommand has parsed that JSON.
 */
package com.dorrobex.amapreportlocation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.manager.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 间隔取值Service
 */
public class IntervalService extends Service {
    private static final boolean DEBUG = false;
    /**
     * Fallback tick period in ms when no set_interval preference is stored: 5000 ms gives one tick
     * every 5 s.
     */
    static final long sDefaultInterval = 1000 * 5;
    static final int sDefaultWakeUpStep = 1000 * 303;
    private boolean mAutoStop;

    /**
     * Shared by all instances through wakeupCpuAndLock and unLockCpuIfNeeded. Null means no lock
     * object exists, and the next wake-up builds one.
     */
    private static WakerLock CPU_WAKEUP = null;
    private long mSetInterval;
    private long mSendInterval;

    private ReportStep mReportStep;
    /**
     * Message 0 drives the loop. The next tick is queued before the step runs, which keeps one
     * pending tick per chain, and onStartCommand cancels and restarts the chain through what=0.
     */
    Handler mIntervalHandle = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(0, mSetInterval);
            mReportStep.onInterval();
        }
    };

    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private AMapLocation mLocation;
    private JSONObject mRet;
    private JSONObject mLocationJson;
    private JSONObject mCallbakJson;
    private String mUrl;
    private String mUserId;
    private String mType;
    private String mJsonStr;
    private JSONObject mJson;
    /**
     * Set to true once the current client has delivered a location. initLocation replaces the
     * client only then, and the listener reports only while this is false.
     */
    boolean mIsStop;
    private String mAesKey;
    private AES mAes;

    /**
     * The tick period is read only here, so a set_interval written later takes effect only when
     * the service is created again. The first tick runs at once, and an alarm is armed even before
     * any JSON is known.
     */
    public void onCreate() {
        Log.e("TAG", "onCreate");
        mSetInterval = getInterval();
        mReportStep = new ReportStep();
        mIntervalHandle.sendEmptyMessage(0);
        setNextWakeUp();
    }

    public IntervalService() {
        writeLog("new IntervalService ... ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("TAG", "onStartCommand");

        writeLog("Service onStartCommand ... ");
        if (intent != null) {
            String op = intent.getStringExtra("option");
            // This is the path taken when the alarm fires. The alarm is one-shot, so each delivery
            // restarts the tick chain, and the next alarm is armed below.
            if ("keep_alive".equals(op)) {
                // 唤醒手机锁500ms
                wakeupCpuAndLock(this, 500);

                // 重新触发定时任务
                mIntervalHandle.removeMessages(0);
                mIntervalHandle.sendEmptyMessage(0);
            }

            initParams(intent);
            initNetManager();

            // 设置下次唤醒, after initParams so that the alarm carries the latest json
            setNextWakeUp();
        }
        return Service.START_STICKY;
    }

    /**
     * Rebuilds the report settings from the newest JSON, or from the stored string when the intent
     * has no "json". Missing keys fall back to type post and autoStop true. With no "report"
     * object, the earlier url, uid, type and key stay as they were.
     */
    private void initParams(Intent intent) {
        writeLog("initParams：Start");
        String jsonStr = intent.getStringExtra("json");
        if (jsonStr != null) {
            mJsonStr = jsonStr;
        }
        writeLog("initParams：json" + mJsonStr);
        // Nothing to parse until an intent has carried "json".
        if (mJsonStr == null) {
            return;
        }
        try {
            mJson = new JSONObject(mJsonStr);
            JSONObject report = mJson.optJSONObject("report");
            if (report != null) {
                mUrl = report.optString("url");
                mUserId = report.optString("uid");
                mType = report.optString("type", "post");
                mSendInterval = report.optLong("interval", 30);
                mAesKey = report.optString("aesKey");
            }
            // With the default of true, the listener stores each location but skips the upload and
            // broadcast; reports go out only when autoStop is false.
            mAutoStop = mJson.optBoolean("autoStop", true);


            // These objects are recreated on each parse and then reused by fillCallBackJson, which
            // overwrites the same keys for every location.
            mRet = new JSONObject();
            mCallbakJson = new JSONObject();
            mLocationJson = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            writeLog(e.toString());
        }
        writeLog("initParams：end");
    }

    /**
     * Copies each key of report.headerField onto the request as a header. It must run before
     * connect, because HttpURLConnection rejects request properties once connected.
     */
    private void parserHeaderField(HttpURLConnection urlConn) {
        JSONObject report = mJson.optJSONObject("report");
        if (report != null) {
            JSONObject headerFields = report.optJSONObject("headerField");
            if (headerFields != null) {
                Iterator<String> iterator = headerFields.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headerFields.optString(key);
                    urlConn.setRequestProperty(key, value);
                }
            }
        }
    }

    /**
     * A new client is created each tick, once the last one has given its result; that one is
     * destroyed. mIsStop is cleared so the first result from this client is reported. Without
     * parameters yet no fix is taken.
     */
    private void initLocation() {
        if (mJson == null) {
            return;
        }
        if (mLocationClient != null) {
            // Still waiting for its fix, which it reports.
            if (!mIsStop) {
                return;
            }
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationOption(getOption(mJson));
        mLocationClient.setLocationListener(mLocationListener);

        mLocationClient.startLocation();
        mIsStop = false;

    }

    private void initNetManager() {
        RequestManager.getInstance().init(getApplicationContext());
    }

    /**
     * The alarm is left armed here. The client is released, message 0 is cleared and the wake lock
     * is released.
     */
    public void onDestroy() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }

        writeLog("Service onDestroy ... ");

        mIntervalHandle.removeMessages(0);
        mIntervalHandle = null;
        unLockCpuIfNeeded();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 获取设置的组报间隔时间，单位ms
    public long getInterval() {
        // Shared with UzAMapReportLoc.setInterval through the default preferences, in ms. For
        // example, report.interval 30 is stored as 30000.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getLong("set_interval", sDefaultInterval);
    }

    // 设置下次唤醒的时间和闹钟类型
    private void setNextWakeUp() {
        writeLog("Service setNextAlarm ... ");
        Context context = getApplicationContext(); // 这里建议使用application
        // 下次唤醒的时间
        int interval = (int) mSetInterval;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The period is cut to whole seconds: 30000 ms adds 30 s, while 5500 ms would add only 5
        // s.
        c.add(Calendar.SECOND, interval / 1000);

        long nextAlarm = c.getTimeInMillis();

        // 闹钟到达时启动IntervalService
        Intent intent = new Intent(context, IntervalService.class);
        intent.putExtra("option", "keep_alive");
        intent.putExtra("json", mJsonStr);
        // The same request code and target on every call, so each set() replaces the previously
        // armed alarm. FLAG_UPDATE_CURRENT puts the current json into the kept PendingIntent; with
        // no json yet (onCreate, a sticky restart) flags 0 keep the json that it already carries.
        PendingIntent sender = PendingIntent.getService(context, 0, intent,
                mJsonStr == null ? 0 : PendingIntent.FLAG_UPDATE_CURRENT);

        // 闹钟服务
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 设置闹钟的唤醒类型
        am.set(AlarmManager.RTC_WAKEUP, nextAlarm, sender);
    }

    // 唤醒机器锁定后自动延时解锁，建议时长200ms～1000ms
    static void wakeupCpuAndLock(Context context, long delayMillis) {
        // Built lazily with this context's power service. Later calls reuse it, so each call only
        // restarts its release timer.
        if (CPU_WAKEUP == null) {
            CPU_WAKEUP = new WakerLock();
            CPU_WAKEUP.init(context);
        }
        CPU_WAKEUP.lock(delayMillis);
    }

    // CPU解锁
    static void unLockCpuIfNeeded() {
        // The object is released and then dropped, so the next wakeupCpuAndLock creates and
        // initialises a new wake lock.
        if (CPU_WAKEUP != null) {
            CPU_WAKEUP.unLock();
            CPU_WAKEUP = null;
        }

    }

    /**
     * The callback fires right after initLocation returns, not when the location arrives, so the
     * task flag is cleared within the same tick. Overlapping clients are held off by mIsStop in
     * initLocation instead.
     */
    private void sendRequest(RequestCallback callback) {
        // 开始一次定位
        initLocation();
        callback.onResult(true, "");
    }

    @SuppressLint("SimpleDateFormat")
    private void writeLog(String data) {
    }

    /**
     * class: ReportStep description: 定时执行类
     */
    class ReportStep {
        private boolean mHasTaskRunning;

        public ReportStep() {
        }

        /**
         * Runs on the main thread for each tick. The running flag blocks a new request only while
         * sendRequest is still executing.
         */
        public void onInterval() {
            writeLog("onInterval hasHttpTask: " + isTaskRunning());

            if (!isTaskRunning()) {
                // 到时候获取位置信息
                setTaskStatus(true); // 标记任务开始

                // 在onResult中更新当前的运行状态
                sendRequest(new RequestCallback() {
                    @Override
                    public void onResult(boolean success, String data) {
                        setTaskStatus(false); // 一次取值任务完成
                    }
                });
            }
        }

        void setTaskStatus(boolean flag) {
            mHasTaskRunning = flag;
        }

        boolean isTaskRunning() {
            return mHasTaskRunning;
        }
    }

    /**
     * interface: RequestCallback description: 取值任务结果回调
     */
    public interface RequestCallback {
        void onResult(boolean success, String data);
    }

    /**
     * The broadcast is limited to this package. UzAMapReportLoc listens for the same action and
     * forwards this JSON, which still includes uid here, to the page.
     */
    private void callBack() {
        Intent intent = new Intent("com.dorrobex.reportlocation.callback");
        intent.setPackage(getPackageName());
        intent.putExtra("ret", mCallbakJson.toString());
        sendBroadcast(intent);
    }

    private AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Each delivery stops the client, so one location is taken per tick. Only the first
            // result is uploaded and broadcast; after that, mIsStop lets initLocation replace the
            // client on the next tick.
            mLocation = amapLocation;
            mLocationClient.stopLocation();

            if (!mIsStop && !mAutoStop) {
                fillCallBackJson();
                uploadLocation();
                callBack();
            }

            mIsStop = true;
        }
    };

    /**
     * Skipped when no url is set. POST runs on a new thread because HttpURLConnection blocks. Any
     * other type, or a null type, sends a GET with the raw JSON text appended directly to the url.
     */
    private void uploadLocation() {
        if (mUrl == null || mUrl.isEmpty()) {
            return;
        }
        if (mType != null && mType.equals("post")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpURLConnection_Post(mRet.toString());
                }
            }).start();
        } else {
            RequestManager.getInstance().get(mUrl + mRet.toString(), mListener, 1);
        }
    }

    private RequestManager.RequestListener mListener = new RequestManager.RequestListener() {
        public void onSuccess(String response, Map<String, String> headers, String url, int statusCode) {
        }

        public void onRequest() {
        }

        public void onError(String errorMsg, String url, int statusCode) {
        }
    };

    /**
     * Sends the result with a form content type, AES-encrypted with report.aesKey when one is set;
     * the AES helper is created once and reused. On 200 the response body is read to the end and
     * dropped. Every exception is printed and swallowed, so the caller never learns of a failure.
     */
    private void HttpURLConnection_Post(String content) {
        try {
            URL url = new URL(mUrl);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            //设置输入和输出流
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestMethod("POST"); // 设置请求方式

            //不使用缓存
            urlConn.setUseCaches(false);

            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            //自定义头
            parserHeaderField(urlConn);

            urlConn.connect();//连接

            //建立输入流向输入流写入数据
            DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
            //是否需要加密
            if (mAesKey != null && !mAesKey.isEmpty()) {
                if (mAes == null) {
                    mAes = new AES();
                }
                content =  mAes.encrypt(mAesKey, content.getBytes());
            }
            // Written as UTF-8, so no char loses its high bits.
            out.write(content.getBytes("UTF-8"));

            //内存中数据写入输出流
            out.flush();

            //关闭输出流
            out.close();

            //获得响应状态
            int resultCode = urlConn.getResponseCode();

            //如果请求响应成功
            if (HttpURLConnection.HTTP_OK == resultCode) {
                //获得输入流
                InputStream in = urlConn.getInputStream();
                //获得字节数组输出流
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //字节数组
                byte[] data = new byte[1024];
                //读取长度
                int len = 0;
                while ((len = in.read(data)) != -1) {
                    baos.write(data, 0, len);
                }

                in.close();
                baos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both objects receive the same location fields: mRet is the upload body and mCallbakJson is
     * the broadcast. Each calls System.currentTimeMillis on its own, so the two timestamps can
     * differ slightly. Without a location, only status false is set, and keys from earlier rounds
     * stay in the reused objects.
     */
    private void fillCallBackJson() {
        try {
            if (mLocation != null) {
                mLocationJson.put("lon", mLocation.getLongitude());
                mLocationJson.put("lat", mLocation.getLatitude());
                mRet.put("loc", mLocationJson);
                mRet.put("uid", mUserId);
                mRet.put("altitude", mLocation.getAltitude());
                mRet.put("timestamp", System.currentTimeMillis());


                mCallbakJson.put("status", true);
                mCallbakJson.put("loc", mLocationJson);
                mCallbakJson.put("uid", mUserId);
                mCallbakJson.put("altitude", mLocation.getAltitude());
                mCallbakJson.put("timestamp", System.currentTimeMillis());
            } else {
                mRet.put("status", false);
                mCallbakJson.put("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The option is built on the first call and cached, so the accuracy from the first JSON
     * applies to every later client, even after new parameters arrive.
     */
    public AMapLocationClientOption getOption(JSONObject json) {

        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
            loctionMode(json);
        }
        return mLocationOption;
    }

    private void loctionMode(JSONObject json) {
        // Reads the top-level accuracy key. A missing key gives Hight_Accuracy, battery_saving
        // gives Battery_Saving, and any other value keeps the Device_Sensors mode set first.
        String accuracy = json.optString("accuracy", "hight_accuracy");
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        if (accuracy.equals("hight_accuracy")) {
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else if (accuracy.equals("battery_saving")) {
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }
    }
}
