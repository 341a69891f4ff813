/*
 * Pairs a key's digit with its letters, which default to empty.
 */
package com.torreza.dialer.ui.screens

data class DialKey(
    val digit: String,
    val letters: String = ""
)
