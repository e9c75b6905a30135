/*
 * Mutable holder for one call event; parse copies each field into a new event, so later changes to
 * the source do not reach the copy.
 */
package io.dial.call.events;

/**
 * 呼叫事件，由 DialHandlerListener 转到主线程处理
 */
public class PhoneEvent {
    public int type;

    public String callId;

    public int reason;

    public String msg;

    public int dtmfCode;

    /**
     * 重连已累计的延迟
     */
    public int delay;

    public PhoneEvent(int type) {
        this.type = type;
    }

    /**
     * 复制事件
     */
    public static PhoneEvent parse(PhoneEvent event) {
        PhoneEvent copy = new PhoneEvent(event.type);
        copy.callId = event.callId;
        copy.reason = event.reason;
        copy.msg = event.msg;
        copy.dtmfCode = event.dtmfCode;
        copy.delay = event.delay;
        return copy;
    }
}
