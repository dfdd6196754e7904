/*
 * Drives the native plugins through the bridge as page scripts would. The @Before method resets
 * process state and launches MainActivity, and call() posts each message through AppHost.call and
 * unwraps its data field. Device behaviour comes from Robolectric shadows of BiometricManager,
 * BiometricPrompt and AudioManager, set before each call. The call-ending test first creates a
 * Telecom connection through the push path.
 */
package com.mivonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * ShadowTelecom is needed because endCall depends on a connection that Telecom accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.ShadowTelecom.class})
public class PluginsTest {

  private ActivityController<MainActivity> controller;
  private MainActivity app;

  @Before
  public void launch() {
    AppHost.newProcess();
    controller = AppHost.launch(null);
    app = controller.get();
  }

  // Options arrive as JSON text so tests can write literals; getJSONObject throws if the result
  // has no data field.
  private JSONObject call(String plugin, String method, String options) throws Exception {
    return AppHost.call(app, plugin, method, new JSONObject(options)).getJSONObject("data");
  }

  private ShadowBiometricManager biometrics() {
    return Shadow.extract(app.getSystemService(BiometricManager.class));
  }

  @Test
  public void biometricStatusReportsAnEnrolledBiometric() throws Exception {
    biometrics().setCanAuthenticate(true);
    JSONObject status = call("AppLock", "biometricStatus", "{}");
    assertTrue(status.getBoolean("available"));
    assertEquals("ok", status.getString("reason"));
  }

  @Test
  public void biometricStatusNamesWhyItIsUnavailable() throws Exception {
    // The arrays run in parallel, so codes[i] must map to reasons[i]; both hardware codes share
    // one reason.
    int[] codes = {BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED};
    String[] reasons = {"none_enrolled", "no_hardware", "no_hardware", "unavailable"};
    biometrics().setCanAuthenticate(false);
    for (int i = 0; i < codes.length; i++) {
      biometrics().setAuthenticatorType(codes[i]);
      JSONObject status = call("AppLock", "biometricStatus", "{}");
      assertFalse(status.getBoolean("available"));
      assertEquals(reasons[i], status.getString("reason"));
    }
  }

  @Test
  public void authenticateShowsThePromptAndResolvesItsOutcome() throws Exception {
    biometrics().setCanAuthenticate(true);
    // post is used instead of call because the result is sent only after the prompt resolves;
    // await waits until the prompt is shown.
    String call = AppHost.post(app, "AppLock", "authenticate", new JSONObject().put("title", "Unlock payouts"));
    AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    assertEquals("Unlock payouts", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    assertEquals("Use your fingerprint or face", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(AppHost.result(app, call).getJSONObject("data").getBoolean("ok"));

    // With no title in the options, a user cancel must resolve ok false, with the error message as
    // the reason.
    call = AppHost.post(app, "AppLock", "authenticate", new JSONObject());
    AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user");
    JSONObject cancelled = AppHost.result(app, call).getJSONObject("data");
    assertFalse(cancelled.getBoolean("ok"));
    assertEquals("Cancelled by user", cancelled.getString("reason"));
  }

  private ShadowAudioManager audio() {
    return shadowOf(app.getSystemService(AudioManager.class));
  }

  private static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }

  @Test
  public void speakerIsRoutedAndReset() throws Exception {
    AudioManager manager = app.getSystemService(AudioManager.class);
    // Both earpiece and speaker are available; turning the speaker on must select it and switch to
    // communication mode, and earphones stays false until a BLE headset output appears.
    audio().addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), false);
    audio().addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), false);
    JSONObject result = call("CallAudio", "setSpeaker", "{\"on\":true}");
    assertTrue(result.getBoolean("speaker"));
    assertFalse(result.getBoolean("earphones"));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, manager.getCommunicationDevice().getType());
    audio().addOutputDevice(device(AudioDeviceInfo.TYPE_BLE_HEADSET), false);
    assertTrue(call("CallAudio", "setSpeaker", "{\"on\":true}").getBoolean("earphones"));

    // reset must clear the route and return to normal mode.
    AppHost.call(app, "CallAudio", "reset", null);
    assertNull(manager.getCommunicationDevice());
    assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
  }

  @Test
  public void offTheSpeakerTheBestHeadsetWinsAndNoneClearsTheRoute() throws Exception {
    AudioManager manager = app.getSystemService(AudioManager.class);
    // The devices are listed from most to least preferred and added in reverse, so the pick cannot
    // come from insertion order. Each round expects the best remaining device and then removes it;
    // the A2DP output keeps earphones true throughout.
    int[] priority = {AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE};
    AudioDeviceInfo[] devices = new AudioDeviceInfo[priority.length];
    for (int i = priority.length - 1; i >= 0; i--) {
      devices[i] = device(priority[i]);
      audio().addAvailableCommunicationDevice(devices[i], false);
    }
    audio().addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), false);
    for (int i = 0; i < priority.length; i++) {
      JSONObject result = call("CallAudio", "setSpeaker", "{\"on\":false}");
      assertFalse(result.getBoolean("speaker"));
      assertTrue(result.getBoolean("earphones"));
      assertEquals(priority[i], manager.getCommunicationDevice().getType());
      audio().removeAvailableCommunicationDevice(devices[i], false);
    }
    // Once all devices are removed, turning the speaker off leaves no communication device.
    call("CallAudio", "setSpeaker", "{\"on\":false}");
    assertNull(manager.getCommunicationDevice());
  }

  @Test
  public void endCallHangsUpTheAnsweredCall() throws Exception {
    // Pausing first clears the foreground flag, which otherwise suppresses the native ring.
    controller.pause();
    AppHost.push(Map.of("type", "incoming_call", "call_id", "c1", "caller_name", "Ada"), false);
    MivonorConnectionService.CallConnection connection =
        (MivonorConnectionService.CallConnection) IncomingCalls.connection;
    // onAnswer starts an activity, which is built from the started-activity queue before the test
    // resumes MainActivity.
    connection.onAnswer();
    Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(app.getApplication()).getNextStartedActivity()).setup();
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    controller.resume();

    // endCall must disconnect the connection with a local cause and clear both static fields.
    AppHost.call(app, "CallRinger", "endCall", null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    assertNull(IncomingCalls.current);
    assertNull(IncomingCalls.connection);
  }

  @Test
  public void statusReportsNativeCallsAndFirebase() throws Exception {
    // Both flags are true here because AppHost starts Firebase's init provider and ShadowTelecom
    // permits calls.
    JSONObject status = call("CallRinger", "status", "{}");
    assertTrue(status.getBoolean("nativeCalls"));
    assertTrue(status.getBoolean("firebase"));
  }
}
