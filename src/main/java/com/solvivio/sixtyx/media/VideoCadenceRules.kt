/*
 * Checks whether a clip's effective frame rate reaches a requested output rate.
 */
package com.solvivio.sixtyx.media

object VideoCadenceRules {
    /**
     * The effective rate is source rate times speed, computed in doubles: 30 fps at 2x gives 60,
     * which meets 60, while null, NaN or non-positive inputs yield false.
     */
    fun isSupported(sourceFrameRate: Float?, speed: Float, requestedFrameRate: Int): Boolean =
        sourceFrameRate != null &&
            sourceFrameRate.isFinite() &&
            sourceFrameRate > 0f &&
            speed.isFinite() &&
            speed > 0f &&
            requestedFrameRate > 0 &&
            sourceFrameRate.toDouble() * speed.toDouble() >= requestedFrameRate
}
