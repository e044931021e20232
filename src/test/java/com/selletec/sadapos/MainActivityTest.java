/*
 * Robolectric tests that start the app from its launcher intent and call the RawTcp plugin's send
 * method through the Capacitor JavaScript bridge. The start helper must run first, because it sets
 * the activity that send uses. send posts a bridge message and waits for the matching reply.
 * rejection pulls the error text and code out of that reply.
 */
package com.selletec.sadapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.ServerSocket;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private int calls;
    private MainActivity activity;

    private ActivityController<MainActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.selletec.sadapos");
        // Checks that the package's launcher intent resolves to MainActivity before the activity
        // is built.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        return controller;
    }

    private JSONObject send(String host, int port, String dataBase64) throws Exception {
        // The counter gives each call a new callbackId, so a reply from an earlier call in the
        // same test is never mistaken for this one.
        String callbackId = String.valueOf(++calls);
        JSONObject options = new JSONObject().put("host", host).put("port", port).put("dataBase64", dataBase64)
            .put("totalTimeoutMs", 1000);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", callbackId).put("pluginId", "RawTcp").put("methodName", "send").put("options", options).toString());
        // Polls about five seconds: up to 100 rounds of 50 ms. Idling the main looper lets the
        // plugin's posted result reach the WebView.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Removes the "window.Capacitor.fromNative(" prefix and the closing parenthesis,
                // leaving only the JSON argument.
                return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("нет ответа");
    }

    private String rejection(String host, int port, String dataBase64) throws Exception {
        JSONObject error = send(host, port, dataBase64).getJSONObject("error");
        // optString gives an empty string when there is no code, so the first two expectations end
        // in a bare space.
        return error.getString("message") + " " + error.optString("code");
    }

    @Test
    public void launcherStartsBridgeWithRawTcpPlugin() {
        try (ActivityController<MainActivity> controller = start()) {
            assertTrue(activity.getBridge().getPlugin("RawTcp").getInstance() instanceof RawTcpPlugin);
        }
    }

    @Test
    public void sendDeliversBytesToPrinter() throws Exception {
        byte[] data = "\u001b@SadaPOS\n".getBytes("US-ASCII");
        try (ActivityController<MainActivity> controller = start();
             ServerSocket printer = new ServerSocket(0)) {
            JSONObject answer = send("127.0.0.1", printer.getLocalPort(), Base64.getEncoder().encodeToString(data));
            assertEquals("{\"ok\":true}", answer.getJSONObject("data").toString());
            // The connection waits in the listen backlog after the reply. readAllBytes then
            // returns everything the plugin wrote once it closes the socket.
            assertArrayEquals(data, printer.accept().getInputStream().readAllBytes());
        }
    }

    @Test
    public void sendRejectsWithPluginMessages() throws Exception {
        // Binding an ephemeral port and closing it gives a port with no listener, which triggers
        // the refused-connection case.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        try (ActivityController<MainActivity> controller = start();
             ServerSocket stalled = new ServerSocket(0)) {
            // An empty host fails the input check. A one-character "A" is not a valid base64
            // length.
            assertEquals("Не заданы host/port/dataBase64 ", rejection("", 9100, "QQ=="));
            assertEquals("Данные печати повреждены (base64) ", rejection("127.0.0.1", 9100, "A"));
            assertEquals("Принтер отказал в соединении (127.0.0.1:" + closedPort + ") ECONNREFUSED",
                rejection("127.0.0.1", closedPort, "QQ=="));
            // The stalled server never accepts or reads, so about 12 MB of decoded data cannot
            // drain within the 1000 ms total timeout.
            assertEquals("Ошибка печати: Socket closed SocketException",
                rejection("127.0.0.1", stalled.getLocalPort(), "A".repeat(1 << 24)));
        }
    }
}
