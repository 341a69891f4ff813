/*
 * Holds the bootstrap payload that kotlinx.serialization decodes: a feature switch, version-gating
 * fields, provider and gateway lists, and the product catalog with its version tag. SerialName
 * maps the snake_case JSON keys onto these properties.
 */
package com.torreza.dialer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload still decode. An empty JSON
 * object yields enabled and updateRequired false, empty lists, and null for the nullable strings.
 */
@Serializable
data class BootstrapResponse(
    val enabled: Boolean = false,
    @SerialName("protocol_version") val protocolVersion: Int = 1,
    @SerialName("min_app_version") val minAppVersion: String = "1.0.0",
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("update_required") val updateRequired: Boolean = false,
    @SerialName("download_url") val downloadUrl: String? = null,
    val providers: List<String> = emptyList(),
    val code: CodeDto = CodeDto(),
    val support: SupportDto = SupportDto(),
    val gateways: List<GatewayDto> = emptyList(),
    @SerialName("catalog_version") val catalogVersion: String = "",
    val networks: List<NetworkDto> = emptyList(),
    @SerialName("data_bundles") val dataBundles: List<DataBundleDto> = emptyList(),
    @SerialName("waec_products") val waecProducts: List<WaecProductDto> = emptyList(),
    @SerialName("server_time") val serverTime: String? = null
)
