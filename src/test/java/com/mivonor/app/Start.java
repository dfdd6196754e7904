/*
 * The app's start in its host: `mvn -q test -Dtest=Start` launches MainActivity through the
 * manifest under Robolectric, which stands for Android, and prints what it loaded.
 */
package com.mivonor.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class Start {

  @Test
  public void start() {
    MainActivity activity = AppHost.launch(null).get();
    Bridge bridge = activity.getBridge();
    System.out.println("Started " + activity.getComponentName().flattenToShortString()
        + " (" + activity.getTitle() + ")");
    System.out.println("Web view loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
        + " with " + bridge.getWebViewClient().getClass().getSimpleName());
    for (String name : new String[] {"AppLock", "CallAudio", "CallRinger", "PushNotifications", "App"}) {
      PluginHandle plugin = bridge.getPlugin(name);
      System.out.println("Plugin " + name + ": " + plugin.getInstance().getClass().getName());
    }
  }
}
