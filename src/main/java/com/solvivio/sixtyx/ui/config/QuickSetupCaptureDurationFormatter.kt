package com.solvivio.sixtyx.ui.config

/**
 * A single object, so the same formatter instance is passed every time.
 */
private object QuickSetupCaptureDurationFormatter: Function1<Long, String> {
    override fun invoke(duration: Long): String =
        duration.formatCaptureDuration()
}
