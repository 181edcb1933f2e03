/*
 * Collects every problem in a timelapse plan instead of stopping at the first one. If there are
 * more sources than MediaLimits allows, only TooManySources is returned and no other check runs.
 * Otherwise, sources are checked against the kind the mode expects, and for dimensions, video
 * durations and URIs. The output settings are then checked, including whether
 * ClipDurationAllocator can split the output duration and, in camera mode, whether CaptureMath can
 * build a schedule. Those two later checks add InvalidDuration only when it is not already in the
 * list.
 */
package com.solvivio.sixtyx.domain

object PlanValidator {
    fun validate(plan: TimelapsePlan): List<PlanProblem> = buildList {
        if (plan.sources.size > MediaLimits.MAX_SOURCES) {
            add(PlanProblem.TooManySources)
        } else {
            // Each mode accepts exactly one kind, so a mixed selection reports every source whose
            // kind differs.
            val expectedKind = when (plan.mode) {
                SourceMode.CAMERA -> SourceKind.CAPTURED_FRAME
                SourceMode.PHOTOS -> SourceKind.IMAGE
                SourceMode.VIDEOS -> SourceKind.VIDEO
            }

            when (plan.mode) {
                SourceMode.CAMERA,
                SourceMode.PHOTOS -> if (plan.sources.size < 2) add(PlanProblem.AtLeastTwoImages)

                SourceMode.VIDEOS -> if (plan.sources.isEmpty()) add(PlanProblem.AtLeastOneVideo)
            }

            plan.sources.forEach { source ->
                if (source.kind != expectedKind) add(PlanProblem.InvalidSourceKind(source.id))
            }
            plan.sources.forEach { source ->
                if ((source.width ?: 0) <= 0 || (source.height ?: 0) <= 0) {
                    add(PlanProblem.InvalidSourceDimensions(source.id))
                }
            }

            var totalVideoDuration = 0L
            var durationOverflowed = false
            val videoDurations = mutableListOf<Long>()
            plan.sources.forEach { source ->
                if (source.kind != SourceKind.VIDEO) return@forEach
                val duration = source.durationMs
                if (duration == null || duration <= 0L) {
                    add(PlanProblem.InvalidVideoDuration(source.id))
                } else if (totalVideoDuration > Long.MAX_VALUE - duration) {
                    durationOverflowed = true
                } else {
                    totalVideoDuration += duration
                    videoDurations.add(duration)
                }
            }
            if (durationOverflowed) add(PlanProblem.InvalidDuration)

            val settings = plan.settings
            if (!MediaLimits.validDimensions(settings.width, settings.height)) {
                add(PlanProblem.InvalidDimensions)
            }
            if (settings.fps !in 1..120) add(PlanProblem.InvalidFrameRate)
            if (settings.outputDurationMs !in 1L..MediaLimits.MAX_OUTPUT_DURATION_MS) {
                add(PlanProblem.InvalidDuration)
            }
            // Allocation is only tried for an in-range output duration, because an out-of-range
            // one has already been reported.
            if (settings.outputDurationMs in 1L..MediaLimits.MAX_OUTPUT_DURATION_MS) {
                val allSourcesMatchKind = plan.sources.all { it.kind == expectedKind }
                val modeAllocationValid = when (plan.mode) {
                    SourceMode.CAMERA,
                    SourceMode.PHOTOS -> {
                        // When too few sources or wrong kinds were already reported, allocation
                        // counts as valid so it adds no second problem. Only a null allocation
                        // result marks the duration invalid.
                        plan.sources.size < 2 ||
                            !allSourcesMatchKind ||
                            ClipDurationAllocator.allocateImages(
                                sourceCount = plan.sources.size,
                                outputDurationMs = settings.outputDurationMs,
                            ) != null
                    }
                    SourceMode.VIDEOS -> {
                        // If the sizes differ, some video had a bad or overflowing duration that
                        // is already reported, so allocation is skipped.
                        plan.sources.isEmpty() ||
                            !allSourcesMatchKind ||
                            videoDurations.size != plan.sources.size ||
                            durationOverflowed ||
                            ClipDurationAllocator.allocateVideos(
                                inputDurationsMs = videoDurations,
                                outputDurationMs = settings.outputDurationMs,
                            ) != null
                    }
                }
                if (!modeAllocationValid && PlanProblem.InvalidDuration !in this) {
                    add(PlanProblem.InvalidDuration)
                }
            }
            // Any exception thrown by CaptureMath.schedule is taken to mean the capture and output
            // durations cannot fit.
            if (plan.mode == SourceMode.CAMERA && runCatching {
                    CaptureMath.schedule(
                        captureDurationMs = settings.captureDurationMs,
                        outputDurationMs = settings.outputDurationMs,
                        fps = settings.fps,
                    )
                }.isFailure
            ) {
                if (PlanProblem.InvalidDuration !in this) add(PlanProblem.InvalidDuration)
            }
            if (settings.videoBitrate !in 1..MediaLimits.MAX_VIDEO_BITRATE) {
                add(PlanProblem.InvalidVideoBitrate)
            }
            if (settings.audioBitrate !in 1..MediaLimits.MAX_AUDIO_BITRATE) {
                add(PlanProblem.InvalidAudioBitrate)
            }
            // NaN and infinite values fail this check, as do values outside 0.1 to 60 seconds.
            if (!settings.keyFrameIntervalSeconds.isFinite() ||
                settings.keyFrameIntervalSeconds !in 0.1f..60f
            ) {
                add(PlanProblem.InvalidKeyFrameInterval)
            }

            // isBlank also rejects URIs that contain only whitespace.
            plan.sources.forEach { source ->
                if (source.uri.isBlank()) add(PlanProblem.InvalidSourceUri(source.id))
            }
        }
    }
}
