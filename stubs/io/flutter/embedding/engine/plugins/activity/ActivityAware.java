// Stand-in for the Flutter engine's ActivityAware (the engine is a host program no registry here serves).
package io.flutter.embedding.engine.plugins.activity;

/**
 * A plugin that the host also attaches to its activity.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
