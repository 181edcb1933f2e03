package com.solvivio.sixtyx.data

import com.solvivio.sixtyx.domain.Entitlement
import kotlinx.coroutines.flow.Flow

interface PreferencesRepository {
    val preferences: Flow<AppPreferences>

    suspend fun setThemeMode(value: String)

    suspend fun setOnboardingComplete(value: Boolean)

    suspend fun setEntitlement(value: Entitlement)

    /**
     * Default body throws, so implementations that don't override it fail at call time rather than
     * silently dropping the value.
     */
    suspend fun setOutputDefaults(value: DefaultOutputSettings) {
        throw UnsupportedOperationException("Output-default persistence is not implemented")
    }

    /**
     * Same contract as output defaults: callers must expect UnsupportedOperationException unless
     * overridden.
     */
    suspend fun setReviewerAccessGranted(value: Boolean) {
        throw UnsupportedOperationException("Reviewer-access persistence is not implemented")
    }
}
