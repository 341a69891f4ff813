package com.torreza.dialer.data

/**
 * Unlike the DTO, no defaults here, so callers must supply both role and phone explicitly.
 */
data class GatewayEntity(
    val role: String,
    val phone: String,
)
