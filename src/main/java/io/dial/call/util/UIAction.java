/*
 * Reports back to the app by invoking a named method on the channel with a new HashMap.
 * invokeMessage sends the caller's code and text, while okInvokeMessage fixes code 0 and nests the
 * payload under "data", as in an onLogin of {"code":0,"data":{"speaker":false}}.
 */
package io.dial.call.util;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过 MethodChannel 回调应用
 */
public class UIAction {
    /**
     * 回调 {"code": code, "msg": msg}
     */
    public static void invokeMessage(String method, MethodChannel channel, String msg, int code) {
        Map<String, Object> message = new HashMap<>();
        message.put("code", code);
        message.put("msg", msg);
        channel.invokeMethod(method, message);
    }

    /**
     * 回调成功 {"code": 0, "data": data}
     */
    public static void okInvokeMessage(String method, MethodChannel channel, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("code", 0);
        message.put("data", data);
        channel.invokeMethod(method, message);
    }
}
