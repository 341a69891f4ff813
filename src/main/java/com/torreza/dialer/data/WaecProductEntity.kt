package com.torreza.dialer.data

/**
 * Unlike the DTO, type, description and inStock have no defaults and must be passed.
 */
data class WaecProductEntity(
    val id: Long,
    val name: String,
    val type: String?,
    val description: String?,
    val price: String,
    val inStock: Boolean,
    val sortOrder: Int = 0
)
