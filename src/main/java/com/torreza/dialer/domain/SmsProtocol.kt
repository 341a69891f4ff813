package com.torreza.dialer.domain

import java.util.UUID

/**
 * The SMS that a gateway phone receives for one order: a single line of space-separated fields,
 *
 * `PD1 <ref> <code> <type> <productId> <amount> <recipient> <payer> <payerNetwork> <contact> <appVersion>`
 *
 * where PD1 names this format, ref is the reference stored with the order, and a blank contact is
 * sent as "-". Spaces inside a value are removed so that every field stays one word.
 */
object SmsProtocol {
    const val PREFIX = "PD1"

    /** A short upper-case reference, e.g. "PD7F3A9C21B4", that ties the SMS to the stored order. */
    fun newRequestId(): String = "PD" + UUID.randomUUID().toString().replace("-", "").take(10).uppercase()

    fun build(requestRef: String, request: PurchaseRequest, appVersion: String): String = listOf(
        PREFIX,
        requestRef,
        request.serviceCode,
        request.productType,
        request.productId,
        request.amount,
        request.recipient,
        request.payer,
        request.provider,
        request.destination,
        appVersion,
    ).joinToString(" ") { value -> value.filterNot { it.isWhitespace() }.ifEmpty { "-" } }
}
