package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager
import android.os.PowerManager
import android.os.Process
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import kotlin.math.abs

/**
 * Boosts the game's busiest threads through [PerformanceHintManager] hint sessions.
 * The busiest few processes are scanned about once a second, their busiest threads are
 * put into one hint session, and every report tick the session reports work longer than
 * its 10ms target (100fps), so the system raises those threads' capacity.
 *
 * Hints are dropped under power save or thermal stress, and once the game has held its
 * frame pace for [PACE_LEAVE_S] scans. While the game holds pace, only threads that are
 * already boosted can stay boosted.
 */
object GameThreadHints {

    private const val TAG = "GameThreadHints"
    private const val TOP_PROCESSES = 3   // busiest non-excluded processes eligible for scanning
    private const val SCAN_EVERY = 20     // ~1s at the 50ms report tick
    private const val MAX_THREADS = 2     // most threads hinted at once
    private const val ENTER = 0.6         // busy fraction a thread needs to get boosted
    private const val LEAVE = 0.15        // hysteresis so demand hovering near ENTER doesn't churn
    // Relative tolerance around the refresh rate (or a whole divisor of it) for holding pace.
    private const val PACE_TOLERANCE = 0.08
    /**
     * With SCAN_EVERY at 20 and REPORT_MS at 50, one scan is about 1s, so this window is about 3s.
     */
    private const val PACE_WINDOW_S = 3    // sliding window of frame counts, in scans
    private const val PACE_LEAVE_S = 10    // scans of held pace after which all hints are dropped
    // Target work duration of the hint session: 10ms → 100fps.
    private const val TARGET_NS = 10_000_000L
    private const val REPORT_MS = 50L

    // Processes that are never treated as the game.
    private val NOT_GAMES = setOf("steam", "steamwebhelper")

    private var worker: Thread? = null

    @Synchronized
    fun start(context: Context): String {
        if (!SessionPrefs.gameThreadHints(context)) return "game thread hints: off"
        if (Build.VERSION.SDK_INT < 31 || Build.SOC_MODEL != "CQ8725S") {
            return "game thread hints: Odin 3 only"
        }
        val hm = context.getSystemService(PerformanceHintManager::class.java)
            ?: return "game thread hints: no PerformanceHintManager"
        val pm = context.getSystemService(PowerManager::class.java)
        // Interrupting the previous worker stops it before a new one starts; it closes its own
        // session on the way out.
        worker?.interrupt()
        val t = Thread({ run(hm, pm!!) }, "game-thread-hints")
        t.isDaemon = true
        t.start()
        worker = t
        return "game thread hints: watching"
    }

    @Synchronized
    fun stop() {
        worker?.interrupt()
        worker = null
    }

    private fun run(hm: PerformanceHintManager, pm: PowerManager) {
        val scanner = Scanner()
        var boosted: Set<Int> = emptySet()
        var session: PerformanceHintManager.Session? = null
        var tick = 0
        // Game frame counts over the last few scans, for the pace check.
        val frameWindow = ArrayDeque<Long>()
        // Consecutive scans in which the game held its pace.
        var paceLostAt = 0
        try {
            while (!Thread.currentThread().isInterrupted) {
                // Tick 0 scans right away. The first scan only records baselines because no
                // previous ticks exist yet.
                if (tick++ % SCAN_EVERY == 0) {
                    val busy = scanner.sample()
                    frameWindow.addLast(WaylandCompositor.gameFrameCount())
                    if (frameWindow.size > PACE_WINDOW_S + 1) frameWindow.removeFirst()
                    // Each window entry is one scan (about 1s) apart. Example: counts 0, 60, 120,
                    // 180 give 180 / 3 = 60 fps. The divisor is clamped so a single entry gives 0
                    // instead of dividing by zero.
                    val fps = (frameWindow.last() - frameWindow.first())
                        .toDouble() / (frameWindow.size - 1).coerceAtLeast(1)
                    // Pace is only judged once the window holds PACE_WINDOW_S + 1 counts, meaning
                    // PACE_WINDOW_S full intervals.
                    val pacing = frameWindow.size > PACE_WINDOW_S && holdsPace(fps, SessionState.refreshHz)
                    if (pacing) paceLostAt++ else paceLostAt = 0
                    // Drop the hints wholesale under power save or thermal stress, or once
                    // the game has held its pace for PACE_LEAVE_S scans.
                    val fit = if (pm.isPowerSaveMode || pm.currentThermalStatus >= 4 ||
                        paceLostAt >= PACE_LEAVE_S
                    ) {
                        // An empty set makes update() close the session and return null, which
                        // ends all hinting.
                        emptySet()
                    } else if (pacing) {
                        // While holding pace, only rescreen the threads already boosted.
                        pick(boosted, busy.filterKeys { it in boosted })
                    } else {
                        pick(boosted, busy)
                    }
                    if (fit != boosted) {
                        boosted = fit
                        session = update(hm, session, boosted)
                        // No session means no hints: never let tids linger that we failed to hint.
                        if (session == null) boosted = emptySet()
                        val tids = if (session == null && fit.isNotEmpty()) "no session for " else "boosting "
                        // Name + current busy % per thread for the log.
                        val list = fit.joinToString { tid ->
                            "${readName("/proc/$tid/comm")}/$tid ${((busy[tid] ?: 0.0) * 100).toInt()}%"
                        }.ifEmpty { "nothing" }
                        Log.i(TAG, "$tids$list (game ${fps.toInt()} fps${if (pacing) ", holding pace" else ""})")
                    }
                }
                // Report work above the target so the hinted threads get boosted.
                session?.reportActualWorkDuration(TARGET_NS * 3 / 2)
                Thread.sleep(REPORT_MS)
            }
        } catch (e: InterruptedException) {
            // stop() interrupted the worker.
        } catch (e: Throwable) {
            // Never let hint plumbing take the process down with it.
            Log.w(TAG, "stopped", e)
        } finally {
            // Runs on every exit path, including interruption by stop(), so the session's threads
            // are not left hinted.
            session?.close()
        }
    }

    private fun update(
        hm: PerformanceHintManager,
        session: PerformanceHintManager.Session?,
        tids: Set<Int>
    ): PerformanceHintManager.Session? {
        // A session's thread set is fixed at creation, so any change in the tid set replaces the
        // whole session. The old session is closed first.
        session?.close()
        if (tids.isEmpty()) return null
        return try {
            hm.createHintSession(tids.toIntArray(), TARGET_NS)
        } catch (e: RuntimeException) {
            Log.w(TAG, "createHintSession", e)
            null
        }
    }

    // Does the game sit at the refresh rate or a whole divisor of it (up to a quarter).
    internal fun holdsPace(fps: Double, refreshHz: Double): Boolean =
        fps >= 10 && refreshHz > 0 && (1..4).any {
            // Example: at 120Hz and 60 fps, divisor 2 gives 60 with a tolerance of 0.08 * 60 =
            // 4.8, so anything from 55.2 to 64.8 counts as holding pace.
            abs(fps - refreshHz / it) < PACE_TOLERANCE * refreshHz / it
        }

    /** Picks which thread(s) to hint given what's already boosted; boosted threads come first. */
    internal fun pick(boosted: Set<Int>, busy: Map<Int, Double>): Set<Int> =
        busy.filter { (tid, pct) -> pct >= if (tid in boosted) LEAVE else ENTER }
            .entries.sortedWith(
                compareByDescending<Map.Entry<Int, Double>> { it.key in boosted }
                    .thenByDescending { it.value }
            )
            .take(MAX_THREADS).map { it.key }.toSet()

    private fun readName(path: String) =
        try { File(path).readText().trim() } catch (e: Exception) { "?" }

    /**
     * Samples per-thread CPU usage (fraction of one core) for the busiest few processes,
     * averaged with the previous sample. Excluded processes are filtered by name before
     * the top-N is taken, so they don't push the game out of it.
     */
    private class Scanner {
        private val self = Process.myPid()
        /**
         * This is clock ticks per second, used to turn tick deltas from stat into seconds of CPU.
         */
        private val hz = Os.sysconf(OsConstants._SC_CLK_TCK).toDouble()
        private var lastProcess = HashMap<Int, Long>()
        private var lastThread = HashMap<Int, Long>()
        private var lastBusy = HashMap<Int, Double>()
        private var lastNs = 0L

        fun sample(): Map<Int, Double> {
            val now = System.nanoTime()
            // On the first call lastNs is 0, so elapsed is meaningless. That is harmless because
            // lastThread is still empty and no busy values are produced.
            val elapsed = (now - lastNs) / 1e9
            lastNs = now

            val process = HashMap<Int, Long>()
            for (entry in File("/proc").list().orEmpty()) {
                val pid = entry.toIntOrNull() ?: continue
                process[pid] = cpuTicks("/proc/$pid/stat") ?: continue
            }
            // A pid with no previous reading gets a delta of 0 and is dropped, so newly seen
            // processes only compete from their second scan on.
            val hot = process.map { (pid, ticks) -> pid to (ticks - (lastProcess[pid] ?: ticks)) }
                .filter { (pid, delta) -> delta > 0 && pid != self }
                .sortedByDescending { it.second }
                .asSequence()
                .filter { (pid, _) -> readName("/proc/$pid/comm") !in NOT_GAMES }
                .take(TOP_PROCESSES)
                .toList()
            lastProcess = process

            val thread = HashMap<Int, Long>()
            val busy = HashMap<Int, Double>()
            for ((pid, _) in hot) {
                for (entry in File("/proc/$pid/task").list().orEmpty()) {
                    val tid = entry.toIntOrNull() ?: continue
                    val ticks = cpuTicks("/proc/$pid/task/$tid/stat") ?: continue
                    thread[tid] = ticks
                    lastThread[tid]?.let {
                        // This gives the fraction of one core, averaged with the previous sample.
                        // Example: 60 ticks at hz 100 over 1.0s is 0.6; with a previous 0.4 it
                        // becomes 0.5. A thread first seen in this sample gets no entry until the
                        // next scan.
                        busy[tid] = ((ticks - it) / hz / elapsed + (lastBusy[tid] ?: 0.0)) / 2
                    }
                }
            }
            lastThread = thread
            lastBusy = busy
            return busy
        }

        // utime+stime in ticks. Parse after the last ')' — comm can itself contain spaces
        // and parentheses; fields after it: [0]=state .. [11]=utime [12]=stime.
        private fun cpuTicks(path: String): Long? = try {
            File(path).readText().let { line ->
                val f = line.substring(line.lastIndexOf(')') + 2).split(' ')
                // The slice starts two characters past the last ')' to skip ") ", so f[0] is the
                // state field and f[11], f[12] are utime and stime, counted in clock ticks.
                f[11].toLong() + f[12].toLong()
            }
        } catch (e: Exception) {
            null
        }
    }
}
