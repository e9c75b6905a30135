// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is a host program no registry here serves).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * What the host hands a plugin when it attaches it to an activity.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
