/*
 * Declares a contract for reading app preferences as a Flow of AppPreferences and changing them
 * through suspend setters. It also provides the Context-scoped Preferences DataStore and a helper
 * that maps a name to an enum constant.
 */
package com.solvivio.sixtyx.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.solvivio.sixtyx.domain.Entitlement
import kotlinx.coroutines.flow.Flow

interface PreferencesRepository {
    val preferences: Flow<AppPreferences>

    suspend fun setThemeMode(value: String)

    suspend fun setOnboardingComplete(value: Boolean)

    suspend fun setEntitlement(value: Entitlement)

    suspend fun setOutputDefaults(value: DefaultOutputSettings) {
        throw UnsupportedOperationException("Output-default persistence is not implemented")
    }

    suspend fun setReviewerAccessGranted(value: Boolean) {
        throw UnsupportedOperationException("Reviewer-access persistence is not implemented")
    }
}

/**
 * The preferencesDataStore delegate keeps one DataStore per process for the sixtyx_preferences
 * file, so every Context that reads this property gets that same instance; a second DataStore
 * opened on the same file is not allowed.
 */
val Context.sixtyXPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "sixtyx_preferences")

// Looks up an enum constant by its name, falling back to the given default when none matches.
private inline fun <reified T : Enum<T>> String.enumOrDefault(fallback: T): T =
    enumValues<T>().firstOrNull { it.name == this } ?: fallback
