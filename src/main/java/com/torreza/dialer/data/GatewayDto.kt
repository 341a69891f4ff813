/*
 * Serializable role and phone pair; each field defaults to empty when its key is absent.
 */
package com.torreza.dialer.data

import kotlinx.serialization.Serializable

@Serializable
data class GatewayDto(
    val role: String = "",
    val phone: String = "",
)
