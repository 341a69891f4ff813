package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Prefixes are kept as one String rather than a list, and sortOrder defaults to 0 when omitted.
 * Only active networks are listed by DialerDao.networks().
 */
@Entity(tableName = "networks")
data class NetworkEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val slug: String,
    val code: String,
    val prefixes: String,
    val requiresVerification: Boolean,
    val mode: String?,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
)
