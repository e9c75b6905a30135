// Stand-in for the cloud VoIP SDK's UCSCall (a telephony service no registry here serves): there is no
// far end, so a call that can be placed is answered at once and lasts until it is hung up.
package com.phonelibrary.yzx.api;

import android.content.Context;
import android.text.TextUtils;

import com.phonelibrary.yzx.listenerInterface.CallStateListener;
import com.reason.UcsReason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCSCall {
    private static final List<CallStateListener> mListeners = new CopyOnWriteArrayList<>();

    private static int mLastId;

    private static String mCallId;

    public static void dial(Context context, CallType type, String phone, String userdata) {
        String callId = String.valueOf(++mLastId);
        if (!UCSService.isConnected() || TextUtils.isEmpty(phone)) {
            // 20: 连接失败, 19: 对方未应答
            UcsReason reason = new UcsReason(UCSService.isConnected() ? 19 : 20, "");
            for (CallStateListener listener : mListeners) {
                listener.onDialFailed(callId, reason);
            }
            return;
        }
        mCallId = callId;
        for (CallStateListener listener : mListeners) {
            listener.onDialing(callId);
            listener.onAlerting(callId);
            listener.onAnswer(callId);
        }
    }

    public static void hangUp(String callId) {
        if (callId.equals(mCallId)) {
            mCallId = null;
            // 12: 已挂机
            UcsReason reason = new UcsReason(12, "");
            for (CallStateListener listener : mListeners) {
                listener.onHangUp(callId, reason);
            }
        }
    }

    /**
     * The service is gone: the current call ends with it, unreported.
     */
    static void drop() {
        mCallId = null;
    }

    public static void addCallStateListener(CallStateListener listener) {
        mListeners.add(listener);
    }

    public static void removeCallStateListener(CallStateListener listener) {
        mListeners.remove(listener);
    }
}
