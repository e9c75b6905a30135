/*
 * Robolectric tests that drive DialPlugin through the DialExample harness. Each test attaches a
 * fresh plugin to an activity, makes the app's channel calls, and checks both the replies and the
 * messages the plugin sends back. The VoIP SDK classes keep connection and call state in static
 * fields that outlive one test, which is why detach ends the call and releases the listener. login
 * and sent keep the usual call order and the message filtering in one place.
 */
package io.dial.call;

import static android.os.Looper.getMainLooper;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.reason.UcsReason;

import io.dial.call.listener.DialHandlerListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialPluginTest {
    /**
     * Complete credentials; the distinctive token and password let tests search the logs and
     * stdout for leaks.
     */
    private static final Map<String, Object> ACCOUNT = JSON.parseObject(
            "{\"sid\":\"s\",\"token\":\"tok3n\",\"client_num\":\"c\",\"client_pwd\":\"pa55\"}");

    /**
     * Dial arguments with a non-empty phone number, so the call can be placed.
     */
    private static final Map<String, Object> NUMBER = JSON.parseObject("{\"phone_num\":\"13800000000\",\"userdata\":\"u\"}");

    private DialExample.App app;

    @Before
    public void attach() {
        // A new App per test means a new plugin, channel and handler registration.
        app = new DialExample.App();
    }

    @After
    public void detach() throws Exception {
        // The SDK's state and the listener outlive a test: end any call, let a pending connect retry
        // find the service connected, then tear the library down.
        app.call("hangup", null);
        app.pass(1.1);
        ((DialHandlerListener) app.handler).release();
    }

    /**
     * Tests that need a connected service call initialized and then connect, in this order.
     */
    private void login() {
        app.call("initialized", null);
        app.call("connect", ACCOUNT);
    }

    /**
     * Arguments of the messages sent under one method name, in send order. Messages pile up from
     * attach until cleared, so this covers everything since then.
     */
    private List<Object> sent(String method) {
        return app.messages.stream().filter(m -> m.method.equals(method)).map(m -> m.arguments).collect(toList());
    }

    @Test
    public void connectLogsIn() {
        assertEquals("success true", app.call("initialized", null));
        // connect's own reply is false; the login result arrives separately as onLogin with code 0
        // and the speaker flag, and connected then reports true.
        assertEquals("success false", app.call("connect", ACCOUNT));
        assertEquals(List.of(Map.of("code", 0, "data", Map.of("speaker", false))), sent("onLogin"));
        assertEquals("success true", app.call("connected", null));
        // No log line may contain the token or the password.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok3n") || log.msg.contains("pa55")));
    }

    @Test
    public void dialIsAnsweredAndTimed() throws Exception {
        login();
        assertEquals("success true", app.call("dial", NUMBER));
        // The wait lets the call timer's first tick reach the app, and that tick still reads
        // 00:00.
        app.pass(0.3);
        assertEquals(List.of(Map.of("code", 0, "msg", "CALL_ANSWER")), sent("onAnswer"));
        assertEquals("00:00", ((Map<?, ?>) ((Map<?, ?>) sent("onDialing").get(0)).get("data")).get("call_time_str"));
    }

    @Test
    public void hangupEndsCallAndClearsSavedData() {
        login();
        app.call("dial", NUMBER);
        // Counting the tones first means any tone started by the hangup would show up as an
        // increase.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        assertEquals("success true", app.call("hangup", null));
        assertEquals(List.of(Map.of("code", 1, "msg", "已挂机")), sent("onHangup"));
        assertEquals("no ringback after the call ended", tones, ShadowToneGenerator.getPlayedTones().size());
        // After hangup the service reports disconnected and the saved preferences file is empty.
        assertEquals("success false", app.call("connected", null));
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("dial.preference", Context.MODE_PRIVATE).getAll().isEmpty());

        // The torn-down library left no listener behind: a new session sends each event once.
        app.messages.clear();
        login();
        app.call("dial", NUMBER);
        // If a listener were registered twice, onAnswer would arrive twice.
        assertEquals(1, sent("onAnswer").size());
    }

    @Test
    public void speakerIsReportedOnLogin() {
        // Turning the speaker on before login makes the login message report speaker true.
        assertEquals("success true", app.call("speaker", null));
        login();
        assertEquals(List.of(Map.of("code", 0, "data", Map.of("speaker", true))), sent("onLogin"));
    }

    @Test
    public void clearCacheDisconnects() {
        login();
        assertEquals("success null", app.call("clearCache", null));
        assertEquals("success false", app.call("connected", null));
    }

    @Test
    public void simListsActiveSimsOnlyWithMobileData() {
        Context context = RuntimeEnvironment.getApplication();
        // One active SIM in slot 0 with ICC id "8986".
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8986")
                        .setNumber("13800000000").setCarrierName("CMCC").buildSubscriptionInfo());
        Map<String, Object> arguments = Map.of("uuid_prefix", "x-", "secret", "k");
        // Mobile data is off at first, so sim replies null instead of listing cards.
        assertEquals("success null", app.call("sim", arguments));

        shadowOf(context.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        // The UUID is the prefix "x-" plus the name-based UUID of secret "k" followed by ICC id
        // "8986".
        assertEquals("success {\"0\":{\"number\":\"13800000000\",\"carrier\":\"CMCC\","
                + "\"uuid\":\"x-71603c1f-93b0-364a-8f38-22d9b3a1a21e\"}}", app.call("sim", arguments));
    }

    @Test
    public void rejectsEmptyArgumentsAndUnknownMethods() {
        // An empty argument map is rejected with code "1", the error text, and the method name as
        // details.
        assertEquals("error 1 参数错误 connect", app.call("connect", Map.of()));
        assertEquals("error 1 参数错误 dial", app.call("dial", Map.of()));
        assertEquals("notImplemented", app.call("unknown", null));
    }

    @Test
    public void connectWithMissingValueFailsUntilItsLastAttempt() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout so the test can check that the token is never printed.
        System.setOut(new PrintStream(printed, true));
        try {
            app.call("initialized", null);
            // client_num and client_pwd are missing, so every attempt fails with incomplete
            // account information.
            app.call("connect", Map.of("sid", "s", "token", "tok3n"));
            // Polls for up to 150 × 0.1 s = 15 s until twelve onLogin messages arrive; the extra
            // 1.5 s would then catch a thirteenth.
            for (int i = 0; i < 150 && sent("onLogin").size() < 12; i++) {
                app.pass(0.1);
            }
            app.pass(1.5);
        } finally {
            System.setOut(stdout);
        }
        assertFalse(printed.toString().contains("tok3n"));
        // The first attempt, ten retries and the last attempt.
        assertEquals(Collections.nCopies(12, 1), sent("onLogin").stream().map(m -> ((Map<?, ?>) m).get("code")).collect(toList()));
    }

    @Test
    public void hangupTextComesFromCodeOrMessage() {
        DialHandlerListener listener = (DialHandlerListener) app.handler;
        // Codes 3, 6 and 19 map to fixed texts and 99 to empty text, while a non-empty reason
        // message turns code 3 into code 0 with empty text.
        listener.onHangUp("1", new UcsReason(3, ""));
        listener.onHangUp("1", new UcsReason(6, ""));
        listener.onHangUp("1", new UcsReason(19, ""));
        listener.onHangUp("1", new UcsReason(99, ""));
        listener.onHangUp("1", new UcsReason(3, "busy"));
        // The listener hands events to the main thread, so the looper must run before the messages
        // exist.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Map.of("code", 1, "msg", "余额不足"), Map.of("code", 1, "msg", "对方正忙"),
                Map.of("code", 1, "msg", "对方未应答"), Map.of("code", 1, "msg", ""), Map.of("code", 0, "msg", "")),
                sent("onHangup"));
    }

    @Test
    public void hangupWithoutCallSendsNothing() {
        login();
        app.messages.clear();
        // With no call in progress, hangup still replies true but sends nothing.
        assertEquals("success true", app.call("hangup", null));
        assertEquals(List.of(), app.messages);
    }

    @Test
    public void dialWhileDisconnectedFails() {
        app.call("initialized", null);
        // Without connect, dial still replies true; the failure comes as onHangup with code 1 and
        // the connection-failed text.
        assertEquals("success true", app.call("dial", NUMBER));
        assertEquals(List.of(Map.of("code", 1, "msg", "连接失败")), sent("onHangup"));
    }
}
