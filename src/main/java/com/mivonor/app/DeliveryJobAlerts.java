/*
 * Rings a delivery agent for a new job offer, built directly from the FCM data payload. onNewJob
 * creates the ring channel once, builds a maximum-priority, full-screen, insistent notification,
 * and posts it under a per-job tag. The notification opens MainActivity at the job's URL.
 * onJobTaken cancels the notification by the same tag and id, so both methods must derive the key
 * in the same way. Missing or empty payload fields fall back to fixed defaults.
 */
package com.mivonor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * Native alarm for delivery-agent job offers.
 *
 * Fires a full-screen, vibrating, insistently ringing notification straight from
 * the FCM data payload. A later {@code delivery_job_taken} push cancels it.
 */
final class DeliveryJobAlerts {

  private static final String TAG = "DeliveryJobAlerts";

  // Channel that rings with the ringtone and vibrates.
  private static final String CHANNEL_ID = "delivery_jobs_ring";

  // How long the ring runs before the notification times out.
  private static final long RING_MS = 60_000;

  private DeliveryJobAlerts() {}

  /** A new job is waiting for an agent: ring loudly + open the Jobs screen. */
  static void onNewJob(Context ctx, Map<String, String> data) {
    try {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // With no notification service there is nothing to do, and no exception is thrown.
      if (nm == null) return;
      ensureChannel(nm);

      // Without a job_key every offer uses the key "job", so keyless offers replace and cancel one
      // another.
      String jobKey = value(data, "job_key", "job");
      String title = value(data, "title", "New delivery job");
      String body = value(data, "body", "A delivery near you needs an agent. Open to accept.");
      String url = value(data, "url", "/rider/jobs");

      Intent intent =
          new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + url));
      // setClass makes the intent explicit to MainActivity while keeping the VIEW action and URL
      // as data for it to read.
      intent.setClass(ctx, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The request code is the job key's hash, so different jobs get separate PendingIntents;
      // FLAG_UPDATE_CURRENT refreshes the one for a repeated key.
      PendingIntent pi = PendingIntent.getActivity(
          ctx,
          jobKey.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder b =
          new NotificationCompat.Builder(ctx, CHANNEL_ID)
              .setSmallIcon(android.R.drawable.ic_dialog_map)
              .setContentTitle(title)
              .setContentText(body)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
              .setPriority(NotificationCompat.PRIORITY_MAX)
              .setCategory(NotificationCompat.CATEGORY_ALARM)
              .setAutoCancel(true)
              .setOngoing(false)
              // Auto-clear a lapsed offer so an unanswered ring can't loop forever.
              .setTimeoutAfter(RING_MS)
              .setContentIntent(pi)
              .setFullScreenIntent(pi, false)
              .addAction(0, "View & accept", pi)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Before Android 8 there are no channels, so sound and vibration are set on the notification
      // itself, using the same values as ensureChannel.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        b.setVibrate(new long[] {0, 700, 500, 700, 500});
      }

      Notification n = b.build();
      // FLAG_INSISTENT repeats sound and vibration until the notification is opened, cancelled or
      // timed out; NotificationCompat has no builder option for it, so it is set on the built
      // object.
      n.flags |= Notification.FLAG_INSISTENT; // keep looping sound + vibration
      // The (tag, id) pair identifies the notification: job "A17" posts as ("delivery_job:A17",
      // 4100), which onJobTaken cancels.
      nm.notify(tag(jobKey), NOTIFICATION_ID, n);
    } catch (SecurityException e) {
      Log.w(TAG, "Notifications are blocked; can't ring for the job", e);
    } catch (Exception e) {
      Log.w(TAG, "Couldn't ring for the job", e);
    }
  }

  /** The job {@code job_key} was taken: silence + clear our ring for it. */
  static void onJobTaken(Context ctx, Map<String, String> data) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Uses the same "job" fallback as onNewJob, so keyless offers are cancelled too.
    nm.cancel(tag(value(data, "job_key", "job")), NOTIFICATION_ID);
  }

  /**
   * The id shared by all job notifications; only the tag tells them apart.
   */
  private static final int NOTIFICATION_ID = 4100;

  /** Unique per-job tag so two concurrent offers don't cancel each other. */
  private static String tag(String jobKey) {
    return "delivery_job:" + jobKey;
  }

  private static String value(Map<String, String> data, String key, String fallback) {
    String v = data.get(key);
    // An empty string is treated the same as a missing key.
    return v != null && !v.isEmpty() ? v : fallback;
  }

  /** Creates the ringing channel once; a channel's sound is fixed at creation. */
  private static void ensureChannel(NotificationManager nm) {
    // Channels exist only from Android 8 (API 26).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // A channel's sound is fixed once it exists, so an existing channel is left untouched rather
    // than rebuilt.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

    NotificationChannel ch =
        new NotificationChannel(
            CHANNEL_ID, "Delivery jobs", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Rings when a new delivery job is waiting for an agent");

    Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    AudioAttributes attrs =
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    ch.setSound(alarm, attrs);
    ch.enableVibration(true);
    // The pattern waits 0 ms, then vibrates 700, pauses 500, vibrates 700 and pauses 500.
    ch.setVibrationPattern(new long[] {0, 700, 500, 700, 500});
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }
}
