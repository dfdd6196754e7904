/*
 * Gives the web layer two hooks into native calling: ending the active native call through
 * IncomingCalls, and a readiness report. The report always says native calls are on, and says
 * whether Firebase has been initialised in this process.
 */
package com.mivonor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;

/**
 * CallRinger (web bridge) — lets the JS layer end the native call state and
 * check push readiness.
 */
@CapacitorPlugin(name = "CallRinger")
public class CallRingerPlugin extends Plugin {

  /** Ends the active native call. */
  @PluginMethod
  public void endCall(PluginCall call) {
    IncomingCalls.endActive();
    call.resolve();
  }

  /** { nativeCalls, firebase } — nativeCalls is always true here. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    out.put("nativeCalls", true);
    // True once at least one FirebaseApp has been initialised for this context.
    out.put("firebase", !FirebaseApp.getApps(getContext()).isEmpty());
    call.resolve(out);
  }
}
