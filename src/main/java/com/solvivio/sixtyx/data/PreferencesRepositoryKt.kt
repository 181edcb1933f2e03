@file:JvmName("PreferencesRepositoryKt")

package com.solvivio.sixtyx.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single store per name in the process; changing the name abandons previously
 * saved preferences.
 */
val Context.sixtyXPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "sixtyx_preferences")

// Looks up an enum constant by its name, falling back to the given default when none matches.
private inline fun <reified T : Enum<T>> String.enumOrDefault(fallback: T): T =
    enumValues<T>().firstOrNull { it.name == this } ?: fallback
