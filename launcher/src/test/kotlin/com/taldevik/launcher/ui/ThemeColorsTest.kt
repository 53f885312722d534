/*
 * Checks that a palette made from a blue and a green colour still warns with a mostly red danger
 * colour.
 */
package com.taldevik.launcher.ui

import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeColorsTest {
    @Test
    fun aPaletteFromTwoColoursWarnsInRed() {
        val danger = ThemeColors.palette(0xFF2266CC.toInt(), 0xFF22AA88.toInt(), 0, 0).danger
        assertTrue("$danger", danger.red > danger.green && danger.red > danger.blue)
    }
}
