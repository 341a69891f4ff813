/*
 * Maps each order to one row of the Room "orders" table, with every field stored as its own
 * column.
 */
package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key is localId, not requestId, so nothing in this schema stops two rows from sharing
 * a requestId.
 */
@Entity(tableName = "orders")
data class OrderEntity(
    @PrimaryKey val localId: String,
    val requestId: String,
    val code: String,
    val codeLabel: String,
    val productType: String,
    val productName: String,
    val amount: String,
    val recipientPhone: String,
    val payerPhone: String,
    val payerProvider: String,
    val gatewayRole: String,
    val gatewayPhone: String,
    val message: String,
    val status: String,
    val createdAt: Long,
)
