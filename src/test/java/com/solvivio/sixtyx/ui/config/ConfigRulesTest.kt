/*
 * Checks the configuration screen's rules: how durations are written, which choices in each option
 * list are premium-only, and how chooseSetting either applies a settings transform or sends
 * OpenPremium.
 */
package com.solvivio.sixtyx.ui.config

import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigRulesTest {
    @Test
    fun durationsLeaveOutZeroPartsAndShowTenthsUnderASecond() {
        // Parts that are zero are left out. 5,400,000 ms is 1 h 30 min with no seconds part. Below
        // one second, tenths are shown: 400 ms becomes 0.4 s.
        assertEquals("1 h 30 min", 5_400_000L.formatCaptureDuration())
        assertEquals("1 min", 60_000L.formatCaptureDuration())
        assertEquals("45 s", 45_000L.formatCaptureDuration())
        assertEquals("0.4 s", 400L.formatShortDuration())
        assertEquals("5 s", 5_000L.formatShortDuration())
        assertEquals("2 min", 120_000L.formatShortDuration())
        assertEquals("1 min 30 s", 90_000L.formatShortDuration())
    }

    @Test
    fun onlyValuesOutsideTheFreeTierArePremium() {
        // Each option list is filtered through isPremiumOnly, which takes a transform of the
        // settings. Exactly one value per list is premium: the 2160 edge, 60 fps, 120,000 ms of
        // video and 3 hours of capture.
        assertEquals(listOf(2160), RESOLUTION_SHORT_EDGES.filter { e -> isPremiumOnly { it.withCanvas(canvasSize(it.aspect, e)) } })
        assertEquals(listOf(60), FRAME_RATES.filter { f -> isPremiumOnly { it.copy(fps = f) } })
        assertEquals(listOf(120_000L), VIDEO_LENGTHS_MS.filter { l -> isPremiumOnly { it.copy(outputDurationMs = l) } })
        assertEquals(listOf(3 * 60 * 60_000L), CAPTURE_LENGTHS_MS.filter { l -> isPremiumOnly { it.copy(captureDurationMs = l) } })
    }

    @Test
    fun freeUserPickingAPremiumValueOpensPremiumInsteadOfChangingSettings() {
        val events = mutableListOf<ConfigurationUiEvent>()
        var applied: OutputSettings? = null
        // The first callback applies the transform to default OutputSettings and keeps the result.
        // The second records UI events.
        val callbacks = ConfigurationCallbacks({ transform -> applied = transform(OutputSettings()) }, { events += it })
        // A free user picking 60 fps produces one OpenPremium event and no settings change.
        chooseSetting(false, callbacks, callbacks::openPremium) { it.copy(fps = 60) }
        assertEquals(listOf(ConfigurationUiEvent.OpenPremium), events)
        assertNull(applied)
        // A free value is applied: LANDSCAPE with a 720 edge gives a 1280 by 720 canvas. On
        // premium, 60 fps is applied and no further event is added.
        chooseSetting(false, callbacks, callbacks::openPremium) { it.withCanvas(canvasSize(OutputAspect.LANDSCAPE, 720)) }
        assertEquals(OutputSettings(aspect = OutputAspect.LANDSCAPE, width = 1280, height = 720), applied)
        chooseSetting(true, callbacks, callbacks::openPremium) { it.copy(fps = 60) }
        assertEquals(60, applied!!.fps)
        assertEquals(1, events.size)
    }
}
