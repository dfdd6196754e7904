/*
 * Routes incoming FCM messages by their "type" data field. Data-only incoming-call and
 * delivery-job pushes are handled natively through IncomingCalls and DeliveryJobAlerts. "Job
 * taken" and "call ended" messages are handled whether or not they carry a notification block.
 * Everything else is passed to the Capacitor push plugin via super.
 */
package com.mivonor.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM service that intercepts Mivonor's incoming-call and delivery-job data
 * pushes and handles them natively; everything else falls through to the
 * Capacitor PushNotifications plugin.
 */
public class MivonorMessagingService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    String type = data.get("type");
    // Only messages without a notification block count for ringing, so a push that also carries a
    // notification is not handled twice.
    boolean dataOnly = remoteMessage.getNotification() == null;

    if (dataOnly && "incoming_call".equals(type)) {
      IncomingCalls.onIncoming(this, data);
      return;
    }
    if (dataOnly && "delivery_job".equals(type)) {
      // A new job is waiting for an agent — ring + notify.
      DeliveryJobAlerts.onNewJob(this, data);
      return;
    }
    // No data-only check here: a cancellation clears the ring whatever form the push takes.
    if ("delivery_job_taken".equals(type)) {
      // The job was taken — clear our ring for it.
      DeliveryJobAlerts.onJobTaken(this, data);
      return;
    }
    if ("call_ended".equals(type)) {
      // The call ended — dismiss our ringer.
      IncomingCalls.onEnded(this, data);
      return;
    }
    // Reached only when no branch matched, so the Capacitor plugin never sees the types handled
    // above.
    super.onMessageReceived(remoteMessage);
  }
}
