/*
 * Persists app settings in a Preferences DataStore and exposes them as a single Flow of
 * AppPreferences. Each emission maps the raw keys into typed values, using a fixed default when a
 * key is absent or holds an unsupported value. Each setter runs its own edit transaction on the
 * same store, and a committed edit makes the flow emit the new snapshot.
 */
package com.solvivio.sixtyx.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStorePreferencesRepository(
    private val dataStore: DataStore<Preferences>,
) : PreferencesRepository {

    /**
     * Recomputed on every DataStore emission; enums are stored by name, so renaming a constant
     * makes previously stored values read back as the default.
     */
    override val preferences: Flow<AppPreferences> = dataStore.data.map { prefs ->
        // Invalid stored values fall back to the product default rather than crashing.
        fun <T : Enum<T>> enumOr(values: Array<T>, key: Preferences.Key<String>, default: T): T =
            values.firstOrNull { it.name == prefs[key] } ?: default

        // A missing or unlisted string, such as "AUTO", yields "DARK".
        val themeMode = prefs[THEME_MODE]?.takeIf { it in SUPPORTED_THEME_MODES } ?: "DARK"
        val defaults = DefaultOutputSettings(
            aspect = enumOr(OutputAspect.values(), DEFAULT_ASPECT, OutputAspect.PORTRAIT),
            resolution = enumOr(OutputResolution.values(), DEFAULT_RESOLUTION, OutputResolution.FULL_HD_1080),
            fps = prefs[DEFAULT_FPS]?.takeIf { it in SUPPORTED_DEFAULT_FPS } ?: 30,
            framing = enumOr(FramingMode.values(), DEFAULT_FRAMING, FramingMode.FIT),
        )
        AppPreferences(
            themeMode = themeMode,
            outputDefaults = defaults,
            onboardingComplete = prefs[ONBOARDING_COMPLETE] ?: false,
            cachedEntitlement = prefs[CACHED_ENTITLEMENT]
                ?.let { name -> Entitlement.entries.firstOrNull { it.name == name } }
                ?: Entitlement.FREE,
            reviewerAccessGranted = prefs[REVIEWER_ACCESS_GRANTED] ?: false,
        )
    }

    override suspend fun setThemeMode(value: String) {
        // Stored as given; the reader maps anything outside SUPPORTED_THEME_MODES to "DARK".
        dataStore.edit { it[THEME_MODE] = value }
    }

    override suspend fun setOutputDefaults(value: DefaultOutputSettings) {
        // Throws IllegalArgumentException before writing, so an fps of 60 leaves the store
        // unchanged.
        require(value.fps in SUPPORTED_DEFAULT_FPS)
        // All four fields go in one edit, so collectors never see a partially updated set.
        dataStore.edit {
            it[DEFAULT_ASPECT] = value.aspect.name
            it[DEFAULT_RESOLUTION] = value.resolution.name
            it[DEFAULT_FPS] = value.fps
            it[DEFAULT_FRAMING] = value.framing.name
        }
    }

    override suspend fun setOnboardingComplete(value: Boolean) {
        dataStore.edit { it[ONBOARDING_COMPLETE] = value }
    }

    override suspend fun setEntitlement(value: Entitlement) {
        dataStore.edit { it[CACHED_ENTITLEMENT] = value.name }
    }

    override suspend fun setReviewerAccessGranted(value: Boolean) {
        dataStore.edit { it[REVIEWER_ACCESS_GRANTED] = value }
    }

    /**
     * These key names identify the stored values; changing one leaves existing values unread.
     */
    private companion object {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val DEFAULT_ASPECT = stringPreferencesKey("default_aspect")
        val DEFAULT_RESOLUTION = stringPreferencesKey("default_resolution")
        val DEFAULT_FPS = intPreferencesKey("default_fps")
        val DEFAULT_FRAMING = stringPreferencesKey("default_framing")
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val CACHED_ENTITLEMENT = stringPreferencesKey("cached_entitlement")
        val REVIEWER_ACCESS_GRANTED = booleanPreferencesKey("reviewer_access_granted")
        val SUPPORTED_DEFAULT_FPS = setOf(24, 30)
        val SUPPORTED_THEME_MODES = setOf("SYSTEM", "DARK", "LIGHT")
    }
}
