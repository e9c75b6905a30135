package io.dial.call;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flutter engine's part, under Robolectric: attaches DialPlugin to an activity, then plays the
 * app's calls from the file named by -Dcalls, one a line: "METHOD", "METHOD {json}" or "wait N".
 * Run: mvn -q test -Dtest=DialExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DialExample {
    /**
     * The app's end of the channel: its calls to the plugin and the messages the plugin sends it.
     */
    static class App implements BinaryMessenger {
        MethodChannel.MethodCallHandler handler;

        final List<MethodCall> messages = new ArrayList<>();

        App() {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DialPlugin plugin = new DialPlugin();
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
            plugin.onAttachedToActivity(() -> activity);
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            this.handler = handler;
        }

        @Override
        public void send(String channel, MethodCall call) {
            messages.add(call);
        }

        /**
         * Calls the plugin as the app does, runs the main looper, and gives the reply as one line.
         */
        String call(String method, Object arguments) {
            String[] reply = {"none"};
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success " + JSON.toJSONString(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply[0] = "error " + errorCode + " " + errorMessage + " " + errorDetails;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
            shadowOf(getMainLooper()).idle();
            return reply[0];
        }

        /**
         * Lets real time pass for the SDK's, the timer's and the retry's threads, and the main looper's
         * clock with it.
         */
        void pass(double seconds) throws InterruptedException {
            for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    @Test
    public void run() throws Exception {
        App app = new App();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] step = line.trim().split(" ", 2);
            if (step[0].isEmpty()) {
                continue;
            }
            if (step[0].equals("wait")) {
                app.pass(Double.parseDouble(step[1]));
            } else {
                Object arguments = step.length > 1 ? JSON.parseObject(step[1]) : null;
                System.out.println("call: " + line.trim());
                System.out.println("reply: " + app.call(step[0], arguments));
            }
            for (MethodCall message : app.messages) {
                System.out.println("app: " + message.method + " " + JSON.toJSONString(message.arguments));
            }
            app.messages.clear();
        }
    }
}
