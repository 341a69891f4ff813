/*
 * Groups three status values as plain String constants rather than an enum.
 */
package com.torreza.dialer.data

object OrderStatus {
    const val SMS_PREPARED = "sms_prepared"
    const val SMS_REPORTED_SENT = "sms_reported_sent"
    const val CANCELLED = "cancelled"
}
