/*
 * Handles the Decline action from the incoming-call notification. If a ring is still held in this
 * process, declining goes through IncomingCalls. Otherwise the receiver cancels the notification
 * itself and reports the decline to the server, using the URL carried in the intent.
 */
package com.mivonor.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the "Decline" button on the incoming-call notification.
 */
public class CallActionReceiver extends BroadcastReceiver {

  static final String ACTION_DECLINE = "com.mivonor.app.DECLINE_CALL";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ignores any other action sent to this receiver.
    if (!ACTION_DECLINE.equals(intent.getAction())) return;

    // The ring is still in-process: let it decline itself.
    if (IncomingCalls.current != null) {
      IncomingCalls.decline(context);
      return;
    }

    // No ring in-process — just drop the notification and answer the server.
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The same notification id that IncomingCallActivity cancels when it opens an answered call.
    if (nm != null) nm.cancel(IncomingCalls.NOTIFICATION_ID);
    // The server URL comes from the "decline_url" extra, because with no ring in memory the intent
    // is the only place it exists.
    IncomingCalls.postDecline(intent.getStringExtra("decline_url"));
  }
}
