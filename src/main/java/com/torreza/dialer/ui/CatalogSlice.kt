/*
 * Groups the five catalog collections (networks, bundles, WAEC products, gateways and an optional
 * support record) into one value whose fields match DialerUiState's fields of the same names.
 */
package com.torreza.dialer.ui

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.data.NetworkEntity
import com.torreza.dialer.data.SupportEntity
import com.torreza.dialer.data.WaecProductEntity

internal data class CatalogSlice(
    val networks: List<NetworkEntity>,
    val bundles: List<DataBundleEntity>,
    val waecProducts: List<WaecProductEntity>,
    val gateways: List<GatewayEntity>,
    val support: SupportEntity?
)
