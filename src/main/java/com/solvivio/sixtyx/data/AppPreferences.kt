/*
 * Immutable preference snapshot with defaults; effectiveEntitlement derives the entitlement
 * actually applied.
 */
package com.solvivio.sixtyx.data

import com.solvivio.sixtyx.domain.Entitlement

data class AppPreferences(
    val themeMode: String = "DARK",
    val outputDefaults: DefaultOutputSettings = DefaultOutputSettings(),
    val onboardingComplete: Boolean = false,
    val cachedEntitlement: Entitlement = Entitlement.FREE,
    val reviewerAccessGranted: Boolean = false,
) {
    /**
     * Reviewer access overrides the cached value, yielding PREMIUM even when FREE is cached.
     */
    val effectiveEntitlement: Entitlement
        get() = if (reviewerAccessGranted) Entitlement.PREMIUM else cachedEntitlement
}
