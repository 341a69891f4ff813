/*
 * Names every menu screen: MAIN, parallel DATA_ and WAEC_ sequences, and MESSAGE.
 */
package com.torreza.dialer.ui.screens

internal enum class UssdStep {
    MAIN,
    DATA_NETWORK,
    DATA_BUNDLE,
    DATA_RECIPIENT,
    DATA_PAYER,
    DATA_PROVIDER,
    DATA_REVIEW,
    WAEC_PRODUCT,
    WAEC_RECIPIENT,
    WAEC_PAYER,
    WAEC_PROVIDER,
    WAEC_REVIEW,
    MESSAGE,
}
