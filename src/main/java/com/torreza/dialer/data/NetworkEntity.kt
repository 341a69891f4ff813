package com.torreza.dialer.data

/**
 * Prefixes are kept as one String rather than a list, and sortOrder defaults to 0 when omitted.
 */
data class NetworkEntity(
    val id: Long,
    val name: String,
    val slug: String,
    val code: String,
    val prefixes: String,
    val requiresVerification: Boolean,
    val mode: String?,
    val sortOrder: Int = 0,
)
