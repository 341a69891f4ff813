/*
 * Room row for a product, keyed by id, with price stored as text.
 */
package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only type and description may be null.
 */
@Entity(tableName = "waec_products")
data class WaecProductEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val type: String?,
    val description: String?,
    val price: String,
    val inStock: Boolean,
    val sortOrder: Int = 0
)
