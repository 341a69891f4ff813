/*
 * Serializable code entry; fields missing from decoded input take the defaults shown.
 */
package com.torreza.dialer.data

import kotlinx.serialization.Serializable

@Serializable
data class CodeDto(
    val type: String = "main",
    val code: String = "*180#",
    val label: String = "TorreZa"
)
