/*
 * Holds one immutable snapshot of everything the dialer screens read, with defaults that let the
 * UI render before any sync has run.
 */
package com.torreza.dialer.ui

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.data.NetworkEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.data.SupportEntity
import com.torreza.dialer.data.WaecProductEntity

/**
 * MainActivity hands this same snapshot to every screen. It shows error in a snackbar and then
 * clears it. While updateRequired is true, only the update screen is shown, and it uses
 * downloadUrl when that is not null.
 */
data class DialerUiState(
    val activeCode: String = "*180#",
    val activeCodeLabel: String = "TorreZa",
    val lastSync: Long? = null,
    val catalogVersion: String = "",
    val selectedGatewayRole: String = "primary",
    val providers: List<String> = listOf("mtn"),
    val networks: List<NetworkEntity> = emptyList(),
    val bundles: List<DataBundleEntity> = emptyList(),
    val waecProducts: List<WaecProductEntity> = emptyList(),
    val gateways: List<GatewayEntity> = emptyList(),
    val support: SupportEntity? = null,
    val orders: List<OrderEntity> = emptyList(),
    val syncing: Boolean = false,
    val error: String? = null,
    val updateRequired: Boolean = false,
    val minVersion: String? = null,
    val downloadUrl: String? = null
)
