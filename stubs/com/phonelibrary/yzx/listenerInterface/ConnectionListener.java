// Stand-in for the cloud VoIP SDK's ConnectionListener (a telephony service no registry here serves).
package com.phonelibrary.yzx.listenerInterface;

import com.reason.UcsReason;

public interface ConnectionListener {
    void onConnectionSuccessful();

    void onConnectionFailed(UcsReason reason);
}
