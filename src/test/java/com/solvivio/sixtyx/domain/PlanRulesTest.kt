/*
 * Checks that PlanBuilder turns a draft and an entitlement into either a Ready plan or a list of
 * Problems. It also checks the rules PlanBuilder depends on: PremiumPolicy, CaptureMath's capture
 * schedule and ClipDurationAllocator. The image() and draft() fixtures build photo-mode drafts
 * with default settings unless a test overrides them. problems() casts the result to Problems. If
 * a build unexpectedly comes back Ready, the test fails at that cast.
 */
package com.solvivio.sixtyx.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanRulesTest {
    /**
     * Every fixture is a 1080 by 1920 IMAGE whose uri and display name come from the id. The id is
     * also passed as the second constructor argument.
     */
    private fun image(id: Long) = SourceItem(id, id.toInt(), "content://image/$id", SourceKind.IMAGE, "$id.jpg", null, 1080, 1920, 0)

    private fun draft(sources: List<SourceItem>, settings: OutputSettings = OutputSettings(), mode: SourceMode = SourceMode.PHOTOS) =
        DraftSnapshot(mode = mode, settings = settings, sources = sources, soundtrackUri = null, soundtrackName = null)

    /**
     * Throws ClassCastException when the build is Ready. That makes "expected problems but got a
     * plan" a test failure.
     */
    private fun problems(result: PlanBuildResult) = (result as PlanBuildResult.Problems).items

    @Test
    fun freePlanIsReadyWithEndCardAndSourcesInOrder() {
        // The draft lists sources 2 then 1, but the Ready plan lists them 1 then 2. So the builder
        // orders sources itself. A FREE plan gets the end card and a PREMIUM plan does not.
        val result = PlanBuilder.build(draft(listOf(image(2), image(1))), Entitlement.FREE) as PlanBuildResult.Ready
        assertEquals(listOf(1L, 2L), result.plan.sources.map { it.id })
        assertTrue(result.plan.includeEndCard)
        val premium = PlanBuilder.build(draft(listOf(image(1), image(2))), Entitlement.PREMIUM) as PlanBuildResult.Ready
        assertEquals(false, premium.plan.includeEndCard)
    }

    @Test
    fun freeTierLimitsBecomePremiumProblemsThatPremiumLifts() {
        // These custom settings give FREE exactly two violations, in this order: resolution first,
        // then custom setting. PREMIUM builds the same draft as Ready.
        val custom = OutputSettings(width = 2160, height = 3840, fps = 25)
        val free = problems(PlanBuilder.build(draft(listOf(image(1), image(2)), custom), Entitlement.FREE))
        assertEquals(
            listOf(
                PlanProblem.PremiumPolicy(PolicyViolation.PremiumResolutionRequired),
                PlanProblem.PremiumPolicy(PolicyViolation.PremiumCustomSettingRequired),
            ),
            free,
        )
        assertTrue(PlanBuilder.build(draft(listOf(image(1), image(2)), custom), Entitlement.PREMIUM) is PlanBuildResult.Ready)
        // PremiumPolicy can be called directly with a source count. Three videos in VIDEOS mode on
        // FREE give a single TooManyVideos(2).
        val videos = (1L..3L).map { image(it).copy(kind = SourceKind.VIDEO, durationMs = 1_000) }
        assertEquals(
            listOf(PolicyViolation.TooManyVideos(2)),
            PremiumPolicy.violations(SourceMode.VIDEOS, videos.size, OutputSettings(), Entitlement.FREE),
        )
    }

    @Test
    fun validatorGathersStructuralProblems() {
        // Each broken field is meant to raise its own problem. The uri is blank, the kind is VIDEO
        // in a photo draft, the width is null and the video has no duration. The settings add an
        // odd width, 0 fps and a NaN key-frame interval. The validator gathers all eight problems
        // instead of stopping at the first. The comparison uses a set, so the order is not part of
        // the rule.
        val bad = image(1).copy(uri = " ", kind = SourceKind.VIDEO, width = null, durationMs = null)
        val found = problems(
            PlanBuilder.build(draft(listOf(bad), OutputSettings(width = 1081, fps = 0, keyFrameIntervalSeconds = Float.NaN)), Entitlement.PREMIUM),
        )
        assertEquals(
            setOf(
                PlanProblem.AtLeastTwoImages, PlanProblem.InvalidSourceKind(1), PlanProblem.InvalidSourceDimensions(1),
                PlanProblem.InvalidVideoDuration(1), PlanProblem.InvalidDimensions, PlanProblem.InvalidFrameRate,
                PlanProblem.InvalidKeyFrameInterval, PlanProblem.InvalidSourceUri(1),
            ),
            found.toSet(),
        )
        // Two images cannot share one millisecond of video.
        val tooShort = problems(PlanBuilder.build(draft(listOf(image(1), image(2)), OutputSettings(outputDurationMs = 1)), Entitlement.PREMIUM))
        // A duration too short to share is the only problem reported. The images themselves are
        // valid.
        assertEquals(listOf<PlanProblem>(PlanProblem.InvalidDuration), tooShort)
    }

    @Test
    fun cameraPlanNeedsASchedulableCapture() {
        val frames = (1L..2L).map { image(it).copy(kind = SourceKind.CAPTURED_FRAME) }
        // The camera draft has two captured frames and an hour of output at 30 fps. With the
        // default capture settings this cannot be scheduled, and it is reported as
        // InvalidDuration, not as a source problem.
        val settings = OutputSettings(outputDurationMs = 3_600_000, fps = 30)
        assertEquals(
            listOf<PlanProblem>(PlanProblem.InvalidDuration),
            problems(PlanBuilder.build(draft(frames, settings, SourceMode.CAMERA), Entitlement.PREMIUM)),
        )
    }

    @Test
    fun captureScheduleSpreadsFramesOverTheCapture() {
        // 5,000 ms of output at 30 fps needs 150 frames. Spreading them over a 60,000 ms capture
        // gives 60,000 / 150 = 400 ms between frames, which is 400,000,000 ns.
        val schedule = CaptureMath.schedule(captureDurationMs = 60_000, outputDurationMs = 5_000, fps = 30)
        assertEquals(150, schedule.targetFrameCount)
        assertEquals(400_000_000L, schedule.intervalNanos)
        // 10 ms at 30 fps works out to 0.3 of a frame, yet the target is still 2 frames. A capture
        // of 0 ms throws instead of returning a schedule.
        assertEquals(2, CaptureMath.schedule(60_000, 10, 30).targetFrameCount)
        assertTrue(runCatching { CaptureMath.schedule(0, 5_000, 30) }.isFailure)
    }

    @Test
    fun allocatorsKeepTheWholeDuration() {
        // 10,000 / 3 = 3,333 remainder 1, and the last clip takes the leftover millisecond so the
        // total stays 10,000. Three images in 2 ms cannot each get a millisecond, so the result is
        // null.
        assertEquals(listOf(3_333L, 3_333L, 3_334L), ClipDurationAllocator.allocateImages(3, 10_000))
        assertNull(ClipDurationAllocator.allocateImages(3, 2))
        // The inputs total 4,000 ms. Each video keeps its share when scaled to 10,000 ms: 1,000 /
        // 4,000 gives 2,500 and 3,000 / 4,000 gives 7,500.
        val videos = ClipDurationAllocator.allocateVideos(listOf(1_000L, 3_000L), 10_000)!!
        assertEquals(4_000L, videos.inputDurationTotalMs)
        assertEquals(listOf(2_500L, 7_500L), videos.outputDurationsMs)
        // Summing Long.MAX_VALUE and 1 would overflow, so the result is null. In the next case, a
        // 1 ms clip out of 1,000,001 ms scaled into 10 ms would get less than a millisecond, which
        // is also null.
        assertNull(ClipDurationAllocator.allocateVideos(listOf(Long.MAX_VALUE, 1L), 10_000))
        assertNull(ClipDurationAllocator.allocateVideos(listOf(1L, 1_000_000L), 10))
    }
}
