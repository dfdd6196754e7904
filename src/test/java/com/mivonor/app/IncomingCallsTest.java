/*
 * Exercises the incoming-call path under Robolectric by pushing data-only call messages through
 * AppHost.push and then inspecting what they leave behind. It checks the static state in
 * IncomingCalls (the current ring and its Telecom connection), the ringing notification, the
 * screens started and the decline requests sent to a local HTTPS server. setUp clears the
 * process-wide state with AppHost.newProcess before each test and starts the server, so tests do
 * not see each other's rings. Each test picks the Telecom path or the notification fallback
 * through AppHost.ShadowTelecom.permitted and the shadow's call request mode.
 */
package com.mivonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The ServiceWorkerController shadow lets the bridge start without a provider, and ShadowTelecom
 * makes isIncomingCallPermitted answer from its static flag, which setUp resets to true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.ShadowTelecom.class})
public class IncomingCallsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  // JUnit makes a new instance for each test, so every test gets its own server and its request
  // count starts at zero.
  private final MockWebServer server = new MockWebServer();

  @Before
  public void setUp() throws Exception {
    AppHost.newProcess();
    // The certificate names both the host name and the loopback address, so hostname checks pass
    // whichever form server.url produces.
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    // Replaces the JVM-wide default factory with one that trusts only this certificate, so
    // HttpsURLConnection instances that rely on the default accept the mock server.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    server.start();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  // Builds a data-only video-call message whose decline_url points at this server's path for the
  // id, which is what assertPosted later matches; the caller name has surrounding spaces so the
  // tests can check that it is trimmed.
  private Map<String, String> call(String id) {
    Map<String, String> data = new HashMap<>();
    data.put("type", "incoming_call");
    data.put("call_id", id);
    data.put("call_type", "video");
    data.put("caller_name", " ada lovelace ");
    data.put("decline_url", server.url("/calls/" + id + "/decline").toString());
    return data;
  }

  // Casts the static connection that the connection service stored; it yields null when Telecom
  // was refused and no connection exists.
  private static MivonorConnectionService.CallConnection connection() {
    return (MivonorConnectionService.CallConnection) IncomingCalls.connection;
  }

  // Looks the ring up by its fixed id, so it is null both before it is posted and after it is
  // cancelled.
  private Notification ringing() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(IncomingCalls.NOTIFICATION_ID);
  }

  private void refuseTelecom() {
    AppHost.ShadowTelecom.permitted = false;
  }

  // Each call consumes one entry from the shadow application's started-activity queue; if nothing
  // was started, started is null and the test fails on getComponent.
  private String startedUrl() {
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    return started.getDataString();
  }

  // Waits up to five seconds because the decline is expected to arrive asynchronously; on timeout
  // takeRequest returns null and the next line fails. The request must be a bodiless POST to the
  // call's path.
  private void assertPosted(String id) throws InterruptedException {
    RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST", request.getMethod());
    assertEquals("/calls/" + id + "/decline", request.getPath());
    assertEquals(0, request.getBodySize());
  }

  @Test
  public void ringsThroughTelecom() {
    // With Telecom permitting, the push creates a ringing connection, but no notification appears
    // until Telecom asks the connection to show its UI.
    AppHost.push(call("c1"), false);
    MivonorConnectionService.CallConnection connection = connection();
    assertEquals(Connection.STATE_RINGING, connection.getState());
    assertEquals("ada lovelace", connection.getCallerDisplayName());
    assertEquals("mivonor:c1", connection.getAddress().toString());
    assertNull(ringing());

    connection.onShowIncomingCallUi();
    assertNotNull(ringing());
  }

  @Test
  public void ringsThroughTheNotificationWhenTelecomRefuses() {
    // With Telecom refusing, the ring falls back to a call-style notification on the calls
    // channel, with a full-screen intent to IncomingCallActivity and answer and decline actions.
    refuseTelecom();
    AppHost.push(call("c1"), false);
    Notification notification = ringing();
    assertEquals(IncomingCalls.CHANNEL_ID, notification.getChannelId());
    assertEquals("ada lovelace", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Mivonor video call", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(IncomingCallActivity.class.getName(),
        shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
    assertNotNull(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));

    // The second case has Telecom permit the account but the shadow deny the call request, so the
    // ring is recorded without a connection and still falls back to the notification.
    ShadowTelecomManager telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
    AppHost.ShadowTelecom.permitted = true;
    telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
    AppHost.push(call("c2"), false);
    assertEquals("c2", IncomingCalls.current.callId);
    assertNull(IncomingCalls.connection);
    assertNotNull(ringing());
  }

  @Test
  public void answerFromTheNotificationOpensTheCallInTheApp() {
    refuseTelecom();
    // The space in the id checks percent-encoding: the id c 1 must appear as c%201 in the answer
    // URL.
    Map<String, String> data = call("c 1");
    AppHost.push(data, false);
    PendingIntent answer = ringing().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
    // Building the activity from the answer action's saved intent reproduces a tap on that action.
    Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(answer).getSavedIntent()).setup();
    assertNull(ringing());
    assertTrue(IncomingCalls.current.answered);
    assertEquals("https://calls-host.example/calls?answer=c%201", startedUrl());

    // A second ring does not replace the answered call.
    AppHost.push(call("c2"), false);
    assertEquals("c 1", IncomingCalls.current.callId);

    // With no ring in memory the answer action still opens the app on its call.
    IncomingCalls.current = null;
    Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(answer).getSavedIntent()).setup();
    assertEquals("https://calls-host.example/calls?answer=c%201", startedUrl());
  }

  @Test
  public void answerOnTheScreenMakesTheConnectionActive() {
    // Answers through the screen after Telecom showed the UI: the connection must go active, the
    // screen must finish, the ring must be cancelled and MainActivity must open on the call.
    AppHost.push(call("c1"), false);
    connection().onShowIncomingCallUi();
    IncomingCallActivity screen = screen().get();
    button(screen, "Answer").performClick();
    assertEquals(Connection.STATE_ACTIVE, connection().getState());
    assertTrue(screen.isFinishing());
    assertNull(ringing());
    assertEquals("https://calls-host.example/calls?answer=c1", startedUrl());
  }

  @Test
  public void declineOnTheScreenRejectsAndTellsTheServer() throws Exception {
    // Decline on the screen works without onShowIncomingCallUi having run; it must reject the
    // connection, clear the ring and POST to the server.
    AppHost.push(call("c1"), false);
    MivonorConnectionService.CallConnection connection = connection();
    IncomingCallActivity screen = screen().get();
    button(screen, "Decline").performClick();
    assertTrue(screen.isFinishing());
    assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    assertNull(IncomingCalls.current);
    assertPosted("c1");
  }

  @Test
  public void declineFromTheNotificationAndFromTelecom() throws Exception {
    refuseTelecom();
    AppHost.push(call("c1"), false);
    // send only queues the broadcast, so the main looper is idled before the effects are checked.
    ringing().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ringing());
    assertNull(IncomingCalls.current);
    assertPosted("c1");

    // The second half covers a decline that comes from Telecom itself through onReject.
    AppHost.ShadowTelecom.permitted = true;
    AppHost.push(call("c2"), false);
    MivonorConnectionService.CallConnection connection = connection();
    connection.onReject();
    assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    assertPosted("c2");
  }

  @Test
  public void declineReceiverWithoutARingUsesTheIntentsUrl() throws Exception {
    // The decline action carries its own URL, so clearing the in-memory ring must not stop the
    // POST.
    refuseTelecom();
    AppHost.push(call("c1"), false);
    PendingIntent decline = ringing().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
    IncomingCalls.current = null;
    decline.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ringing());
    assertPosted("c1");

    // Neither the plain-http URL nor the missing URL may produce another recorded request; the
    // short sleep gives any stray request time to arrive before the count is checked.
    new CallActionReceiver().onReceive(app, new Intent(CallActionReceiver.ACTION_DECLINE)
        .putExtra("decline_url", server.url("/calls/c2/decline").toString().replace("https:", "http:")));
    new CallActionReceiver().onReceive(app, new Intent(CallActionReceiver.ACTION_DECLINE));
    Thread.sleep(200);
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void callEndedStopsTheRingWithItsCause() {
    // Each row pairs a reason with the expected DisconnectCause code, stored as text to fit the
    // String table and parsed back when asserted.
    String[][] reasons = {{"cancelled", "" + DisconnectCause.REMOTE}, {"answered", "" + DisconnectCause.ANSWERED_ELSEWHERE},
        {"declined", "" + DisconnectCause.REJECTED}, {"gone", "" + DisconnectCause.MISSED}};
    for (String[] reason : reasons) {
      AppHost.push(call("c1"), false);
      MivonorConnectionService.CallConnection connection = connection();
      // The end message for a different id must leave the ringing connection in place; only the
      // one for c1 disconnects it with the mapped cause.
      AppHost.push(Map.of("type", "call_ended", "call_id", "c2", "reason", reason[0]), false);
      assertSame(connection, IncomingCalls.connection);
      AppHost.push(Map.of("type", "call_ended", "call_id", "c1", "reason", reason[0]), false);
      assertEquals(Integer.parseInt(reason[1]), connection.getDisconnectCause().getCode());
      assertNull(IncomingCalls.current);
    }
    // Ended calls must never send a decline request.
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void callEndedLeavesAnAnsweredCallAlone() {
    // An answered call ignores a later cancellation and stays active.
    AppHost.push(call("c1"), false);
    connection().onShowIncomingCallUi();
    button(screen().get(), "Answer").performClick();
    AppHost.push(Map.of("type", "call_ended", "call_id", "c1", "reason", "cancelled"), false);
    assertEquals(Connection.STATE_ACTIVE, connection().getState());
  }

  @Test
  public void unansweredRingIsMissedAtItsDeadline() {
    // ring_seconds sets a 20 s deadline: after 19 s of looper time the connection still rings, and
    // one more second makes it missed and clears the ring.
    Map<String, String> data = call("c1");
    data.put("ring_seconds", "20");
    AppHost.push(data, false);
    MivonorConnectionService.CallConnection connection = connection();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertEquals(Connection.STATE_RINGING, connection.getState());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(DisconnectCause.MISSED, connection.getDisconnectCause().getCode());
    assertNull(IncomingCalls.current);
  }

  @Test
  public void ringGuards() {
    // Guards, in order: a ring without call_id is ignored, one sent 43 s ago is too late, no
    // native ring starts while the app is in the foreground, and a new ring ends the unanswered
    // one as missed and replaces it.
    Map<String, String> noId = call("c0");
    noId.remove("call_id");
    AppHost.push(noId, false);
    assertNull(IncomingCalls.current);

    Map<String, String> late = call("c0");
    late.put("sent_at", String.valueOf(System.currentTimeMillis() - 43_000));
    AppHost.push(late, false);
    assertNull(IncomingCalls.current);

    IncomingCalls.appInForeground = true;
    AppHost.push(call("c0"), false);
    assertNull(IncomingCalls.current);
    IncomingCalls.appInForeground = false;

    AppHost.push(call("c1"), false);
    MivonorConnectionService.CallConnection first = connection();
    AppHost.push(call("c2"), false);
    assertEquals(DisconnectCause.MISSED, first.getDisconnectCause().getCode());
    assertEquals("c2", IncomingCalls.current.callId);
  }

  @Test
  public void answerScreenShowsTheCaller() throws Exception {
    // The image is read from the module's resource folder, relative to the working directory, and
    // queued before the push so the avatar request receives it.
    byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/splash.png"));
    server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
    Map<String, String> data = call("c1");
    data.put("caller_avatar", server.url("/ada.png").toString());
    AppHost.push(data, false);
    IncomingCallActivity screen = screen().get();
    for (String text : new String[] {"Mivonor video call", "ada lovelace", "A", "Incoming call", "Decline", "Answer"}) {
      find(screen, text);
    }
    // The single-letter text view and the photo share a parent, with the ImageView at child index
    // 1.
    ImageView photo = (ImageView) ((android.view.ViewGroup) ((TextView) find(screen, "A")).getParent()).getChildAt(1);
    // The avatar loads off the main thread, so await polls the looper until the drawable is set.
    AppHost.await(() -> photo.getDrawable() != null);
    assertEquals("/ada.png", server.takeRequest().getPath());

    // Back does not dismiss the screen while the ring is live.
    screen.onBackPressed();
    assertFalse(screen.isFinishing());
    assertEquals("c1", IncomingCalls.current.callId);

    // A newly created screen finishes itself at once when the ring is already answered or no ring
    // exists.
    IncomingCalls.current.answered = true;
    assertTrue(screen().get().isFinishing());
    IncomingCalls.current = null;
    assertTrue(screen().get().isFinishing());
  }

  // Starts the screen with an explicit intent and no extras, so it depends only on the static
  // ring; setup runs create, start and resume.
  private ActivityController<IncomingCallActivity> screen() {
    return Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)).setup();
  }

  // findViewsWithText matches substrings without regard to case, so the exact comparison picks the
  // right view, and an AssertionError naming the text is thrown when none matches.
  private static View find(IncomingCallActivity screen, String text) {
    ArrayList<View> found = new ArrayList<>();
    screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View view : found) if (((TextView) view).getText().toString().equals(text)) return view;
    throw new AssertionError(text);
  }

  // Buttons are matched by content description and the first match is returned; an empty result
  // throws IndexOutOfBoundsException.
  private static View button(IncomingCallActivity screen, String label) {
    ArrayList<View> found = new ArrayList<>();
    screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.get(0);
  }
}
