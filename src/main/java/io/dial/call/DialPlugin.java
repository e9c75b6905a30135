/*
 * Connects the Flutter "dial" method channel to the call handler. Attaching to the engine keeps
 * the application context and creates the channel. Attaching to an activity installs the handler
 * that DialHandlerListener.getInstance builds from that context, the activity and the channel.
 * Detaching and reattaching for a config change reuse the plain activity detach and attach, so the
 * handler is cleared and then set again. onAttachedToEngine must run first, since every other
 * callback dereferences mChannel.
 */
package io.dial.call;

import android.content.Context;

import io.dial.call.listener.DialHandlerListener;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

/**
 * 插件入口：通道 "dial" 的调用交给 DialHandlerListener
 */
public class DialPlugin implements FlutterPlugin, ActivityAware {
    private Context mContext;

    private MethodChannel mChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mContext = binding.getApplicationContext();
        mChannel = new MethodChannel(binding.getBinaryMessenger(), "dial");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mChannel.setMethodCallHandler(DialHandlerListener.getInstance(mContext, binding.getActivity(), mChannel));
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        mChannel.setMethodCallHandler(null);
    }
}
