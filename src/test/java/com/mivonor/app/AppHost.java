/*
 * Test helper: stands in for the parts of Android that Robolectric leaves out (a current WebView
 * package, a ServiceWorkerController, the manifest's content providers), launches MainActivity
 * through the manifest and posts messages to Capacitor's bridge as the web layer's JavaScript does.
 */
package com.mivonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWebView;

final class AppHost {

  private static int calls;

  private AppHost() {}

  /** Android starts the manifest's providers with the process; Robolectric's runner does not. */
  static void startProcess() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mivonor.app.firebaseinitprovider");
  }

  /** Launches MainActivity as the launcher does, or with the given intent, and resumes it. */
  static ActivityController<MainActivity> launch(Intent intent) {
    startProcess();
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** Forgets what an earlier test left in the app's process-wide state. */
  static void newProcess() {
    IncomingCalls.appInForeground = false;
    IncomingCalls.current = null;
    IncomingCalls.connection = null;
    ShadowTelecom.permitted = true;
    TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
    ((ShadowTelecomManager) Shadow.extract(telecom)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
  }

  /** Delivers a push as Firebase does: to the manifest's messaging service, optionally with a notification block. */
  static void push(Map<String, String> data, boolean withNotification) {
    Bundle message = new Bundle();
    data.forEach(message::putString);
    if (withNotification) {
      message.putString("gcm.n.e", "1");
      message.putString("gcm.n.title", "Mivonor");
    }
    Robolectric.setupService(MivonorMessagingService.class).onMessageReceived(new RemoteMessage(message));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls a plugin method as the JavaScript bridge does and returns the result posted back. */
  static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
      throws Exception {
    return result(activity, post(activity, plugin, method, options));
  }

  /** Posts a plugin call to the bridge's androidBridge interface; returns its callback id. */
  static String post(MainActivity activity, String plugin, String method, JSONObject options)
      throws Exception {
    String callbackId = "cb" + (++calls);
    JSONObject message = new JSONObject()
        .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
        .put("methodName", method).put("options", options != null ? options : new JSONObject());
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    return callbackId;
  }

  /** Waits for the script that hands a call's result back to the page and returns that result. */
  static JSONObject result(MainActivity activity, String callbackId) throws Exception {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    await(() -> String.valueOf(webView.getLastEvaluatedJavascript())
        .contains("\"callbackId\":\"" + callbackId + "\""));
    String script = webView.getLastEvaluatedJavascript();
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  /** Runs the main looper until work on other threads makes the condition true. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /**
   * Robolectric's TelecomManager shadow does not implement isIncomingCallPermitted; this answers it
   * as Telecom would for a self-managed account, or refuses when a test says so.
   */
  @Implements(TelecomManager.class)
  public static class ShadowTelecom extends ShadowTelecomManager {
    static boolean permitted = true;

    @Implementation
    protected boolean isIncomingCallPermitted(PhoneAccountHandle account) {
      return permitted;
    }
  }

  /** Robolectric has no ServiceWorkerController provider; the bridge only sets a client on it. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
