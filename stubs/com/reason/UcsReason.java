// Stand-in for the cloud VoIP SDK's UcsReason (a telephony service no registry here serves).
package com.reason;

/**
 * Why a connection or a call ended: a code and a message.
 */
public class UcsReason {
    private final int mReason;

    private final String mMsg;

    public UcsReason(int reason, String msg) {
        mReason = reason;
        mMsg = msg;
    }

    public int getReason() {
        return mReason;
    }

    public String getMsg() {
        return mMsg;
    }
}
