package com.torreza.dialer.domain

/**
 * One purchase as the screens gather it. serviceCode and serviceName are the active code and its
 * label; provider is the payer's mobile money network; destination is the optional contact number
 * (blank when none); gatewayRole and gatewayPhone name the SMS gateway that receives the order.
 */
data class PurchaseRequest(
    val serviceCode: String,
    val serviceName: String,
    val productType: String,
    val productId: String,
    val productName: String,
    val amount: String,
    val recipient: String,
    val payer: String,
    val provider: String,
    val destination: String,
    val gatewayRole: String,
    val gatewayPhone: String,
)
