/*
 * Reports the SDK's emulator check through a listener: detect calls onResult at once, on the
 * caller's thread, before it returns. Instances come only from with, because the constructor is
 * private.
 */
package kr.co.syderel.cashpanda

import android.content.Context

import com.brabelor.lib.BrabelorSession

/**
 * Tells whether the app runs on an emulator, by the same checks of the build properties that the
 * ad SDK uses for its blind mode.
 */
class EmulatorDetector private constructor() {
    interface OnEmulatorDetectorListener {
        fun onResult(isEmulator: Boolean)
    }

    fun detect(listener: OnEmulatorDetectorListener) {
        listener.onResult(BrabelorSession.isEmulator())
    }

    companion object {
        fun with(context: Context): EmulatorDetector = EmulatorDetector()
    }
}
