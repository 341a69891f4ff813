/*
 * Holds one immutable set of code, sync, catalog, provider, error and update values, and gets
 * equality and copy() from these properties as a data class.
 */
package com.torreza.dialer.ui

data class MetaSlice(
    val activeCode: String,
    val activeCodeLabel: String,
    val lastSync: Long?,
    val catalogVersion: String,
    val selectedGatewayRole: String,
    val providers: List<String>,
    val syncing: Boolean,
    val error: String?,
    val updateRequired: Boolean,
    val minVersion: String?,
    val downloadUrl: String?
)
