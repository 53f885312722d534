/*
 * Checks that MemoryLog.start writes a memory line under the Memory tag right away, and that
 * calling it twice starts only one sampler. It also checks the line's used, available, swap and
 * per-owner fields. The android figure may be negative, and the gpu figure may be a question mark.
 */
package com.taldevik.launcher.session

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MemoryLogTest {
    @After
    fun stop() = MemoryLog.stop()

    @Test
    fun logsOneMemoryLineRightAway() {
        ShadowLog.clear()
        MemoryLog.start()
        MemoryLog.start()
        // Waits up to two seconds, 20 ms per try, for the first line.
        for (i in 0 until 100) {
            if (ShadowLog.getLogsForTag("Memory").isNotEmpty()) break
            Thread.sleep(20)
        }
        // A second start() runs no second sampler, so the first period holds a single line.
        Thread.sleep(200)
        val lines = ShadowLog.getLogsForTag("Memory").map { it.msg }
        assertTrue(lines.toString(), lines.size == 1)
        assertTrue(lines[0], lines[0].matches(Regex(
            "used \\d+/\\d+ MB, available \\d+ MB, swap \\d+/\\d+ MB \\| game \\d+, taldevik \\d+, android -?\\d+, gpu (\\d+|\\?) MB"
        )))
    }
}
