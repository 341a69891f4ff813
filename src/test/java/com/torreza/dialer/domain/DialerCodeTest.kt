/*
 * Unit-checks DialerCode: normalize strips blanks and tabs anywhere in the text, and isValid
 * separates service codes from other input.
 */
package com.torreza.dialer.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DialerCodeTest {
    @Test
    fun normalizeDropsWhiteSpace() {
        assertEquals("*713*5#", DialerCode.normalize(" *713 *5#\t"))
    }

    @Test
    fun isValidAcceptsServiceCodesOnly() {
        listOf("*180#", "*1234*12#", "*71*9#").forEach { assertTrue(it, DialerCode.isValid(it)) }
        // Each input doubles as the assertion message, so a failure names the exact code that
        // broke.
        listOf("", "180", "*181#", "*1*1#", "*12345*1#", "*12*0#", "*12*100#", "*12*1", "0241234567").forEach { assertFalse(it, DialerCode.isValid(it)) }
    }
}
