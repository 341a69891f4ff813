/*
 * Serializable product record decoded from JSON, with price held as text.
 */
package com.torreza.dialer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null, false or 0.
 */
@Serializable
data class WaecProductDto(
    val id: Long,
    val name: String,
    val type: String? = null,
    val description: String? = null,
    val price: String,
    @SerialName("in_stock") val inStock: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0
)
