/*
 * Test helper: stands in for the parts of Android that Robolectric leaves out (a current WebView
 * package, a ServiceWorkerController, the manifest's content providers), launches MainActivity
 * through the manifest and posts messages to Capacitor's bridge as the web layer's JavaScript does.
 */
package com.mivonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

  /** Calls a plugin method as the JavaScript bridge does and returns the result posted back. */
  static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
      throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String callbackId = "cb" + (++calls);
    JSONObject message = new JSONObject()
        .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
        .put("methodName", method).put("options", options != null ? options : new JSONObject());
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer from " + plugin + "." + method);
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
