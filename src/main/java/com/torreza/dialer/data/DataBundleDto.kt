/*
 * Serializable wire form of a data bundle that maps snake_case JSON keys to properties; validity,
 * requiresVerification and sortOrder fall back to defaults when their keys are absent.
 */
package com.torreza.dialer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DataBundleDto(
    val id: Long,
    @SerialName("network_id") val networkId: Long,
    val name: String,
    @SerialName("data_value") val dataValue: String,
    val validity: String? = null,
    val price: String,
    @SerialName("requires_verification") val requiresVerification: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
