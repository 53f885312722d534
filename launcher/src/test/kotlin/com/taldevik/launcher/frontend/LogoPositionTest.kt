/*
 * Round-trips the logoPosition block through LogoPosition. toJson writes the block into a given
 * JSON object in place, parse reads a Value back with sizes clamped, and without removes the block
 * again. Pins are stored under names such as BottomCenter and UpperLeft.
 */
package com.taldevik.launcher.frontend

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoPositionTest {

    @Test
    fun theBlockIsWrittenIntoSteamsJsonAndReadBack() {
        val existing = JSONObject().put("nVersion", 1).put("other", "kept")
        // sized uses one size for both width and height; 150 is above the range and comes back as
        // 100 in each.
        val value = LogoPosition.sized(LogoPosition.Pin.BOTTOM_CENTER, 150)
        val json = LogoPosition.toJson(value, existing)
        // toJson returns the same object it was given, so other keys in the file survive.
        assertSame(existing, json)
        assertEquals("kept", json.getString("other"))
        val block = json.getJSONObject("logoPosition")
        assertEquals("BottomCenter", block.getString("pinnedPosition"))
        assertEquals(100, block.getInt("nWidthPct"))
        assertEquals(LogoPosition.Value(LogoPosition.Pin.BOTTOM_CENTER, 100, 100), LogoPosition.parse(json.toString()))

        // Out-of-range sizes are pulled in; an unknown pin, a missing size or broken JSON gives nothing.
        val wide = """{"logoPosition":{"pinnedPosition":"UpperLeft","nWidthPct":3,"nHeightPct":400}}"""
        // Width 3 is raised to 10 and height 400 is lowered to 100, keeping both within 10..100.
        assertEquals(LogoPosition.Value(LogoPosition.Pin.UPPER_LEFT, 10, 100), LogoPosition.parse(wide))
        assertNull(LogoPosition.parse("""{"logoPosition":{"pinnedPosition":"Left","nWidthPct":50,"nHeightPct":50}}"""))
        assertNull(LogoPosition.parse("""{"logoPosition":{"pinnedPosition":"CenterCenter","nWidthPct":50}}"""))
        assertNull(LogoPosition.parse("{not json"))

        // Taking the block out keeps the rest, and nothing is left once only the version remains.
        assertEquals("kept", LogoPosition.without(json)!!.getString("other"))
        // A fresh toJson object holds no other keys of its own, so without returns null rather
        // than an empty object.
        assertNull(LogoPosition.without(LogoPosition.toJson(value)))
    }
}
