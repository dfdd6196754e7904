/*
 * Routes an active call's audio for the web layer. setSpeaker puts the device in communication
 * mode and then picks an output. On Android 12 (API 31) and later it chooses a device from the
 * available communication devices: the built-in speaker, or the first headset found in priority
 * order, ending with the earpiece. Older versions only toggle speakerphone. reset undoes both the
 * route and the mode.
 */
package com.mivonor.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * CallAudio — controls where an active call's audio plays: the loudspeaker, or
 * the best connected headset / the earpiece.
 *
 * On Android 12+ this uses {@link AudioManager#setCommunicationDevice}; older
 * versions fall back to the speakerphone switch. {@link #reset} hands routing
 * back to the system.
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

  /** { on: boolean } — true = loudspeaker, false = headset or earpiece. */
  @PluginMethod
  public void setSpeaker(PluginCall call) {
    // Boolean.TRUE.equals treats a missing or null "on" as false, so the default route is headset
    // or earpiece.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    AudioManager am = audio();
    // The mode is set before routing because communication-device routing applies to
    // communication-mode audio.
    am.setMode(AudioManager.MODE_IN_COMMUNICATION);

    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo target;
      if (on) {
        target = find(am, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
      } else {
        // Prefer wired, then Bluetooth, over the quiet earpiece fallback.
        target = earDevice(am);
      }
      // When no matching device exists, the route is cleared so the system picks one, rather than
      // keeping a stale choice.
      if (target != null) {
        am.setCommunicationDevice(target);
      } else {
        am.clearCommunicationDevice();
      }
    } else {
      // Pre-Android 12 fallback.
      am.setSpeakerphoneOn(on);
    }

    JSObject out = new JSObject();
    // "speaker" echoes the requested value, not the route actually applied.
    out.put("speaker", on);
    out.put("earphones", hasEarphones(am));
    call.resolve(out);
  }

  /** Hand audio routing back to the OS. */
  @PluginMethod
  public void reset(PluginCall call) {
    AudioManager am = audio();
    // The route is cleared before the mode returns to MODE_NORMAL, mirroring setSpeaker in
    // reverse.
    if (Build.VERSION.SDK_INT >= 31) {
      am.clearCommunicationDevice();
    } else {
      am.setSpeakerphoneOn(false);
    }
    am.setMode(AudioManager.MODE_NORMAL);
    call.resolve();
  }

  private AudioManager audio() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  /** The best non-speaker device to fall back on: wired → Bluetooth → earpiece. */
  private AudioDeviceInfo earDevice(AudioManager am) {
    // The first match in this order wins. For example, with a wired headset and a Bluetooth SCO
    // headset both connected, the wired headset is chosen; with neither connected, the earpiece is
    // chosen.
    for (int type : new int[] {
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE}) {
      AudioDeviceInfo d = find(am, type);
      if (d != null) return d;
    }
    return null;
  }

  private AudioDeviceInfo find(AudioManager am, int type) {
    // Returns null before API 31, where getAvailableCommunicationDevices does not exist; this also
    // makes earDevice return null there.
    if (Build.VERSION.SDK_INT < 31) return null;
    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
      if (d.getType() == type) return d;
    }
    return null;
  }

  /**
   * Looks at all output devices, not just communication devices, so it also counts Bluetooth A2DP,
   * which earDevice never selects.
   */
  private boolean hasEarphones(AudioManager am) {
    for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      int t = d.getType();
      if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
          || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
          || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
          || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
          || t == AudioDeviceInfo.TYPE_USB_HEADSET
          || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
    }
    return false;
  }
}
