/*
 * Shows the full-screen answer/decline screen over the lock screen for the ring held in
 * IncomingCalls.current. On creation it wakes the screen and registers itself in
 * IncomingCalls.screen. It then either answers straight away (answer action) or builds its layout
 * in code. If the ring is already gone or answered it finishes at once; an answer action with no
 * ring in memory goes straight to the call in the app. Back sends the task to the background
 * instead of declining. The caller's photo loads on a background thread and covers the initial
 * when it arrives.
 */
package com.mivonor.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The call-answer screen. It appears full-screen (over the lock screen) when a
 * call arrives; the user taps Answer or Decline here.
 */
public class IncomingCallActivity extends AppCompatActivity {

  static final String ACTION_ANSWER = "com.mivonor.app.ANSWER_CALL";

  /**
   * Dark background shared by the window, status bar and navigation bar so the screen reads as one
   * surface.
   */
  private static final int BG = Color.parseColor("#0B1220");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Wake the screen and draw over the keyguard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Keeps the screen lit for as long as the call screen is up.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);

    IncomingCalls.Ring ring = IncomingCalls.current;
    if (ring == null || ring.answered) {
      // Already resolved: our only job is to make sure, if it was answered,
      // that it opens the app.
      String callId = getIntent().getStringExtra("call_id");
      // With no ring in memory but an answer action and a call id, the call is opened directly:
      // the notification is cancelled and the app is launched on that call.
      if (ring == null && ACTION_ANSWER.equals(getIntent().getAction()) && callId != null) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(IncomingCalls.NOTIFICATION_ID);
        startActivity(IncomingCalls.openAppOnCall(this, callId));
      }
      finish();
      return;
    }

    // A weak reference, so the static holder does not keep a finished activity alive.
    IncomingCalls.screen = new WeakReference<>(this);

    // The answer action skips building the layout; answering is handed to IncomingCalls right
    // away.
    if (ACTION_ANSWER.equals(getIntent().getAction())) {
      IncomingCalls.answer(this);
      return;
    }
    setContentView(buildScreen(ring));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // singleTop-style delivery: an answer action sent while the screen is already open answers
    // without recreating it.
    if (ACTION_ANSWER.equals(intent.getAction())) IncomingCalls.answer(this);
  }

  @Override
  public void onBackPressed() {
    // A ringing call must not be accidentally swiped away — fold to background
    // instead. Declining is always an explicit tap.
    moveTaskToBack(true);
  }

  private View buildScreen(IncomingCalls.Ring ring) {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    // Padding in dp: 24 at the sides, 72 at the top, 56 at the bottom.
    root.setPadding(dp(24), dp(72), dp(24), dp(56));

    root.addView(text(ring.label(), 15, Color.argb(190, 255, 255, 255), false));

    // Avatar — the caller's photo when we have one, their initial on a colour
    // block otherwise. Loaded off the main thread and swapped in when ready.
    FrameLayout avatar = new FrameLayout(this);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(Color.parseColor("#2563EB"));
    avatar.setBackground(circle);
    avatar.setClipToOutline(true);

    TextView initial = text(ring.callerName.substring(0, 1).toUpperCase(), 44, Color.WHITE, true);
    initial.setGravity(Gravity.CENTER);
    // The initial fills the circle.
    avatar.addView(initial, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    ImageView photo = new ImageView(this);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Added after the initial so it draws on top; until a bitmap is set it is empty and the
    // initial shows through.
    avatar.addView(photo, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout.LayoutParams avSize = new LinearLayout.LayoutParams(dp(124), dp(124));
    avSize.topMargin = dp(48);
    root.addView(avatar, avSize);
    loadPhoto(ring.callerAvatar, photo);

    TextView name = text(ring.callerName, 28, Color.WHITE, true);
    LinearLayout.LayoutParams nameSize =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    nameSize.topMargin = dp(20);
    root.addView(name, nameSize);

    root.addView(text("Incoming call", 15, Color.argb(190, 255, 255, 255), false));

    // Spacer pushes the action buttons to the bottom, as on a phone.
    View spacer = new View(this);
    // Zero height with weight 1 makes the spacer take all remaining height, pushing the buttons to
    // the bottom.
    root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1f));

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);

    actions.addView(button("Decline", Color.parseColor("#DC2626"), android.R.drawable.ic_menu_close_clear_cancel, v -> {
      IncomingCalls.decline(getApplicationContext());
      // Decline closes the screen here, while Answer leaves closing to IncomingCalls.answer.
      finish();
    }));

    actions.addView(new View(this), new LinearLayout.LayoutParams(dp(88), 1));

    actions.addView(button("Answer", Color.parseColor("#10B981"), android.R.drawable.sym_action_call, v -> {
      IncomingCalls.answer(this);
    }));

    root.addView(actions);
    return root;
  }

  /** A round phone-style action button with a label underneath. */
  private LinearLayout button(String label, int color, int icon, View.OnClickListener onClick) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    ImageView btn = new ImageView(this);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(color);
    btn.setBackground(circle);
    btn.setImageResource(icon);
    btn.setColorFilter(Color.WHITE);
    int pad = dp(18);
    btn.setPadding(pad, pad, pad, pad);
    // The label doubles as the content description, so screen readers announce icon-only buttons.
    btn.setContentDescription(label);
    btn.setOnClickListener(onClick);
    col.addView(btn, new LinearLayout.LayoutParams(dp(72), dp(72)));

    TextView caption = text(label, 14, Color.WHITE, false);
    LinearLayout.LayoutParams capSize =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    capSize.topMargin = dp(10);
    col.addView(caption, capSize);
    return col;
  }

  private TextView text(String value, int spSize, int color, boolean bold) {
    TextView tv = new TextView(this);
    tv.setText(value);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
    tv.setTextColor(color);
    tv.setGravity(Gravity.CENTER);
    // Capped at two lines so a long caller name cannot push the buttons off screen.
    tv.setMaxLines(2);
    if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    return tv;
  }

  /** Fetch the avatar off the main thread and swap it in; failure keeps the initial. */
  private void loadPhoto(String url, ImageView into) {
    // Only https URLs are fetched; a null or other URL keeps the initial.
    if (url == null || !url.startsWith("https://")) return;
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(url).openConnection();
        // 5-second connect and read timeouts limit how long the background thread can stay alive.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
          Bitmap bmp = BitmapFactory.decodeStream(in);
          // A stream that does not decode gives null and is skipped; only a real bitmap is posted
          // back to the UI thread.
          if (bmp != null) runOnUiThread(() -> into.setImageBitmap(bmp));
        }
      } catch (Exception ignored) {
      } finally {
        if (c != null) c.disconnect();
      }
    }, "mivonor-caller-photo").start();
  }

  /**
   * Converts dp to pixels for the current screen density and rounds: at density 2.0, dp(24) gives
   * 48 px, and at 2.75, dp(72) gives 198 px.
   */
  private int dp(int value) {
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }
}
