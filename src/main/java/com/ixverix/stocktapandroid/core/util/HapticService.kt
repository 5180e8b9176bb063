/*
 * Plays vibration feedback through the device vibrator, taken from VibratorManager on Android 12
 * and later and from the older vibrator service before that. Every effect passes through one guard
 * that returns quietly when no vibrator exists and ignores any exception the vibrate call throws.
 */
package com.ixverix.stocktapandroid.core.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Haptic feedback: short one-shot ticks for selection and light impacts, and
 *  waveform patterns for success and error. Failures while vibrating are ignored. */
class HapticService(private val context: Context) {

  private fun vibrator(): Vibrator? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
  }

  /**
   * A 12 ms pulse at amplitude 80 on the 1–255 scale; impactLight uses the same strength for 20
   * ms.
   */
  fun selection() = play { v -> v.vibrate(VibrationEffect.createOneShot(12, 80)) }
  fun impactLight() = play { v -> v.vibrate(VibrationEffect.createOneShot(20, 80)) }

  fun success() = waveform(longArrayOf(0, 18, 60, 30), intArrayOf(0, 120, 0, 200))
  fun error() = waveform(longArrayOf(0, 40, 50, 40, 50, 40), intArrayOf(0, 200, 0, 200, 0, 200))

  private fun play(effect: (Vibrator) -> Unit) {
    val v = vibrator() ?: return
    if (!v.hasVibrator()) return
    runCatching { effect(v) }
  }

  private fun waveform(timings: LongArray, amplitudes: IntArray) {
    // Timings alternate off and on, starting with a 0 ms delay, and -1 means no repeat. For
    // success that is 18 ms at 120, a 60 ms pause, then 30 ms at 200.
    play { v ->
      if (v.hasAmplitudeControl()) {
        v.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
      } else {
        // Without amplitude control the same timings still alternate off and on at the motor's
        // fixed strength.
        v.vibrate(VibrationEffect.createWaveform(timings, -1))
      }
    }
  }
}
