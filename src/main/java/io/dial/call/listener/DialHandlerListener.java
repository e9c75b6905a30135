/*
 * Bridges a Flutter method channel to the phone-call SDK: calls from Dart are saved to private
 * preferences and turned into numbered PhoneEvent codes, and SDK connection and call-state
 * callbacks are turned into the same codes. Callback events go through handCallback, which posts
 * them to the main looper, where sendEvent switches on the code to connect, dial, hang up, run the
 * call timer and invoke Dart methods such as onLogin, onAnswer, onDialing and onHangup. Context,
 * activity, channel and the main handler are static and are set by getInstance, which must run
 * before any call or callback. Listeners are registered only by the "initialized" call, and ending
 * a call releases the SDK and clears every stored preference.
 */
package io.dial.call.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.phonelibrary.yzx.api.CallType;
import com.phonelibrary.yzx.api.UCSCall;
import com.phonelibrary.yzx.api.UCSService;
import com.phonelibrary.yzx.listenerInterface.CallStateListener;
import com.phonelibrary.yzx.listenerInterface.ConnectionListener;
import com.reason.UcsReason;

import io.dial.call.SimInfo;
import io.dial.call.events.PhoneEvent;
import io.dial.call.util.UIAction;
import io.dial.call.util.VoiceManager;
import io.dial.call.util.XYTLog;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 呼叫实现
 */
public class DialHandlerListener implements MethodChannel.MethodCallHandler, ConnectionListener, CallStateListener {
    private final static String TAG = "DialListener";
    private static Context mContext;

    private static Activity mActivity;

    private static MethodChannel mChannel;

    /**
     * Holds the Result of the most recent channel call; each case below replies to it once, and
     * the next call overwrites it.
     */
    private static MethodChannel.Result mCallback;

    private static Handler mainThread;

    /**
     * Passed to VoiceManager.stopVoice when the ringback stops; stays 0 unless set from outside.
     */
    public int voiceMode = 0;

    /**
     * Seconds since the call was answered; startTime resets it to 0 and the timer thread adds one
     * after each tick.
     */
    private long times = 0;

    private Timer mTimer = null;

    /**
     * Each call overwrites the static context, activity and channel and builds a new main-looper
     * Handler, but it always returns the same instance, so events go to the channel passed most
     * recently.
     */
    public static DialHandlerListener getInstance(Context context, Activity activity, MethodChannel channel) {
        mContext = context;
        mActivity = activity;
        mChannel = channel;
        mainThread = new Handler(Looper.getMainLooper());

        return DialListenerHolder.mInstance;
    }

    /**
     * The holder class is initialised on the first getInstance, so the single instance is created
     * lazily and only once, under the JVM's class-initialisation locking.
     */
    private static final class DialListenerHolder {
        static final DialHandlerListener mInstance = new DialHandlerListener();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        mCallback = result;

        JSONObject datas = new JSONObject();
        XYTLog.d("调用方法:" + call.method);
        if (call.arguments != null) {
            // Only the argument names are logged, as connect carries the account's token and password.
            XYTLog.d("参数:" + (call.arguments instanceof Map ? ((Map) call.arguments).keySet() : call.arguments));
        }

        switch (call.method) {
            case "connect":
                // Expects a map with sid, token, client_num and client_pwd; it is stored as JSON
                // so that event 256 and its retries can read it back. The reply is always false,
                // and the real outcome reaches Dart later through onLogin.
                datas.putAll((Map) call.arguments);
                if (datas.isEmpty()) {
                    mCallback.error("1", "参数错误", "connect");
                } else {
                    putPreference("dial.data", datas.toJSONString());
                    // 登录
                    sendEvent(new PhoneEvent(256));
                    mCallback.success(false);
                }
                break;
            case "dial":
                // Expects phone_num and userdata. Event 7 reads them back and removes them after
                // dialing, so each dial request places at most one call.
                datas.putAll((Map) call.arguments);
                if (datas.isEmpty()) {
                    mCallback.error("1", "参数错误", "dial");
                } else {
                    // 存储号码信息
                    putPreference("dial.NUMBER", datas.toJSONString());
                    // 呼叫
                    sendEvent(new PhoneEvent(7));
                    mCallback.success(true);
                }
                break;
            case "initialized":
                // 初始化
                Message msg = new Message();
                msg.obj = new PhoneEvent(4097);
                handCallback.handleMessage(msg);
                mCallback.success(true);
                break;
            case "hangup":
                // Has an effect only while a callId is stored, that is, after onDialing and before
                // onHangUp; otherwise nothing happens.
                sendEvent(new PhoneEvent(8));
                mCallback.success(true);
                break;
            case "speaker":
                // 打开免提
                VoiceManager.getInstance(mContext).setSpeaker();
                mCallback.success(true);
                break;
            case "clearCache":
                // Tearing down is skipped when not connected, and the reply is null in both cases.
                if (UCSService.isConnected()) { // 已连接
                    Message _msg = new Message();
                    _msg.obj = new PhoneEvent(4098);
                    handCallback.handleMessage(_msg);
                }
                mCallback.success(null);
                break;
            case "connected":
                mCallback.success(UCSService.isConnected());
                break;
            case "sim":
                // Subscription info is returned only when SimInfo.isMobileEnabled passes and the
                // result is non-empty; every other path replies null.
                datas.putAll((Map) call.arguments);
                if (SimInfo.isMobileEnabled(mContext)) {
                    JSONObject data = SimInfo.getActiveSubscriptionInfoList(mContext,
                            datas.getString("uuid_prefix"),
                            datas.getString("secret"));
                    if (!data.isEmpty()) {
                        mCallback.success(data);
                        break;
                    }
                }

                mCallback.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDialFailed(String callId, UcsReason reason) {
        XYTLog.d("*******************************onDialFailed*******************************");
        // Type 1 leads sendEvent to endCallAndFinish with a 2000 ms delay.
        PhoneEvent event = new PhoneEvent(1);
        event.callId = callId;
        event.reason = reason.getReason();
        event.msg = reason.getMsg();

        Message msg = new Message();
        msg.obj = event;
        // handleMessage only posts to the main looper, so the event is handled later on the main
        // thread, in order with other posted events.
        handCallback.handleMessage(msg);
    }

    @Override
    public void onIncomingCall(String callId, String callFrom, String didNumber, String userLevel, String userData) {
        /* 呼入方式通话 */
        XYTLog.d("*******************************onIncomingCall*******************************");
        // Incoming calls are only logged; no event reaches Dart.
        XYTLog.d(String.format("callId = %s, callType = %s, callerNumber = %s, nickName = %s, userdata = %s",
                callId, callFrom, didNumber, userLevel, userData));
    }

    @Override
    public void onHangUp(String callId, UcsReason reason) {
        XYTLog.d("*******************************onHangUp*******************************");
        PhoneEvent event = new PhoneEvent(2);
        event.callId = callId;
        event.reason = reason.getReason();
        event.msg = reason.getMsg();

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
        // 清除callId
        removePreference("callId");
    }

    @Override
    public void onDialing(String callId) {
        XYTLog.d("*******************************onDialing*******************************");
        // Type 5 has no case in sendEvent; only the stored callId below matters, since event 8
        // reads it to hang up.
        PhoneEvent event = new PhoneEvent(5);
        event.callId = callId;

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);

        // 存储callid
        putPreference("callId", callId);
    }

    @Override
    public void onAlerting(String callId) {
        XYTLog.d("*******************************onAlerting*******************************");
        // Type 3 stops the ringback in sendEvent.
        PhoneEvent event = new PhoneEvent(3);
        event.callId = callId;

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
    }

    @Override
    public void onAnswer(String callId) {
        XYTLog.d("*******************************onAnswer*******************************");
        // Type 4 starts the call timer and invokes onAnswer.
        PhoneEvent event = new PhoneEvent(4);
        event.callId = callId;

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
    }

    @Override
    public void onNetWorkState(int level) {
        XYTLog.d("*******************************onNetWorkState*******************************");
    }

    @Override
    public void onDTMF(int key) {
        XYTLog.d("*******************************onDTMF*******************************");
        // Type 6 is matched in sendEvent but does nothing.
        PhoneEvent event = new PhoneEvent(6);
        event.dtmfCode = key;

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
    }

    @Override
    public void onCameraCapture(String s) {
        XYTLog.d("*******************************onCameraCapture*******************************");

    }

    @Override
    public void onConnectionSuccessful() {
        XYTLog.d("*******************************onConnectionSuccessful*******************************");
        // Success and failure share type 0; sendEvent treats reason 0 as a successful login.
        PhoneEvent event = new PhoneEvent(0);
        event.reason = 0;
        event.msg = "验证成功";

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
    }

    @Override
    public void onConnectionFailed(UcsReason reason) {
        System.out.println("*******************************onConnectionFailed*******************************");
        System.out.printf("initPhoneLib reason = %d, msg = %s%n", reason.getReason(), reason.getMsg());
        // The SDK's reason code is passed through, and any nonzero value makes sendEvent report a
        // failed onLogin carrying msg.
        PhoneEvent event = new PhoneEvent(0);
        event.reason = reason.getReason();
        event.msg = reason.getMsg();

        Message msg = new Message();
        msg.obj = event;
        handCallback.handleMessage(msg);
    }

    private DialHandlerListener() {

    }

    private void initPhoneLib() {
        // Registers this instance for both connection and call-state callbacks; without it no SDK
        // callback reaches this class.
        UCSService.init(mActivity.getApplicationContext(), true);
        // 注册连接监听
        UCSService.addConnectionListener(this);
        // 注册呼叫状态监听
        UCSCall.addCallStateListener(this);
    }

    private void destroyPhoneLib() {
        // Removes both listeners, so further SDK callbacks are ignored until initPhoneLib runs
        // again.
        UCSService.uninit();
        // 移除连接监听
        UCSService.removeConnectionListener(this);
        // 移除呼叫状态监听
        UCSCall.removeCallStateListener(this);
    }

    private void putPreference(String key, String value) {
        // All keys live in the private "dial.preference" file; apply writes to disk
        // asynchronously, but later reads see the new value at once.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("dial.preference", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }

    private void removePreference(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("dial.preference", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(key).apply();
    }

    private String getPreference(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("dial.preference", Context.MODE_PRIVATE);
        // Returns "" for a missing key, which is why callers compare against "".
        return sharedPreferences.getString(key, "");
    }

    public void release() {
        // Also clears dial.data and callId, so after a call ends, "initialized" and "connect" are
        // needed again before the next dial.
        destroyPhoneLib();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("dial.preference", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    private void sendEvent(PhoneEvent event) {
        XYTLog.i(TAG, "event type：" + event.type);
        // Runs on the main thread when it comes through handCallback, while connect, dial and
        // hangup call it directly from onMethodCall.
        switch (event.type) {
            case 3: // ON_ALERTING
                XYTLog.i(TAG, "ON_ALERTING");
                stopVoice();
                break;
            case 4: // ON_ANSWER
                XYTLog.i(TAG, "ON_ANSWER");
                startTime();
                UIAction.invokeMessage("onAnswer", mChannel, "CALL_ANSWER", 0);
                break;
            case 4097:
                initPhoneLib();
                break;
            case 257:
                startVoice();
                break;
            case 6:
                break;
            case 1: // 呼叫失败
                XYTLog.i(TAG, "DIAL_FAILED errorCode = " + event.reason);
                XYTLog.i(TAG, "DIAL_FAILED errorCode = " + event.msg);
                endCallAndFinish(event.reason, event.msg, 2000L);
                break;
            case 2: // 呼叫已挂断
                XYTLog.e(TAG, "hang up code:" + event.reason);
                endCallAndFinish(event.reason, event.msg, 2000L);
                break;
            case 7:
                // Without stored number data the case does nothing, so a second event 7 after a
                // dial places no call.
                String datas = getPreference("dial.NUMBER");
                System.out.println(datas);
                if (!"".equals(datas)) {
                    JSONObject jsonObject = JSONObject.parseObject(datas);
                    String phone = jsonObject.getString("phone_num");
                    String userdata = jsonObject.getString("userdata");
                    UCSCall.dial(mContext, CallType.DIRECT, phone, userdata);

                    removePreference("dial.NUMBER");
                }
                break;
            case 8:
                String callId = getPreference("callId");
                if (!callId.isEmpty()) {
                    UCSCall.hangUp(callId);
                }
                break;
            case 0:
                // Reports the current speaker state on success, and on failure the SDK message
                // with code 1.
                if (event.reason == 0) { // 认证成功
                    Map<String, Object> data = new HashMap<>();
                    data.put("speaker", VoiceManager.getInstance(mContext).getSpeaker());
                    UIAction.okInvokeMessage("onLogin", mChannel, data);
                } else {
                    UIAction.invokeMessage("onLogin", mChannel, event.msg, 1);
                }
                break;
            case 256: // 连接
                // Does nothing once the SDK reports connected, which also ends any chain of
                // retries.
                if (!UCSService.isConnected()) {
                    String data = getPreference("dial.data");
                    if (!"".equals(data)) {
                        JSONObject jsonObject = JSONObject.parseObject(data);
                        UCSService.connect(jsonObject.getString("sid"),
                                jsonObject.getString("token"),
                                jsonObject.getString("client_num"),
                                jsonObject.getString("client_pwd")
                        );
                    }

                    XYTLog.e(TAG, "--------->reconnect");
                    // Each pass adds 1000 to delay and schedules a retry built from the updated
                    // event, so retries stop once delay reaches 10000; starting from 0, that gives
                    // ten passes about one second apart.
                    if (event.delay < 10000) {
                        event.delay = event.delay + 1000;
                        PhoneEvent retryEvent = PhoneEvent.parse(event);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The wait is always 1000 ms; delay only counts the attempts.
                                    Thread.sleep(1000);
                                    Message msg = new Message();
                                    msg.obj = retryEvent;
                                    handCallback.handleMessage(msg);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        // Last attempt: it connects only if still disconnected and a non-empty sid
                        // was stored.
                        String savedData = getPreference("dial.data");
                        System.out.println("dial.data saved: " + !"".equals(savedData));
                        if (!"".equals(savedData)) {
                            JSONObject jsonObject = JSONObject.parseObject(savedData);
                            String clientToken = jsonObject.getString("token");
                            String clientNum = jsonObject.getString("client_num");
                            String clientPassword = jsonObject.getString("client_pwd");
                            String sid = jsonObject.getString("sid");
                            if (!UCSService.isConnected() && !"".equals(sid)) {
                                UCSService.connect(sid, clientToken, clientNum, clientPassword);
                            }
                        }
                    }
                }
                break;
            case 4098:
                // Triggered by clearCache; it releases the SDK and drops the listeners without
                // clearing preferences.
                destroyPhoneLib();
                break;
            case 259:
                XYTLog.e(TAG, "timetext:" + event.msg);
                Map<String, Object> timeData = new HashMap<>();
                // Sent to Dart as both the raw second count and the formatted text built by the
                // timer.
                timeData.put("call_time_int", times);
                timeData.put("call_time_str", event.msg);
                UIAction.okInvokeMessage("onDialing", mChannel, timeData);
                break;
            case 262:
                playVoiceNoBalance();
                break;
            default:
                break;
        }
    }


    /**
     * 余额不足提醒
     */
    private void playVoiceNoBalance() {
        VoiceManager.getInstance(mContext).startVoiceNoBalance();
    }

    /**
     * 播放回拨音
     */
    private void startVoice() {
        VoiceManager.getInstance(mContext).startDirectVoice();
    }

    /**
     * 结束回拨音
     */
    private void stopVoice() {
        VoiceManager.getInstance(mContext).stopVoice(voiceMode);
    }

    private void startTime() {
        // Cancels any running timer first so that only one counts, then ticks immediately and
        // every 1000 ms on the Timer's own thread.
        stopTime();
        times = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String time;
                // For example, 5 gives "00:05" and 45 gives "00:45", because minute is 0 below 60.
                if (times < 10) {
                    time = "00:0" + times;
                } else {
                    long minute = times / 60;
                    if (minute == 0) {
                        time = "00:" + times;
                    } else {
                        // For example, 125 gives minute 2, second 5 and "02:05", and 725 gives
                        // "12:05".
                        long second = times - minute * 60;
                        String ss = second > 9 ? "" + second : "0" + second;
                        time = minute < 10 ? ("0" + minute + ":" + ss) : (minute + ":" + ss);
                    }
                }
                PhoneEvent event = new PhoneEvent(259);
                event.msg = time;

                Message msg = new Message();
                msg.obj = event;
                // Hands the text to the main thread, where event 259 sends it to Dart as
                // onDialing.
                handCallback.handleMessage(msg);

                times++;
            }
        }, 0, 1000);
    }

    private void stopTime() {
        // Cancelling ends the schedule, and nulling the field lets startTime and repeated stops
        // skip the cancel.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 结束当前呼叫
     */
    public void endCallAndFinish(int hangUpCode, String hangupMsg, long delayed) {
        // 回调挂机信息
        showHangupText(hangUpCode, hangupMsg);
        // 停止回拨音
        stopVoice();

        // If release throws, stopTime and the broadcast are skipped because they follow it in the
        // same try, but the delayed log below still runs.
        try {
            // 重置引擎
            release();
            // 停止计时器
            stopTime();
            // 存储数据信息
            storeDatasAfterCalls();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 指定时间后输出结束日志
        finishAfterDelay(delayed);

    }

    /**
     * 回调挂机信息
     *
     * @param hangUpCode 挂机结果码
     * @param hangupMsg  挂机信息
     */
    private void showHangupText(int hangUpCode, String hangupMsg) {
        // An empty or null message gets code 1 and a text chosen from hangUpCode; for example, 6
        // with "" gives "对方正忙". Unknown codes keep the empty message.
        int code;
        String msg = hangupMsg;
        if (TextUtils.isEmpty(msg)) {
            code = 1;
            switch (hangUpCode) {
                case 3:
                    msg = "余额不足";
                    break;
                case -1:
                case 12:
                case 30:
                case 31:
                    msg = "已挂机";
                    break;
                case 6:
                    msg = "对方正忙";
                    break;
                case 20:
                    msg = "连接失败";
                    break;
                case 19:
                    msg = "对方未应答";
                    break;
                default:
                    break;
            }
        } else {
            // A non-empty SDK message is replaced by "" and reported with code 0.
            code = 0;
            msg = "";
        }

        // 回调挂机信息
        UIAction.invokeMessage("onHangup", mChannel, msg, code);
    }

    /**
     * 存储数据信息
     */
    private void storeDatasAfterCalls() {
        // Its only step is the broadcast asking a music player to resume.
        setMediaPlayerStartEndDial();
    }


    /**
     * 指定时间后输出结束日志
     *
     * @param delayed 延迟时间
     */
    private void finishAfterDelay(long delayed) {
        // new Handler() binds to the calling thread's looper; through sendEvent that is the main
        // thread, and a call from a thread without a looper throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                XYTLog.i(getClass().getName(), "结束");
            }
        }, delayed);
    }

    /**
     * 通知音乐播放器恢复播放
     */
    private void setMediaPlayerStartEndDial() {
        // Any player listening for this action receives the "play" command to resume playback.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "play");
        mContext.sendBroadcast(intent);
    }

    /**
     * 监听事件，转到主线程处理
     */
    private final Handler.Callback handCallback = new Handler.Callback() {

        // Every SDK event and timer tick goes through here, so sendEvent runs on the main thread
        // whichever thread raised it.
        @Override
        public boolean handleMessage(Message msg) {
            mainThread.post(() -> sendEvent((PhoneEvent) msg.obj));
            // The return value goes unused, since callers invoke handleMessage directly rather
            // than through a Handler.
            return false;
        }
    };
}
