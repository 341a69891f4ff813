/*
 * Holds support contact details that kotlinx.serialization encodes to and decodes from JSON.
 */
package com.torreza.dialer.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the input takes the default shown here.
 */
@Serializable
data class SupportDto(
    @SerialName("brand_name") val brandName: String = "ExampleBrand",
    val phone: String = "",
    val email: String = "",
    val whatsapp: String = "",
    val info: String = ""
)
