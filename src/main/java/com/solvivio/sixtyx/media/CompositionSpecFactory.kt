/*
 * Turns a TimelapsePlan into a CompositionSpec. create first validates the plan: sources must be
 * present, all of the kind its mode expects, with positive dimensions, and the output duration
 * must be positive. It then builds image or video clips timed by ClipDurationAllocator, may append
 * a fixed two-second end card, and copies the output settings across. Clip sizes are swapped for
 * sources turned a quarter turn.
 */
package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.ClipDurationAllocator
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan

internal object CompositionSpecFactory {
    private const val END_CARD_DURATION_MS = 2_000L

    fun create(plan: TimelapsePlan, endCardUri: String?): CompositionSpec {
        // The mode allows exactly one source kind, so a plan that mixes kinds fails the check
        // below.
        val expectedKind = when (plan.mode) {
            SourceMode.CAMERA -> SourceKind.CAPTURED_FRAME
            SourceMode.PHOTOS -> SourceKind.IMAGE
            SourceMode.VIDEOS -> SourceKind.VIDEO
        }
        require(plan.sources.isNotEmpty()) { "A composition requires at least one source" }
        require(plan.sources.all { it.kind == expectedKind }) {
            "Every source must match ${plan.mode} mode"
        }
        // A null width or height counts as zero, so a missing dimension is rejected here, before
        // the effective-size helpers run.
        require(plan.sources.all { (it.width ?: 0) > 0 && (it.height ?: 0) > 0 }) {
            "Every source must have positive dimensions"
        }
        require(plan.settings.outputDurationMs > 0) { "Output duration must be positive" }

        val sourceVisuals = when (plan.mode) {
            SourceMode.CAMERA,
            SourceMode.PHOTOS,
            -> imageVisuals(plan)
            SourceMode.VIDEOS -> videoVisuals(plan)
        }
        val visuals = if (plan.includeEndCard) {
            // The end card takes the output size as its source size, so its dimensions match the
            // frame exactly.
            sourceVisuals + VisualClipSpec(
                uri = requireNotNull(endCardUri) { "An end-card URI is required for a free export" },
                kind = VisualClipKind.END_CARD,
                durationMs = END_CARD_DURATION_MS,
                sourceWidth = plan.settings.width,
                sourceHeight = plan.settings.height,
            )
        } else {
            sourceVisuals
        }
        return CompositionSpec(
            visuals = visuals,
            audio = plan.soundtrackUri?.let { AudioSpec(it, loop = true) },
            width = plan.settings.width,
            height = plan.settings.height,
            fps = plan.settings.fps,
            framing = plan.settings.framing,
            videoBitrate = plan.settings.videoBitrate,
            audioBitrate = plan.settings.audioBitrate,
            keyFrameIntervalSeconds = plan.settings.keyFrameIntervalSeconds,
        )
    }

    private fun imageVisuals(plan: TimelapsePlan): List<VisualClipSpec> {
        // Durations are read by source position below; a null allocation fails this require with
        // the given message.
        val durations = requireNotNull(
            ClipDurationAllocator.allocateImages(
                sourceCount = plan.sources.size,
                outputDurationMs = plan.settings.outputDurationMs,
            ),
        ) { "Every image must receive a positive output duration" }
        return plan.sources.mapIndexed { index, source ->
            VisualClipSpec(
                uri = source.uri,
                kind = VisualClipKind.IMAGE,
                durationMs = durations[index],
                sourceWidth = source.effectiveWidth(),
                sourceHeight = source.effectiveHeight(),
            )
        }
    }

    private fun videoVisuals(plan: TimelapsePlan): List<VisualClipSpec> {
        // Each video must report a known, positive input length, because the allocator shares out
        // output time from these lengths.
        val inputDurations = plan.sources.map { source ->
            val duration = requireNotNull(source.durationMs) {
                "Video ${source.id} is missing its duration"
            }
            require(duration > 0) { "Video ${source.id} must have a positive duration" }
            duration
        }
        val allocation = requireNotNull(
            ClipDurationAllocator.allocateVideos(
                inputDurationsMs = inputDurations,
                outputDurationMs = plan.settings.outputDurationMs,
            ),
        ) { "Every video must receive a positive output duration without overflow" }
        // One speed is shared by every clip: 60,000 ms of footage into a 6,000 ms output gives
        // 10.0.
        val timeScale = allocation.inputDurationTotalMs.toFloat() / plan.settings.outputDurationMs
        return plan.sources.mapIndexed { index, source ->
            VisualClipSpec(
                uri = source.uri,
                kind = VisualClipKind.VIDEO,
                durationMs = allocation.outputDurationsMs[index],
                speed = timeScale,
                sourceWidth = source.effectiveWidth(),
                sourceHeight = source.effectiveHeight(),
            )
        }
    }

    /**
     * Gives the width as seen after rotation: a 1920x1080 source at 90 degrees reports width 1080.
     */
    private fun SourceItem.effectiveWidth(): Int {
        return if (rotationDegrees.normalizedQuarterTurn()) {
            requireNotNull(height) { "Source $id is missing its height" }
        } else {
            requireNotNull(width) { "Source $id is missing its width" }
        }
    }

    private fun SourceItem.effectiveHeight(): Int {
        return if (rotationDegrees.normalizedQuarterTurn()) {
            requireNotNull(width) { "Source $id is missing its width" }
        } else {
            requireNotNull(height) { "Source $id is missing its height" }
        }
    }

    private fun Int?.normalizedQuarterTurn(): Boolean {
        // The double modulo maps any angle into 0..359: -90 becomes 270 and 450 becomes 90; null
        // counts as no rotation.
        val normalized = ((this ?: 0) % 360 + 360) % 360
        return normalized == 90 || normalized == 270
    }
}
