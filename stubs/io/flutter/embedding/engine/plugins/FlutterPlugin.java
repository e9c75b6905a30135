// Stand-in for the Flutter engine's FlutterPlugin (the engine is a host program no registry here serves).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * A plugin that the host attaches to its engine.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context mApplicationContext;

        private final BinaryMessenger mBinaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            mApplicationContext = applicationContext;
            mBinaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return mApplicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return mBinaryMessenger;
        }
    }
}
