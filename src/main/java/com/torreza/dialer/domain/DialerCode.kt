package com.torreza.dialer.domain

/** Service codes as a person types them on the keypad: *180#, or codes such as *1234*12#. */
object DialerCode {
    /** A star, 2 to 4 digits, a star, a number from 1 to 99 with no leading zero, then a hash. */
    private val pattern = Regex("^\\*\\d{2,4}\\*[1-9]\\d?#$")

    /** Drops spaces and other white space, so " *180 # " and "*180#" compare equal. */
    fun normalize(code: String): String = code.filterNot { it.isWhitespace() }

    fun isValid(code: String): Boolean = code == "*180#" || pattern.matches(code)
}
