/*
 * Immutable settings record; omitted fields take the defaults shown, and lastSync stays null until
 * a value is given.
 */
package com.torreza.dialer.data

data class AppSettings(
    val activeCode: String = "*180#",
    val activeCodeLabel: String = "TorreZa",
    val lastSync: Long? = null,
    val catalogVersion: String = "",
    val selectedGatewayRole: String = "primary",
    val providers: String = "mtn",
)
