/*
 * Replaces a failed top-level page load with a built-in offline page while keeping Capacitor's own
 * error handling. Only main-frame failures with connection-type error codes qualify. The offline
 * page has the failed URL written into its script; it navigates back there when the user taps "Try
 * again" or when the browser fires its "online" event.
 */
package com.mivonor.app;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

public class MivonorWebViewClient extends BridgeWebViewClient {

  public MivonorWebViewClient(Bridge bridge) {
    super(bridge);
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // The bridge's own handling runs first; the offline page is added after it.
    super.onReceivedError(view, request, error);

    // Subresource failures (images, scripts) are ignored so one broken asset does not replace a
    // working page.
    if (request == null || error == null || !request.isForMainFrame()) {
      return;
    }

    int code = error.getErrorCode();
    // Only connection-level failures count; other error codes leave the page as it is.
    boolean isNetworkError =
        code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
        code == WebViewClient.ERROR_HOST_LOOKUP ||
        code == WebViewClient.ERROR_TIMEOUT ||
        code == WebViewClient.ERROR_IO ||
        code == WebViewClient.ERROR_CONNECT;

    if (!isNetworkError) {
      return;
    }

    // Without a request URL, the retry target falls back to the hard-coded app origin.
    String target = request.getUrl() != null ? request.getUrl().toString() : "https://app.example/";
    // A null base URL loads the page under about:blank, so it has no page origin of its own.
    view.loadDataWithBaseURL(null, offlinePage(target), "text/html", "utf-8", null);
  }

  private static String offlinePage(String url) {
    // quote wraps the URL in double quotes and escapes quotes and backslashes, so it can sit
    // inside the script as a string literal.
    String urlJson = JSONObject.quote(url); // A safe, embeddable JSON string literal.

    // The markup is self-contained, with inline CSS, SVG and script, so it renders with no network
    // at all.
    return
      "<!doctype html><html><head><meta charset=\"utf-8\">" +
      "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
      "<title>Mivonor</title>" +
      "<style>" +
      "html,body{margin:0;height:100%;background:#FAF3E3;color:#2A1B12;font-family:system-ui,-apple-system,Roboto,sans-serif}" +
      "main{min-height:100%;display:flex;flex-direction:column;align-items:center;justify-content:center;padding:24px;text-align:center;box-sizing:border-box}" +
      ".dot{width:64px;height:64px;border-radius:50%;background:#22386B;display:flex;align-items:center;justify-content:center;margin-bottom:20px}" +
      "h1{font-family:Georgia,'Times New Roman',serif;font-size:24px;margin:0 0 8px}" +
      "p{color:#6E5D4B;font-size:15px;line-height:1.5;margin:0 0 24px;max-width:320px}" +
      "button{background:#22386B;color:#fff;border:0;border-radius:999px;padding:14px 32px;font-size:15px;font-weight:700}" +
      "small{display:block;margin-top:16px;color:#6E5D4B;font-size:12px}" +
      "</style></head><body><main>" +
      "<div class=\"dot\"><svg width=\"30\" height=\"30\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"#FAF3E3\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">" +
      "<path d=\"M1 1l22 22M16.72 11.06A10.94 10.94 0 0 1 19 12.55M5 12.55a10.94 10.94 0 0 1 5.17-2.39M10.71 5.05A16 16 0 0 1 22.58 9M1.42 9a15.91 15.91 0 0 1 4.7-2.88M8.53 16.11a6 6 0 0 1 6.95 0M12 20h.01\"/></svg></div>" +
      "<h1>You're offline</h1><p>Mivonor couldn't reach the internet. Check your data or Wi-Fi; we'll reconnect as soon as you're back.</p>" +
      "<button id=\"retry\" type=\"button\">Try again</button><small id=\"note\"></small>" +
      "</main><script>" +
      "var target=" + urlJson + ";" +
      "function go(){document.getElementById('note').textContent='Connecting…';location.replace(target);}" +
      "document.getElementById('retry').onclick=go;" +
      "window.addEventListener('online',go);" +
      "</script></body></html>";
  }
}
