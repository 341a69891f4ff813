package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unlike the DTO, no defaults here, so callers must supply role, phone, isPrimary and port
 * explicitly; port is the gateway's place in the service's list.
 */
@Entity(tableName = "gateways")
data class GatewayEntity(
    @PrimaryKey val role: String,
    val phone: String,
    val isPrimary: Boolean,
    val port: Int,
)
