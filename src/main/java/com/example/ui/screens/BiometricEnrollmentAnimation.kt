/*
 * Suspends while raising enrollment progress by 0.1 every 100 ms, then flags the scan complete and
 * the finger released.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Animation coroutine for biometric enrollment
 */
suspend fun animateEnrollment(
    enrollProgress: MutableState<Float>,
    scanComplete: MutableState<Boolean>,
    isPressingFinger: MutableState<Boolean>
) {
    // Progress already at 1 or above skips the loop and completes at once.
    while (enrollProgress.value < 1f) {
        delay(100)
        enrollProgress.value += 0.1f
    }
    scanComplete.value = true
    isPressingFinger.value = false
}
