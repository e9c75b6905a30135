// Stand-in for the cloud VoIP SDK's CallType (a telephony service no registry here serves).
package com.phonelibrary.yzx.api;

public enum CallType {
    DIRECT
}
