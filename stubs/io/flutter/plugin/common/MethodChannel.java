// Stand-in for the Flutter engine's MethodChannel (the engine is a host program no registry here serves).
package io.flutter.plugin.common;

/**
 * A named channel between the plugin and the app, carried by the host's messenger.
 */
public class MethodChannel {
    private final BinaryMessenger mMessenger;

    private final String mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setMessageHandler(mName, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        mMessenger.send(mName, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
