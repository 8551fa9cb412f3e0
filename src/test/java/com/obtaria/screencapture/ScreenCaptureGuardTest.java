/*
 * Robolectric tests that start the app's activity and call the ScreenCaptureGuard plugin through
 * Cordova's native bridge. Each test calls start first, because exec and messages need the bridge
 * and secret that openBridge stores. The plugin's answer to watch comes back from exec, while
 * later state changes are queued and read through messages. answerRecording swaps the system
 * window manager for a proxy that captures the recording callback, and restoreRecording puts the
 * real one back after each test.
 */
package com.obtaria.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.IWindowManager;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.window.IScreenRecordingCallback;

import com.obtaria.vanuatu.MainActivity;

import java.lang.reflect.Proxy;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app and talks to the plugin through Cordova's bridge, as cordova.js does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureGuardTest {
    private ActivityController<MainActivity> app;
    private ExposedJsApi bridge;
    private int secret;
    private IWindowManager system;
    private IScreenRecordingCallback recording;

    private void start() {
        this.app = Robolectric.buildActivity(MainActivity.class).setup();
        openBridge();
    }

    private void openBridge() {
        WebView webView = this.app.get().findViewById(100);
        JsPromptResult result = new JsPromptResult(r -> { });
        // The gap_init prompt returns the bridge secret as its result, and every later exec and
        // retrieveJsMessages call must pass that secret.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        this.secret = Integer.parseInt(result.getStringResult());
        this.bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String callbackId) throws Exception {
        return this.bridge.exec(this.secret, "ScreenCaptureGuard", action, callbackId, "[]");
    }

    private String messages() throws Exception {
        // Running the main looper's pending work first lets display listeners and plugin callbacks
        // queue their messages before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return this.bridge.retrieveJsMessages(this.secret, false);
    }

    /**
     * active is recording OR casting; the message is prefixed with its own length, e.g.
     * state("cb1", false, false) gives 58 followed by the 58-character message.
     */
    private static String state(String callbackId, boolean recording, boolean casting) {
        String message = "S11 " + callbackId + " {\"active\":" + (recording || casting) + ",\"recording\":"
            + recording + ",\"casting\":" + casting + "}";
        return message.length() + " " + message;
    }

    /** Robolectric has no shadow for recording: answer the OS side, with a new registry of callbacks. */
    private void answerRecording(boolean visible) throws Exception {
        this.system = WindowManagerGlobal.getWindowManagerService();
        IWindowManager answering = (IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
            new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
                // Every call except registerScreenRecordingCallback goes to the real service, so
                // the rest of the window manager still works.
                if (!method.getName().equals("registerScreenRecordingCallback")) return method.invoke(this.system, args);
                this.recording = (IScreenRecordingCallback) args[0];
                // The returned boolean is the recording state the plugin sees at registration.
                return visible;
            });
        ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", answering);
        // Clearing the cached instance keeps a registry made earlier from being reused without the
        // proxy.
        ReflectionHelpers.setStaticField(Class.forName("android.view.ScreenRecordingCallbacks"), "sInstance", null);
    }

    @After
    public void restoreRecording() {
        // system is set only by answerRecording, so tests that never swapped the service leave it
        // alone.
        if (this.system != null) {
            ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", this.system);
        }
    }

    @Test
    public void watchSendsStateAtOnceAndRepeatedWatchReplacesCallback() throws Exception {
        start();
        assertEquals(state("cb1", false, false), exec("watch", "cb1"));
        assertEquals(state("cb2", false, false), exec("watch", "cb2"));
        ShadowDisplayManager.addDisplay("w480dp-h800dp", Display.TYPE_EXTERNAL);
        // The later display event reaches only cb2, which shows the second watch replaced cb1.
        assertEquals(state("cb2", false, true), messages());
    }

    @Test
    public void externalDisplayAddedChangedOrRemovedSendsCasting() throws Exception {
        start();
        exec("watch", "cb1");
        int external = ShadowDisplayManager.addDisplay("w480dp-h800dp", Display.TYPE_EXTERNAL);
        assertEquals(state("cb1", false, true), messages());
        ShadowDisplayManager.changeDisplay(external, "w800dp-h480dp");
        // Changing a display that is still external keeps reporting casting as true.
        assertEquals(state("cb1", false, true), messages());
        ShadowDisplayManager.removeDisplay(external);
        assertEquals(state("cb1", false, false), messages());
    }

    @Test
    public void recordingStateAtRegistrationAndChangesReachCallback() throws Exception {
        answerRecording(true);
        start();
        assertEquals(state("cb1", true, false), exec("watch", "cb1"));
        // This plays the OS telling the plugin that recording has stopped.
        this.recording.onScreenRecordingStateChanged(false);
        assertEquals(state("cb1", false, false), messages());
    }

    @Test
    @Config(sdk = 34)
    public void watchMarksWindowSecureBeforeAndroid15() throws Exception {
        start();
        exec("watch", "cb1");
        // On API 34, watch must set FLAG_SECURE on the activity's window.
        assertTrue((this.app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void unknownActionGetsInvalidActionError() throws Exception {
        start();
        // The error answer is addressed to the same callback id.
        assertTrue(exec("record", "cb1").contains("F07 cb1 "));
    }

    @Test
    public void destroyedAppSendsNoState() throws Exception {
        answerRecording(false);
        start();
        exec("watch", "cb1");
        this.app.pause().stop().destroy();
        // Destroying resets the bridge: reopen it to see what is sent after.
        openBridge();
        ShadowDisplayManager.addDisplay("w480dp-h800dp", Display.TYPE_EXTERNAL);
        this.recording.onScreenRecordingStateChanged(true);
        // After destruction, neither a new external display nor a recording change queues
        // anything, so the read returns null.
        assertNull(messages());
    }
}
