/*
 * Checks storeGridNeighbor with the arguments (focused index, card count, columns, direction with
 * 1 down and -1 up, first index of the second section). It returns the index to focus, or null
 * when no card lies that way. Each section starts its rows at its own first card.
 */
package com.taldevik.launcher.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rule the library's grid rests on: D-pad rows across its two sections. */
class LibraryRulesTest {
    @Test
    fun upAndDownKeepTheColumnAndCrossIntoTheOtherSection() {
        // 7 installed cards in rows of 3 (0-2, 3-5, 6), then 4 not installed (7-9, 10).
        assertEquals(4, storeGridNeighbor(1, 11, 3, 1, 7))
        assertEquals(6, storeGridNeighbor(4, 11, 3, 1, 7)) // the short last row takes its last card
        assertEquals(7, storeGridNeighbor(6, 11, 3, 1, 7)) // down from the last row starts the next section
        assertEquals(10, storeGridNeighbor(9, 11, 3, 1, 7))
        assertNull(storeGridNeighbor(10, 11, 3, 1, 7))
        assertEquals(6, storeGridNeighbor(9, 11, 3, -1, 7)) // up from the section's first row: the other's last row
        assertEquals(6, storeGridNeighbor(7, 11, 3, -1, 7))
        assertNull(storeGridNeighbor(2, 11, 3, -1, 7))
        // A section start of 0 gives one section, so 2 + 3 = 5.
        assertEquals(5, storeGridNeighbor(2, 11, 3, 1, 0))
        // No focus (-1) gives null.
        assertNull(storeGridNeighbor(-1, 11, 3, 1, 0))
    }
}
