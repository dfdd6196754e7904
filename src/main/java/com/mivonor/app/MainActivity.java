/*
 * Hosts the app's web UI and tells IncomingCalls whether the app is on screen, so pushes don't
 * ring over the open app. It registers its plugins, installs a custom WebView client, and recovers
 * from a crashed WebView renderer by recreating the activity and reloading the last https page.
 */
package com.mivonor.app;

import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private static String restoreUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge that uses them is built
        // there.
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(CallRingerPlugin.class);
        registerPlugin(AppLockPlugin.class);
        super.onCreate(savedInstanceState);

        if (getBridge() != null) {
            getBridge().setWebViewClient(new MivonorWebViewClient(getBridge()));
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    String url = view.getUrl();
                    // The URL is kept in a static field because recreate destroys this instance.
                    // Only https pages are restored.
                    restoreUrl = url != null && url.startsWith("https://") ? url : null;
                    runOnUiThread(MainActivity.this::recreate);
                    // Returning true reports the renderer crash as handled, so the activity is
                    // recreated instead of the app being killed.
                    return true;
                }
            });
            String url = restoreUrl;
            if (url != null) {
                // The field is cleared before loading, so a later recreate does not reload the
                // same page.
                restoreUrl = null;
                getBridge().getWebView().loadUrl(url);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IncomingCalls.appInForeground = true;
    }

    @Override
    public void onPause() {
        IncomingCalls.appInForeground = false;
        super.onPause();
    }
}
