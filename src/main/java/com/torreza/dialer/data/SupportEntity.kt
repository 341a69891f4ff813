/*
 * Support contact record mirroring SupportDto's fields, plus an id that defaults to 1.
 */
package com.torreza.dialer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "support")
data class SupportEntity(
    @PrimaryKey val id: Int = 1,
    val brandName: String,
    val phone: String,
    val email: String,
    val whatsapp: String,
    val info: String
)
