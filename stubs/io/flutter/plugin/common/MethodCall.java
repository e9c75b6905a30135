// Stand-in for the Flutter engine's MethodCall (the engine is a host program no registry here serves).
package io.flutter.plugin.common;

/**
 * A decoded method call on a channel: its name and its arguments.
 */
public final class MethodCall {
    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
