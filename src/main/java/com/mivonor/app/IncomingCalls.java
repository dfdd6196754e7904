/*
 * Rings incoming calls described by push data maps and tracks each one until it is answered,
 * declined, cancelled or times out. onIncoming and onEnded hand their work to the main thread, so
 * ring, stop and endActive all read and change the shared static state (current, connection,
 * screen) from that one thread. ring builds a Ring, checks its deadline, makes it current and
 * starts a timer. It then tries Telecom on API 26+ and falls back to showRinging's notification.
 * answer, decline and stop resolve the current Ring, and every path that ends a call goes through
 * dropRinging or endActive, which clear the notification, the answer screen, the Telecom
 * connection and current.
 */
package com.mivonor.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Rings incoming calls from push payloads. On API 26+ a call is first handed to Telecom through
 * {@link MivonorConnectionService}; if Telecom refuses it, the call rings through a
 * notification instead.
 *
 * The payload carries {@code sent_at} and {@code ring_seconds}, so a push that arrives too late
 * to be worth ringing for is dropped.
 */
public final class IncomingCalls {

    private static final String TAG = "MivonorCalls";

    /** Notification channel used for ringing. */
    static final String CHANNEL_ID = "call_ringing";

    /** One notification id, so answering or declining finds and dismisses the same ring. */
    static final int NOTIFICATION_ID = 7301;

    /** The site the answered call is opened on. */
    static final String SITE = "https://calls-host.example";

    /** The ring this phone is currently for, or null. */
    static Ring current;

    /**
     * The Telecom connection, held so ending the call can hang it up. Typed loosely so this
     * class does not name a class that only exists on API 26+; every use of it is behind that
     * check.
     */
    static Object connection;

    /**
     * The answer screen that is up, held so it can be taken down when the call resolves without
     * anyone touching it.
     */
    static WeakReference<Activity> screen = new WeakReference<>(null);

    /** True while the app is on screen; no ring is started then. */
    static volatile boolean appInForeground;

    /**
     * Every change to the shared static state is posted to this main-looper handler, including the
     * delayed missed-call timers, so those changes never run concurrently.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private IncomingCalls() {}

    /** A call addressed to this person is arriving. */
    static void onIncoming(Context context, Map<String, String> data) {
        // The application context is kept because the posted work and the delayed timer it starts
        // can outlive the caller's context.
        final Context app = context.getApplicationContext();
        main.post(() -> ring(app, new Ring(data)));
    }

    /** A call this person could have been on has been called off. */
    static void onEnded(Context context, Map<String, String> data) {
        final Context app = context.getApplicationContext();
        final String callId = data.get("call_id");
        final String reason = data.get("reason");
        // The id and reason are read now, but stop ignores them unless they match the ring that is
        // current when the post runs.
        main.post(() -> stop(app, callId, reason));
    }

    private static void ring(Context context, Ring ring) {
        // A push without call_id is dropped, since stop matches rings by id and could never end
        // it.
        if (ring.callId == null) return;

        // No ring while the app itself is on screen.
        if (appInForeground) return;

        // Example: a call sent 10 s ago with ring_seconds 45 leaves about 35 000 ms. One sent 43 s
        // ago leaves about 2 000 ms, which is under the 3 000 ms floor, so nothing rings.
        long remaining = ring.endsAt - System.currentTimeMillis();
        if (remaining < 3_000) {
            // Too late to be worth waking the phone for.
            return;
        }

        // The order of these checks matters. A call still ringing is dropped first, which clears
        // current, so the answered check below blocks a new ring only when an earlier call was
        // answered and has not yet ended.
        if (current != null && !current.answered) {
            // A new call replaces the one still ringing, which counts as missed.
            dropRinging(context, DisconnectCause.MISSED);
        }
        if (current != null && current.answered) {
            // Already on an answered call.
            return;
        }

        current = ring;

        // Stop ringing and mark the call missed once its ring time has run out.
        main.postDelayed(() -> stop(context, ring.callId, "missed"), remaining);

        // The timer above does nothing once this ring is replaced or answered, because stop acts
        // only on an unanswered ring whose id matches. When Telecom accepts the call, no
        // notification is posted here; the notification serves older APIs and calls Telecom
        // refuses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && addToTelecom(context, ring)) {
            return;
        }
        showRinging(context);
    }

    private static boolean addToTelecom(Context context, Ring ring) {
        // The version check is repeated so this method never reaches the Telecom calls below API
        // 26, whatever the caller checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom == null) return false;

            // The same handle is registered on every ring. Telecom needs the account registered
            // before isIncomingCallPermitted and addNewIncomingCall can use it.
            PhoneAccountHandle account = phoneAccount(context);
            telecom.registerPhoneAccount(
                    PhoneAccount.builder(account, "Mivonor")
                            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                            .build()
            );

            // When Telecom won't take an incoming self-managed call, the notification rings
            // instead.
            if (!telecom.isIncomingCallPermitted(account)) return false;

            Bundle extras = new Bundle();
            // These extras travel with the incoming-call request to the connection service,
            // telling it which call and caller the new connection is for.
            extras.putString("call_id", ring.callId);
            extras.putString("caller_name", ring.callerName);
            telecom.addNewIncomingCall(account, extras);
            return true;
        } catch (Exception e) {
            // Any exception, including a SecurityException, leads to the notification fallback
            // rather than losing the ring.
            Log.w(TAG, "Telecom refused the call, ringing without it", e);
            return false;
        }
    }

    /**
     * Built from the same component and id every time, so registration and later lookups all refer
     * to one self-managed account.
     */
    static PhoneAccountHandle phoneAccount(Context context) {
        return new PhoneAccountHandle(
                new ComponentName(context, MivonorConnectionService.class),
                "mivonor-calls"
        );
    }

    /**
     * Post the notification that rings the current call; its full-screen intent opens the
     * answer screen.
     */
    static void showRinging(Context context) {
        // Reads current instead of taking a Ring, so callers must set current first. If no ring is
        // current, or it is already answered, nothing is posted.
        Ring ring = current;
        if (ring == null || ring.answered) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        ensureChannel(manager);

        // Opens the answer screen, both from a tap on the notification and as full-screen intent.
        PendingIntent open = PendingIntent.getActivity(
                context,
                1,
                screenIntent(context, null),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Request codes 1, 2 and 3 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT
        // replaces their stored extras, so each new ring carries its own call_id and decline_url.
        PendingIntent answer = PendingIntent.getActivity(
                context,
                2,
                screenIntent(context, IncomingCallActivity.ACTION_ANSWER),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Decline goes to a broadcast receiver rather than an activity, so pressing it opens no
        // screen.
        PendingIntent decline = PendingIntent.getBroadcast(
                context,
                3,
                new Intent(context, CallActionReceiver.class)
                        .setAction(CallActionReceiver.ACTION_DECLINE)
                        .putExtra("decline_url", ring.declineUrl),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Person caller = new Person.Builder()
                .setName(ring.callerName)
                .setImportant(true)
                .build();

        // setTimeoutAfter example: with endsAt 20 000 ms away, the notification removes itself
        // after 20 s. A deadline already passed still gets the 1 000 ms minimum.
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.sym_call_incoming)
                        .setContentTitle(ring.callerName)
                        .setContentText(ring.label())
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setContentIntent(open)
                        .setFullScreenIntent(open, true)
                        .setTimeoutAfter(Math.max(1_000, ring.endsAt - System.currentTimeMillis()))
                        // CallStyle gives the notification its Answer and Decline buttons.
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer));

        // The vibration pattern waits 0 ms, then vibrates 800 ms, pauses 600 ms, vibrates 800 ms
        // and pauses 600 ms, the same as the channel's pattern.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From O the channel owns the sound and the vibration.
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setVibrate(new long[]{0, 800, 600, 800, 600});
        }

        Notification built = notification.build();
        // FLAG_INSISTENT loops the ringtone until the person acts.
        built.flags |= Notification.FLAG_INSISTENT;

        try {
            // If notify throws, the ring stays silent, but current and the missed timer are
            // already set, so the call still times out as usual.
            manager.notify(NOTIFICATION_ID, built);
        } catch (SecurityException e) {
            Log.w(TAG, "Notifications are blocked; can't ring", e);
        }
    }

    private static void ensureChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is returned unchanged, so edits to the settings below reach only
        // devices where the channel has not been created yet.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;

        // Channel settings are fixed once the channel exists. High importance lets the
        // full-screen intent fire.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Rings for Campus CID voice and video calls");
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Deliberately not bypassing Do Not Disturb.
        channel.setBypassDnd(false);
        manager.createNotificationChannel(channel);
    }

    private static Intent screenIntent(Context context, String action) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        // Tell the answer screen which call it is for.
        Ring ring = current;
        // No call_id extra is added when nothing is current, which showRinging rules out by
        // returning early.
        if (ring != null) intent.putExtra("call_id", ring.callId);
        // NEW_TASK is required to start an activity from outside an activity context, as a
        // notification does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (action != null) intent.setAction(action);
        return intent;
    }

    /**
     * Answer from the ringing screen: stop ringing, mark the Telecom connection active if one
     * is held, and open the app on the call.
     */
    static void answer(Activity from) {
        Ring ring = current;
        if (ring == null || ring.answered) {
            // Nothing to answer; still close the screen.
            if (from != null) from.finish();
            return;
        }

        // Marking the ring answered first makes the pending missed timer, a late onEnded and
        // decline all ignore it. The ring stays current, so a new push doesn't replace it.
        ring.answered = true;
        // cancelRinging removes the notification and finishes the tracked answer screen. from is
        // finished separately below, once the app has been started.
        cancelRinging(from.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && connection instanceof MivonorConnectionService.CallConnection) {
            ((MivonorConnectionService.CallConnection) connection).setActive();
        }

        // The intent is built before any lock-screen wait, from the ring captured above.
        Intent open = openAppOnCall(from, ring.callId);

        KeyguardManager keyguard = (KeyguardManager) from.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Ask to dismiss the lock screen first; the app is opened however that ends.
            keyguard.requestDismissKeyguard(from, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    from.startActivity(open);
                    from.finish();
                }

                @Override
                public void onDismissCancelled() {
                    from.startActivity(open);
                    from.finish();
                }

                @Override
                public void onDismissError() {
                    from.startActivity(open);
                    from.finish();
                }
            });
        } else {
            from.startActivity(open);
            from.finish();
        }
    }

    /** An intent that opens {@link MainActivity} on the calls page, answering the given call. */
    static Intent openAppOnCall(Context context, String callId) {
        // Example: a call id of "a b" gives the query answer=a%20b. Uri.encode keeps ids with
        // reserved characters from breaking the query.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(SITE + "/calls?answer=" + Uri.encode(callId))
        );
        // setClass pins this VIEW intent to MainActivity, and SINGLE_TOP lets an instance already
        // at the top receive it instead of a second copy starting.
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Decline from the notification's button. */
    static void decline(Context context) {
        Ring ring = current;
        // After the call is answered, the button does nothing. The ring is captured before
        // dropRinging clears current, so its decline URL is still available.
        if (ring == null || ring.answered) return;

        dropRinging(context, DisconnectCause.REJECTED);
        // The server is told only after local teardown, so a slow or failed POST never delays the
        // ringing stopping.
        postDecline(ring.declineUrl);
    }

    /**
     * The ring has been called off. Ignored unless it is for the call that is ringing and not
     * yet answered.
     */
    static void stop(Context context, String callId, String reason) {
        Ring ring = current;
        // Matching by id keeps a stale timer, or an end message for an earlier call, from dropping
        // a newer ring.
        if (ring == null || callId == null || !callId.equals(ring.callId) || ring.answered) return;

        int cause;
        // Example: "answered" becomes ANSWERED_ELSEWHERE. An unknown or null reason, including the
        // timer's "missed", becomes MISSED.
        if ("cancelled".equals(reason)) cause = DisconnectCause.REMOTE;
        else if ("answered".equals(reason)) cause = DisconnectCause.ANSWERED_ELSEWHERE;
        else if ("declined".equals(reason)) cause = DisconnectCause.REJECTED;
        else cause = DisconnectCause.MISSED;

        dropRinging(context, cause);
    }

    /** The call we answered has ended; hang up the Telecom connection and forget the ring. */
    static void endActive() {
        // Posted to the main thread like ring and stop, so it runs in order with them. The
        // notification is left alone because answer already cancelled it.
        main.post(() -> {
            disconnect(DisconnectCause.LOCAL);
            current = null;
        });
    }

    private static void dropRinging(Context context, int cause) {
        // The notification and the screen go first, then the Telecom connection, and current is
        // cleared last.
        cancelRinging(context);
        disconnect(cause);
        current = null;
    }

    private static void cancelRinging(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);

        // The answer screen has nothing left to show once the call is gone.
        Activity activity = screen.get();
        if (activity != null && !activity.isFinishing()) activity.finish();
        // The reference is reset even when no screen was held, so a later call never finishes a
        // screen belonging to this one.
        screen = new WeakReference<>(null);
    }

    private static void disconnect(int cause) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && connection instanceof MivonorConnectionService.CallConnection) {
            ((MivonorConnectionService.CallConnection) connection).hangUp(cause);
        }
        // connection is cleared even when it is not a CallConnection, so no object from an ended
        // call carries over to the next.
        connection = null;
    }

    /**
     * Tell the server this phone declined the call, with an empty POST to the payload's decline
     * URL. Best-effort: failures are only logged.
     */
    static void postDecline(String declineUrl) {
        // A null URL, or one that is not https, is skipped without any request.
        if (declineUrl == null || !declineUrl.startsWith("https://")) return;

        // Network access stays off the main thread.
        new Thread(() -> {
            HttpURLConnection request = null;
            try {
                request = (HttpURLConnection) new URL(declineUrl).openConnection();
                request.setRequestMethod("POST");
                request.setConnectTimeout(8_000);
                request.setReadTimeout(8_000);
                request.setRequestProperty("Accept", "application/json");
                // Only the status is read; the response body is ignored.
                request.setDoOutput(true);
                // Writing a zero-length body sends a POST with no content. getResponseCode then
                // completes the exchange, and any failure falls to the catch below.
                try (OutputStream out = request.getOutputStream()) {
                    out.write(new byte[0]);
                }
                request.getResponseCode();
            } catch (Exception e) {
                Log.w(TAG, "Couldn't tell the server the call was declined", e);
            } finally {
                // The connection is released whether or not the request worked.
                if (request != null) request.disconnect();
            }
        }, "mivonor-decline").start();
    }

    /** Parses a number, falling back when it is missing or malformed. */
    private static long parseLong(String value, long fallback) {
        // Example: "45s" or an empty string falls back, as does an absent key.
        if (value == null) return fallback;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One push's worth of instructions for ringing. */
    static final class Ring {

        final String callId;
        final String callType;
        final String callerName;
        final String callerAvatar;
        /** Where a Decline is posted. */
        final String declineUrl;
        /** Wall-clock millis after which the phone stops ringing and marks the call missed. */
        final long endsAt;
        /** True once the call has been answered on this phone. */
        boolean answered = false;

        Ring(Map<String, String> data) {
            callId = data.get("call_id");
            // Anything but exactly "video", including a missing type, is treated as voice.
            callType = "video".equals(data.get("call_type")) ? "video" : "voice";

            String name = data.get("caller_name");
            // The name is trimmed, and a missing or blank name gets the generic label.
            callerName = name == null || name.trim().isEmpty() ? "Mivonor user" : name.trim();

            callerAvatar = data.get("caller_avatar");
            declineUrl = data.get("decline_url");

            // The deadline counts from when the call was sent, so a delayed push doesn't get a
            // fresh ring time.
            long sentAt = parseLong(data.get("sent_at"), System.currentTimeMillis());
            long seconds = parseLong(data.get("ring_seconds"), 45);
            // Example: sent_at 10 000 ms ago and ring_seconds 45 give an endsAt 35 000 ms from
            // now. A sent_at in the future is clamped to now, so the ring never lasts longer than
            // ring_seconds.
            endsAt = Math.min(sentAt, System.currentTimeMillis()) + seconds * 1000;
        }

        String label() {
            return "video".equals(callType) ? "Mivonor video call" : "Mivonor voice call";
        }
    }
}
