/*
 * Checks MainActivity as host of the Capacitor web layer: it launches the activity through
 * AppHost.launch, then reads the bridge, its WebView shadow and the static foreground flag. Intent
 * URLs are read back by posting App plugin calls through AppHost.call. The WebViewClient's crash
 * and error callbacks are driven directly with small hand-built request and error objects.
 */
package com.mivonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Only the ServiceWorkerController shadow is needed here because these tests never ring a call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

  @Test
  public void launcherOpensTheWebUiWithItsPlugins() {
    // A null intent launches as the launcher would; the flag must be true while the activity is
    // resumed and false after pause.
    ActivityController<MainActivity> app = AppHost.launch(null);
    Bridge bridge = app.get().getBridge();
    for (String plugin : new String[] {"AppLock", "CallAudio", "CallRinger", "PushNotifications", "App"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    assertTrue(bridge.getWebViewClient() instanceof MivonorWebViewClient);
    assertEquals("https://app.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    assertTrue(IncomingCalls.appInForeground);
    app.pause();
    assertFalse(IncomingCalls.appInForeground);
  }

  @Test
  public void viewIntentUrlReachesTheWebLayer() throws Exception {
    String url = "https://calls-host.example/calls?answer=c1";
    ActivityController<MainActivity> app =
        AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    // The VIEW intent's URL must come back unchanged from getLaunchUrl.
    JSONObject launch = AppHost.call(app.get(), "App", "getLaunchUrl", null);
    assertEquals(url, launch.getJSONObject("data").getString("url"));

    String job = "https://app.example/rider/jobs";
    // newIntent reaches the running activity before any listener exists, and the appUrlOpen
    // listener registered afterwards must still receive that URL.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(job)));
    JSONObject opened = AppHost.call(app.get(), "App", "addListener",
        new JSONObject().put("eventName", "appUrlOpen"));
    assertEquals(job, opened.getJSONObject("data").getString("url"));
  }

  @Test
  public void crashedRendererReloadsTheLastHttpsPage() {
    // An https page is reloaded after the crash, while a plain-http one is replaced by the start
    // address.
    assertEquals("https://app.example/rider/jobs", pageAfterCrash("https://app.example/rider/jobs"));
    assertEquals("https://app.example", pageAfterCrash("http://app.example/plain"));
  }

  /**
   * onRenderProcessGone is called with a null detail and must report the crash handled; idling
   * lets the activity be recreated, and the new WebView must be a different instance.
   */
  private static String pageAfterCrash(String url) {
    ActivityController<MainActivity> app = AppHost.launch(null);
    WebView webView = app.get().getBridge().getWebView();
    webView.loadUrl(url);
    assertTrue(app.get().getBridge().getWebViewClient().onRenderProcessGone(webView, null));
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity recreated = app.get();
    assertTrue(recreated != null && recreated.getBridge().getWebView() != webView);
    return shadowOf(recreated.getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void mainFrameNetworkErrorShowsTheOfflinePage() {
    MainActivity activity = AppHost.launch(null).get();
    WebView webView = activity.getBridge().getWebView();
    WebViewClient client = activity.getBridge().getWebViewClient();
    String failed = "https://app.example/rider/jobs";

    // A subframe failure and a main-frame bad-URL error must both leave the page alone; only a
    // main-frame host-lookup error loads the offline page, which embeds the failed URL as a
    // JSON-quoted script string.
    client.onReceivedError(webView, request(failed, false), error(WebViewClient.ERROR_HOST_LOOKUP));
    client.onReceivedError(webView, request(failed, true), error(WebViewClient.ERROR_BAD_URL));
    assertEquals(null, shadowOf(webView).getLastLoadDataWithBaseURL());

    client.onReceivedError(webView, request(failed, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("You're offline") && page.contains("var target=" + JSONObject.quote(failed) + ";"));
  }

  /**
   * The request exposes only the URL and main-frame flag the client reads, with fixed values for
   * the rest.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "net error"; }
    };
  }
}
