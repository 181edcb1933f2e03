/*
 * Lists what a non-premium entitlement is not allowed to use, and a premium entitlement always
 * gets an empty list. Free plans are limited to 500 photos and 2 videos and a longer side of at
 * most 1920. Every setting must also match a fixed preset. Any value outside those presets adds
 * PremiumCustomSettingRequired.
 */
package com.solvivio.sixtyx.domain

import kotlin.math.max

object PremiumPolicy {
    fun violations(
        mode: SourceMode,
        sourceCount: Int,
        settings: OutputSettings,
        entitlement: Entitlement,
    ): List<PolicyViolation> = buildList {
        if (entitlement != Entitlement.PREMIUM) {
            if (mode == SourceMode.PHOTOS && sourceCount > 500) {
                add(PolicyViolation.TooManyPhotos(500))
            }
            if (mode == SourceMode.VIDEOS && sourceCount > 2) {
                add(PolicyViolation.TooManyVideos(2))
            }
            // For example, 2560x1440 is flagged here. Because it is also not a free preset, it
            // gets PremiumCustomSettingRequired too.
            if (max(settings.width, settings.height) > 1920) {
                add(PolicyViolation.PremiumResolutionRequired)
            }

            // The infix to binds tighter than in, so the ordered (width, height) pair is looked
            // up. That is why both orientations are listed.
            val freeResolution = settings.width to settings.height in setOf(
                720 to 1280,
                1080 to 1920,
                1280 to 720,
                1920 to 1080,
                720 to 720,
                1080 to 1080,
            )
            val freeCustomSettingsOnly = freeResolution &&
                settings.fps in setOf(24, 30) &&
                settings.videoBitrate in setOf(4_000_000, 8_000_000) &&
                settings.audioBitrate == 128_000 &&
                settings.keyFrameIntervalSeconds == 1.0f &&
                settings.outputDurationMs in setOf(5_000L, 10_000L, 15_000L, 30_000L, 60_000L) &&
                settings.captureDurationMs in setOf(
                    60_000L,
                    30 * 60_000L,
                    60 * 60_000L,
                )
            if (!freeCustomSettingsOnly) {
                add(PolicyViolation.PremiumCustomSettingRequired)
            }
        }
    }.distinct()
}
