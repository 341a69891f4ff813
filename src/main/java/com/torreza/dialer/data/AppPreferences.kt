/*
 * Persists the dialer's user settings in one Preferences DataStore and exposes them as a flow. The
 * settings flow maps every stored snapshot into AppSettings, filling absent keys with defaults.
 * Each setter runs one suspending edit that writes its keys atomically. A write reaches collectors
 * of settings as a new emission, so readers see changes without polling.
 */
@file:JvmName("AppPreferencesKt")

package com.torreza.dialer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for this file name per process, since DataStore forbids two
 * active instances on the same file.
 */
internal val Context.dialerDataStore: DataStore<Preferences> by preferencesDataStore(name = "patu_dialer_prefs")

class AppPreferences(private val context: Context) {

    // These key names are what is stored on disk; renaming one leaves old values unread, so they
    // come back as defaults.
    private object Keys {
        val activeCode = stringPreferencesKey("active_code")
        val activeCodeLabel = stringPreferencesKey("active_code_label")
        val lastSync = longPreferencesKey("last_sync")
        val catalogVersion = stringPreferencesKey("catalog_version")
        val gatewayRole = stringPreferencesKey("gateway_role")
        val providers = stringPreferencesKey("providers")
    }

    /**
     * Missing keys fall back to defaults, so a fresh install reads "*180#" labelled "TorreZa";
     * lastSync stays null until a sync is recorded.
     */
    val settings: Flow<AppSettings> = context.dialerDataStore.data.map { prefs ->
        AppSettings(
            activeCode = prefs[Keys.activeCode] ?: "*180#",
            activeCodeLabel = prefs[Keys.activeCodeLabel] ?: "TorreZa",
            lastSync = prefs[Keys.lastSync],
            catalogVersion = prefs[Keys.catalogVersion] ?: "",
            selectedGatewayRole = prefs[Keys.gatewayRole] ?: "primary",
            providers = prefs[Keys.providers] ?: "mtn"
        )
    }

    // Both keys change in one edit, so collectors never see a new code paired with the old label.
    suspend fun setActiveCode(code: String, label: String) {
        context.dialerDataStore.edit { prefs ->
            prefs[Keys.activeCode] = code
            prefs[Keys.activeCodeLabel] = label
        }
    }

    suspend fun setLastSync(timestamp: Long) {
        context.dialerDataStore.edit { it[Keys.lastSync] = timestamp }
    }

    suspend fun setCatalogVersion(version: String) {
        context.dialerDataStore.edit { it[Keys.catalogVersion] = version }
    }

    suspend fun setGatewayRole(role: String) {
        context.dialerDataStore.edit { it[Keys.gatewayRole] = role }
    }

    suspend fun setProviders(providers: String) {
        context.dialerDataStore.edit { it[Keys.providers] = providers }
    }
}
