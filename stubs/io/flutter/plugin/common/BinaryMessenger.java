// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program no registry here serves).
package io.flutter.plugin.common;

/**
 * The host's side of the channels. In this stand-in it carries decoded calls, not bytes.
 */
public interface BinaryMessenger {
    /**
     * Registers the handler of the app's calls on a channel, or removes it with null.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Hands a call from the plugin to the app.
     */
    void send(String channel, MethodCall call);
}
