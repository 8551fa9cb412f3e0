/*
 * Streams to a JavaScript caller whether the screen may be captured, through one kept callback. A
 * "watch" call stores that callback and, on the UI thread, listens for display changes and, from
 * VANILLA_ICE_CREAM on, for screen-recording state; older versions instead set FLAG_SECURE and
 * leave recording false. Each event calls sendState, which merges the recording field with a fresh
 * presentation-display check. onDestroy removes both registrations.
 */
package com.obtaria.screencapture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenCaptureGuard extends CordovaPlugin implements DisplayManager.DisplayListener {
    private DisplayManager displayManager;
    private WindowManager windowManager;
    private boolean recording;
    private CallbackContext watcher;
    private Consumer<Integer> recordingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // A later "watch" replaces the stored callback, so only the newest caller gets updates.
        if (!"watch".equals(action)) return false;
        this.watcher = callbackContext;
        this.cordova.getActivity().runOnUiThread(this::startWatching);
        return true;
    }

    private void startWatching() {
        Context context = this.cordova.getContext();
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // With a null handler, display events arrive on the calling UI thread's looper.
        this.displayManager.registerDisplayListener(this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Drops the callback from an earlier watch so the old lambda stops firing.
            if (this.recordingCallback != null) this.windowManager.removeScreenRecordingCallback(this.recordingCallback);
            this.recordingCallback = state -> {
                this.recording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
                sendState();
            };
            int state = this.windowManager.addScreenRecordingCallback(
                context.getMainExecutor(), this.recordingCallback
            );
            // The add call returns the current state, so the first send already reports recording
            // in progress.
            this.recording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
        } else {
            // Older Android: mark the window secure to block capture.
            this.cordova.getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        }
        // On older versions recording stays false, so "active" depends only on casting.
        sendState();
    }

    private boolean hasExternalDisplay() {
        if (this.displayManager == null) return false;
        // Any presentation display, such as a cast screen, counts as casting; null or empty means
        // none.
        Display[] displays = this.displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays != null && displays.length > 0;
    }

    private void sendState() {
        if (this.watcher == null) return;
        try {
            boolean casting = hasExternalDisplay();
            JSONObject result = new JSONObject();
            // Example: not recording with one presentation display gives active true, recording
            // false, casting true.
            result.put("active", this.recording || casting);
            result.put("recording", this.recording);
            result.put("casting", casting);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            // Keeping the callback lets later sends reach the same JavaScript success function.
            pluginResult.setKeepCallback(true);
            this.watcher.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            this.watcher.error(e.getMessage());
        }
    }

    @Override public void onDisplayAdded(int displayId) { sendState(); }
    @Override public void onDisplayRemoved(int displayId) { sendState(); }
    @Override public void onDisplayChanged(int displayId) { sendState(); }

    @Override
    public void onDestroy() {
        // Null checks cover destruction before watch ran, when nothing was registered.
        if (this.displayManager != null) this.displayManager.unregisterDisplayListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && this.windowManager != null && this.recordingCallback != null) {
            this.windowManager.removeScreenRecordingCallback(this.recordingCallback);
        }
        super.onDestroy();
    }
}
