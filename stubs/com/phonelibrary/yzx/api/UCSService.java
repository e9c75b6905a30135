// Stand-in for the cloud VoIP SDK's UCSService (a telephony service no registry here serves): it keeps
// the service's state here and reports to its listeners at once, with no server behind it.
package com.phonelibrary.yzx.api;

import android.content.Context;
import android.text.TextUtils;

import com.phonelibrary.yzx.listenerInterface.ConnectionListener;
import com.reason.UcsReason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCSService {
    private static final List<ConnectionListener> mListeners = new CopyOnWriteArrayList<>();

    private static boolean mInitialized;

    private static boolean mConnected;

    public static void init(Context context, boolean debug) {
        mInitialized = true;
    }

    public static void uninit() {
        mInitialized = false;
        mConnected = false;
        UCSCall.drop();
    }

    public static boolean isConnected() {
        return mConnected;
    }

    public static void connect(String sid, String token, String clientNum, String clientPwd) {
        UcsReason failure = null;
        if (!mInitialized) {
            failure = new UcsReason(300001, "服务未初始化");
        } else if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(clientNum) || TextUtils.isEmpty(clientPwd)) {
            failure = new UcsReason(300002, "账号信息不完整");
        }
        mConnected = failure == null;
        for (ConnectionListener listener : mListeners) {
            if (failure == null) {
                listener.onConnectionSuccessful();
            } else {
                listener.onConnectionFailed(failure);
            }
        }
    }

    public static void addConnectionListener(ConnectionListener listener) {
        mListeners.add(listener);
    }

    public static void removeConnectionListener(ConnectionListener listener) {
        mListeners.remove(listener);
    }
}
