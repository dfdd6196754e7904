/*
 * Bridges the device's biometric check to the web layer as a Capacitor plugin. biometricStatus
 * reports whether a weak-class biometric (fingerprint or face) can be used right now. authenticate
 * shows the system prompt on the UI thread and resolves with the outcome. Both methods use the
 * same authenticator class, so a status of "ok" matches what the prompt will accept. Neither call
 * rejects: every outcome, including errors, resolves with a result object.
 */
package com.mivonor.app;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AppLock — biometric gate for opening the app, powered by AndroidX
 * BiometricPrompt (fingerprint or face).
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  /**
   * Weak (class 2) biometrics, so face unlock on devices without a strong sensor still counts;
   * shared by the status check and the prompt.
   */
  private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

  /** { available:boolean, reason:'ok'|'none_enrolled'|'no_hardware'|'unavailable' } */
  @PluginMethod
  public void biometricStatus(PluginCall call) {
    int result = BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS);
    // Maps the platform result to the four fixed reason strings; hardware absent and hardware
    // temporarily unavailable both become "no_hardware", and any other code (unsupported, update
    // required, unknown) becomes "unavailable".
    String reason;
    if (result == BiometricManager.BIOMETRIC_SUCCESS) reason = "ok";
    else if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) reason = "none_enrolled";
    else if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        || result == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) reason = "no_hardware";
    else reason = "unavailable";

    JSObject out = new JSObject();
    // "available" is true only for BIOMETRIC_SUCCESS, so it agrees with reason "ok".
    out.put("available", result == BiometricManager.BIOMETRIC_SUCCESS);
    out.put("reason", reason);
    call.resolve(out);
  }

  /** Shows the system biometric prompt. params: { title, subtitle }. Resolves { ok } or { ok, reason }. */
  @PluginMethod
  public void authenticate(PluginCall call) {
    final String title = call.getString("title", "Unlock Mivonor");
    final String subtitle = call.getString("subtitle", "Use your fingerprint or face");

    // BiometricPrompt must be built and shown on the main thread, while plugin methods are not
    // called there.
    getActivity().runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(
          getActivity(),
          ContextCompat.getMainExecutor(getContext()),
          new BiometricPrompt.AuthenticationCallback() {
            // A single unrecognised finger or face goes to onAuthenticationFailed, which is not
            // overridden: the prompt stays up and the call stays pending until success or an error
            // ends it.
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
              JSObject out = new JSObject();
              out.put("ok", true);
              call.resolve(out);
            }

            // Cancelling, lockout, and tapping the negative "Use password" button all arrive here,
            // so the web layer gets ok:false with the system's localised message as the reason
            // rather than a fixed code.
            @Override
            public void onAuthenticationError(int errCode, CharSequence errString) {
              JSObject out = new JSObject();
              out.put("ok", false);
              out.put("reason", errString.toString());
              call.resolve(out);
            }
          });

      // A negative button label is required when only biometric authenticators are allowed;
      // without it, build() throws.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(title)
          .setSubtitle(subtitle)
          .setNegativeButtonText("Use password")
          .setAllowedAuthenticators(AUTHENTICATORS)
          .build();

      // If the prompt cannot be shown, the call still resolves (ok:false, "unavailable") instead
      // of being left pending.
      try {
        prompt.authenticate(info);
      } catch (Exception e) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("reason", "unavailable");
        call.resolve(out);
      }
    });
  }
}
