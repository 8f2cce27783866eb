package de.brisarix.eConnect.utils.barcodereader

import android.app.Activity
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants

/**
 * Tells the user that a scan was accepted: a short beep and a haptic tick. The haptic feedback
 * goes through the window's view, so it needs no vibration permission.
 */
object ScanFeedBack {

    private const val TONE_DURATION_MS = 150

    @JvmStatic
    fun givePositiveFeedback(activity: Activity) {
        // Detections arrive on the detector's thread, so the feedback is handed to the main thread.
        Handler(Looper.getMainLooper()).post {
            activity.window?.decorView?.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
        }
        val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_DURATION_MS)
        // The generator holds native audio resources; it is freed once the tone has played.
        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, TONE_DURATION_MS + 50L)
    }
}
