/*
 * Follows push messages from the messaging service to their outcomes: delivery-job offers posted
 * as tagged notifications, taken messages cancelling them, and calls. All other messages are
 * forwarded to Capacitor's PushNotificationsPlugin. setUp clears the plugin's static bridge and
 * stored message, so a forwarded push can be seen only through lastMessage until a MainActivity is
 * launched. The boolean passed to AppHost.push adds a notification block, and the tests show that
 * only data-only call and job messages ring natively.
 */
package com.mivonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.ShadowTelecom.class})
public class PushTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    AppHost.newProcess();
    // These static fields outlive a test, so each test starts with no bridge and no stored
    // message.
    PushNotificationsPlugin.staticBridge = null;
    PushNotificationsPlugin.lastMessage = null;
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  // Offers are tagged by their job key with a fixed id; job is the tag used when the key is empty
  // or missing.
  private Notification job(String key) {
    return notifications().getNotification("delivery_job:" + key, 4100);
  }

  @Test
  public void jobOfferRingsAndOpensTheJobUrl() throws Exception {
    // The offer must alert like an alarm: maximum priority, insistent, a 60 s timeout, and a
    // channel with a set vibration pattern, sound and public lockscreen visibility.
    AppHost.push(Map.of("type", "delivery_job", "job_key", "A17", "title", "Pickup at Rue 9",
        "body", "2 km away", "url", "/rider/jobs/A17"), false);
    Notification offer = job("A17");
    assertEquals("Pickup at Rue 9", offer.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2 km away", offer.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.PRIORITY_MAX, offer.priority);
    assertEquals(Notification.CATEGORY_ALARM, offer.category);
    assertTrue((offer.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals(60_000, offer.getTimeoutAfter());
    assertEquals("View & accept", offer.actions[0].title);
    NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("delivery_jobs_ring");
    assertArrayEquals(new long[] {0, 700, 500, 700, 500}, channel.getVibrationPattern());
    assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
    assertNotNull(channel.getSound());

    // The content, full-screen and action intents must be equal, and opening with them must
    // resolve the relative job URL against the app's address.
    Intent open = shadowOf(offer.contentIntent).getSavedIntent();
    assertEquals(open, shadowOf(offer.fullScreenIntent).getSavedIntent());
    assertEquals(open, shadowOf(offer.actions[0].actionIntent).getSavedIntent());
    MainActivity activity = AppHost.launch(open).get();
    JSONObject launch = AppHost.call(activity, "App", "getLaunchUrl", null);
    assertEquals("https://app.example/rider/jobs/A17", launch.getJSONObject("data").getString("url"));
  }

  @Test
  public void jobTakenCancelsOnlyItsOwnOffer() {
    // Three offers give three notifications, the keyless one under the fallback tag.
    AppHost.push(Map.of("type", "delivery_job", "job_key", "A17"), false);
    AppHost.push(Map.of("type", "delivery_job", "job_key", "B2"), false);
    AppHost.push(Map.of("type", "delivery_job"), false);
    assertEquals(3, notifications().size());

    // A taken message is handled natively even with a notification block, and it must cancel only
    // the matching offer and never be forwarded.
    AppHost.push(Map.of("type", "delivery_job_taken", "job_key", "A17"), true);
    assertNull(job("A17"));
    assertNotNull(job("B2"));
    AppHost.push(Map.of("type", "delivery_job_taken", "job_key", ""), false);
    assertNull(job("job"));
    assertNotNull(job("B2"));
    assertNull(PushNotificationsPlugin.lastMessage);
  }

  @Test
  public void otherPushesReachThePushPlugin() throws Exception {
    // With no bridge the push is kept as lastMessage, and it is replayed to the listener
    // registered after launch.
    AppHost.push(Map.of("type", "chat", "thread", "t9"), false);
    assertEquals("t9", PushNotificationsPlugin.lastMessage.getData().get("thread"));

    MainActivity activity = AppHost.launch(null).get();
    JSONObject received = AppHost.call(activity, "PushNotifications", "addListener",
        new JSONObject().put("eventName", "pushNotificationReceived"));
    assertEquals("t9", received.getJSONObject("data").getJSONObject("data").getString("thread"));

    // Once a bridge exists, a new push reaches the page directly as an evaluated script.
    AppHost.push(Map.of("type", "chat", "thread", "t10"), true);
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    assertTrue(script.contains("\"thread\":\"t10\""));
  }

  @Test
  public void onlyDataOnlyCallsAndOffersRingNatively() {
    // With a notification block, neither a call nor an offer rings; the offer ends up forwarded as
    // the plugin's last message.
    AppHost.push(Map.of("type", "incoming_call", "call_id", "c1"), true);
    AppHost.push(Map.of("type", "delivery_job", "job_key", "A17"), true);
    assertNull(IncomingCalls.current);
    assertNull(job("A17"));
    assertEquals("delivery_job", PushNotificationsPlugin.lastMessage.getData().get("type"));

    PushNotificationsPlugin.lastMessage = null;
    AppHost.push(Map.of("type", "incoming_call", "call_id", "c1"), false);
    // A call_ended message with a notification block must still end the call without being
    // forwarded.
    AppHost.push(Map.of("type", "call_ended", "call_id", "c1", "reason", "cancelled"), true);
    assertNull(IncomingCalls.current);
    assertNull(PushNotificationsPlugin.lastMessage);
  }

  @Test
  public void emptyOfferFieldsFallBackToTheirDefaults() {
    // Empty strings are treated like missing fields: fallback tag, title, text and the jobs page
    // URL.
    AppHost.push(Map.of("type", "delivery_job", "job_key", "", "title", "", "body", "", "url", ""), false);
    Notification offer = job("job");
    assertEquals("New delivery job", offer.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A delivery near you needs an agent. Open to accept.", offer.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("https://app.example/rider/jobs", shadowOf(offer.contentIntent).getSavedIntent().getDataString());
  }
}
