/*
 * Serializable network record: id, name, slug and code are required, and the other fields fall
 * back to defaults.
 */
package com.torreza.dialer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys requires_verification and sort_order map to the camel-case properties.
 */
@Serializable
data class NetworkDto(
    val id: Long,
    val name: String,
    val slug: String,
    val code: String,
    val prefixes: List<String> = emptyList(),
    @SerialName("requires_verification")
    val requiresVerification: Boolean = false,
    val mode: String? = null,
    @SerialName("sort_order")
    val sortOrder: Int = 0,
)
