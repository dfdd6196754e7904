/*
 * Supplies Android Telecom with a self-managed incoming connection for a ringing call. The
 * caller's name and call id come from the request extras, and the connection is stored in
 * IncomingCalls.connection. The system's callbacks on that connection are forwarded to
 * IncomingCalls or IncomingCallActivity, which draw the call screen. If Telecom refuses the call,
 * the app's own ring UI is shown instead.
 */
package com.mivonor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Mivonor's {@link ConnectionService}: hands the system a self-managed,
 * ringing Connection for an incoming call. The call UI itself is drawn by
 * {@link IncomingCalls} (our answer/decline screen).
 */
public class MivonorConnectionService extends ConnectionService {

  @Override
  public Connection onCreateIncomingConnection(
      PhoneAccountHandle accountHandle, ConnectionRequest request) {

    // Extras may be null, so the name and id fall back to "Mivonor user" and an empty id.
    Bundle extras = request.getExtras();
    CallConnection conn = new CallConnection();
    // Self-managed means the app draws its own call UI; Telecom only arbitrates audio and other
    // calls.
    conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    conn.setAudioModeIsVoip(true);

    String displayName = extras != null ? extras.getString("caller_name", "Mivonor user") : "Mivonor user";
    String callId = extras != null ? extras.getString("call_id", "") : "";

    conn.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED);
    // The call id goes into a "mivonor:" address, giving the system a per-call handle.
    conn.setAddress(Uri.fromParts("mivonor", callId, null), TelecomManager.PRESENTATION_ALLOWED);
    conn.setRinging();

    // Keep a reference to the live connection; hangUp clears it.
    IncomingCalls.connection = conn;
    return conn;
  }

  /**
   * Telecom may refuse a self-managed call, for example when another call is active; the ring then
   * goes through IncomingCalls alone.
   */
  @Override
  public void onCreateIncomingConnectionFailed(
      PhoneAccountHandle accountHandle, ConnectionRequest request) {
    // Fall back to our own ring UI.
    IncomingCalls.showRinging(getApplicationContext());
  }

  /** Minimal self-managed Connection; all the call UI lives in {@link IncomingCalls}. */
  public final class CallConnection extends Connection {

    @Override
    public void onShowIncomingCallUi() {
      IncomingCalls.showRinging(getApplicationContext());
    }

    @Override
    public void onAnswer() {
      // Opens the call screen with the answer action; FLAG_ACTIVITY_NEW_TASK is required because
      // it is started from a service context, not an activity.
      MivonorConnectionService.this.startActivity(new Intent(getApplicationContext(), IncomingCallActivity.class)
          .setAction(IncomingCallActivity.ACTION_ANSWER)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onReject() {
      IncomingCalls.decline(getApplicationContext());
    }

    @Override
    public void onDisconnect() {
      hangUp(DisconnectCause.LOCAL);
    }

    @Override
    public void onAbort() {
      hangUp(DisconnectCause.CANCELED);
    }

    void hangUp(int reason) {
      // Makes hangUp idempotent: a second disconnect or abort does nothing once the state is
      // DISCONNECTED.
      if (getState() == Connection.STATE_DISCONNECTED) return;
      setDisconnected(new DisconnectCause(reason));
      destroy();
      // Clears the static reference only if it still points here, so ending an older call cannot
      // drop a newer call's connection.
      if (IncomingCalls.connection == this) IncomingCalls.connection = null;
    }
  }
}
