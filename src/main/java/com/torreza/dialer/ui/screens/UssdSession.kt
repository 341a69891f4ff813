/*
 * Immutable snapshot of one menu session: current step, chosen ids, entered numbers, status text,
 * a busy flag and the history of earlier steps.
 */
package com.torreza.dialer.ui.screens

internal data class UssdSession(
    val step: UssdStep = UssdStep.MAIN,
    val networkId: Long? = null,
    val bundleId: Long? = null,
    val productId: Long? = null,
    val recipient: String = "",
    val payer: String = "",
    val provider: String = "",
    val bundlePage: Int = 0,
    val message: String = "",
    val error: String = "",
    val busy: Boolean = false,
    val history: List<UssdStep> = emptyList(),
    val preparedReference: String? = null,
)
