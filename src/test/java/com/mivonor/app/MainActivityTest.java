package com.mivonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

  @Test
  public void launcherOpensTheWebUiWithItsPlugins() {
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
}
