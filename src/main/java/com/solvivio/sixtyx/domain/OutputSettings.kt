/*
 * Holds encode settings; the defaults give 1080x1920 at 30 FPS with 8_000_000 video bitrate, and a
 * 5_000 ms video from a 60_000 ms capture.
 */
package com.solvivio.sixtyx.domain

data class OutputSettings(
    val aspect: OutputAspect = OutputAspect.PORTRAIT,
    val width: Int = 1080,
    val height: Int = 1920,
    val fps: Int = 30,
    val videoBitrate: Int = 8_000_000,
    val keyFrameIntervalSeconds: Float = 1f,
    val outputDurationMs: Long = 5_000,
    val captureDurationMs: Long = 60_000,
    val framing: FramingMode = FramingMode.FIT,
    val audioBitrate: Int = 128_000,
)
