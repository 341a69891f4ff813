/*
 * Room row for the data_bundles table, keyed by the server id, in which only sortOrder has a
 * default.
 */
package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "data_bundles")
data class DataBundleEntity(
    @PrimaryKey val id: Long,
    val networkId: Long,
    val name: String,
    val dataValue: String,
    val validity: String?,
    val price: String,
    val requiresVerification: Boolean,
    val sortOrder: Int = 0,
)
