// Stand-in for the cloud VoIP SDK's CallStateListener (a telephony service no registry here serves).
package com.phonelibrary.yzx.listenerInterface;

import com.reason.UcsReason;

public interface CallStateListener {
    void onDialFailed(String callId, UcsReason reason);

    void onIncomingCall(String callId, String callFrom, String didNumber, String userLevel, String userData);

    void onHangUp(String callId, UcsReason reason);

    void onDialing(String callId);

    void onAlerting(String callId);

    void onAnswer(String callId);

    void onNetWorkState(int level);

    void onDTMF(int key);

    void onCameraCapture(String s);
}
