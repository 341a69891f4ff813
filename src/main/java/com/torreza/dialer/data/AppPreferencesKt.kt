@file:JvmName("AppPreferencesKt")

package com.torreza.dialer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name; creating a second instance for
 * the same file is an error.
 */
internal val Context.dialerDataStore: DataStore<Preferences> by preferencesDataStore(name = "patu_dialer_prefs")
