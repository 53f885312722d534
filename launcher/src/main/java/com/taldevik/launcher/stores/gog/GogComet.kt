/*
 * Runs a helper binary from an add-on pack inside the Linux runtime to pick up GOG achievement
 * unlocks during a session. begin opens a session generation. prepare stages the binary, writes
 * the allowed client ids, starts the helper with credentials on stdin and waits for its ready
 * line. end or stop shuts it down, and all of these hold one lock. A reader thread parses the
 * helper's marker lines and acts only while its process is still the current one. Outcomes flow
 * through report into the observable status, the log and session events.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.os.Environment
import android.system.OsConstants
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.AchievementNotifications
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object GogComet {
    private const val TAG = "GogComet"
    private const val DIR = "/usr/local/lib/taldevik-comet"
    private const val BIN = "$DIR/comet"

    /**
     * Guards the fields below; the reader thread touches process and gamesByClient without it.
     */
    private val lock = Any()
    /**
     * True from begin until a matching end; while false, prepare answers no-session.
     */
    private var accepting = false
    /**
     * Session id captured by begin; end acts only for this id, and prepare needs it to equal the
     * current session id.
     */
    private var generation: String? = null
    /**
     * Session the running helper was started under; unlock lines are delivered only while it still
     * equals the current session.
     */
    private var session: String? = null
    @Volatile private var process: Process? = null
    /**
     * Pid from the helper's ready line, -1 when none; it is signalled only while its /proc start
     * time still matches started.
     */
    private var pid = -1
    private var started: String? = null
    private var account = ""
    /**
     * Client id to sidecar, replaced by each publishPolicy call and read by the reader thread to
     * attach unlocks to a game.
     */
    @Volatile private var gamesByClient: Map<String, StoreGameSidecar> = emptyMap()
    var status by mutableStateOf("off")
        private set
    fun enabled(context: Context) = GogPrefs.get(context).getBoolean("achievements", false)
    fun setEnabled(context: Context, on: Boolean) {
        GogPrefs.get(context).edit().putBoolean("achievements", on).apply()
        if (on) AddonPack.COMET.ensure(context)
    }

    /**
     * Copies the pack's files under DIR in the runtime root. If the pack is missing, it requests
     * it and returns false, which prepare turns into not-installed. Each file is written under a
     * .staged name, made executable and renamed into place. The version file is written last, so
     * an interrupted run is repeated next time.
     */
    private fun stage(context: Context): Boolean {
        if (!AddonPack.COMET.installed(context)) { AddonPack.COMET.ensure(context); return false }
        val dir = AddonPack.COMET.dir(context)
        val root = File(LinuxRuntime.rootDir(context), DIR.removePrefix("/")); val version = File(dir, "version").readText()
        // A missing or unreadable staged version counts as different and forces a copy.
        if (runCatching { File(root, "version").readText() }.getOrNull() == version) return true
        root.mkdirs()
        // Only plain files are copied, skipping the version and .complete markers.
        dir.listFiles()?.filter { it.isFile && it.name != "version" && it.name != ".complete" }?.forEach { source ->
            val staged = File(root, "${source.name}.staged")
            source.inputStream().use { input -> staged.outputStream().use { input.copyTo(it) } }; staged.setExecutable(true, false)
            if (!staged.renameTo(File(root, source.name))) error("Check failed.")
        }
        File(root, "version").writeText(version); return true
    }

    /**
     * Stops any earlier helper, opens acceptance for the current session id and returns
     * AchievementNotifications.begin's result.
     */
    fun begin(): Boolean = synchronized(lock) {
        stopLocked(); accepting = true; generation = SessionState.sessionId
        AchievementNotifications.begin(generation)
    }

    /**
     * Stops the helper before change runs, so the next prepare cannot reuse it and starts one with
     * fresh credentials.
     */
    fun replaceAccount(change: () -> Unit) = synchronized(lock) { stopLocked(); AchievementNotifications.begin(generation); change() }

    fun stop() = synchronized(lock) { stopLocked() }

    fun end(expected: String) {
        synchronized(lock) {
            // A stale caller whose id isn't the current generation changes nothing.
            if (generation != expected) return
            accepting = false
            stopLocked()
            AchievementNotifications.end(expected)
            generation = null
        }
    }

    private fun report(value: String) {
        StoresState.post { status = value }
        Log.i(TAG, value)
        SessionEvents.record("gog.achievements", mapOf("status" to value))
    }

    /**
     * Maps numeric client ids to sidecars of installed GOG games with achievements on, publishes
     * the map and writes its keys as a JSON array to clients.json, which the helper gets as
     * COMET_ALLOWED_CLIENTS. With the feature off, both are empty. The temp-then-rename write
     * replaces the file whole.
     */
    private fun publishPolicy(context: Context): File {
        val dir = File(context.filesDir, "gog-achievements").apply { mkdirs() }
        val games: Map<String, StoreGameSidecar> = if (!enabled(context)) emptyMap() else StoreInstallRoot.gameFolders(context).mapNotNull { game ->
            val sidecar = StoreGameSidecar.read(game)?.takeIf { it.store == Store.GOG && it.achievements }
                ?: return@mapNotNull null
            // A stored client_id_<id> wins over goggame-<id>.info; e.g. game 12 with stored "345"
            // contributes "345". Non-numeric ids are dropped, and for duplicates toMap keeps the
            // later game.
            val clientId = GogPrefs.get(context).getString("client_id_${sidecar.id}", null)
                ?: runCatching { JSONObject(File(game, "goggame-${sidecar.id}.info").readText()).optString("clientId") }.getOrNull()
            clientId?.takeIf { it.matches(Regex("[0-9]+")) }?.let { it to sidecar }
        }.toMap()
        gamesByClient = games; val output = File(dir, "clients.json"); val temp = File(dir, "clients.json.tmp")
        temp.writeText(JSONArray(games.keys.toList()).toString()); if (!temp.renameTo(output)) error("Check failed."); return output
    }

    /**
     * Checks in order: open session, installed GOG game, feature and game flag, credentials, a
     * reusable helper. It then stages and starts a new helper, answering with ok, ready and
     * reason.
     */
    fun prepare(context: Context, id: String): JSONObject = synchronized(lock) {
        if (!accepting || !SessionState.running || generation != SessionState.sessionId)
            return reply(false, "no-session")
        val game = StoreInstallRoot.gameFolders(context).firstNotNullOfOrNull { folder ->
            StoreGameSidecar.read(folder)?.takeIf { it.store == Store.GOG && it.id == id }
        } ?: return reply(false, "no-game")
        // Runs before the on/off check, so even a refused call rewrites clients.json and
        // gamesByClient.
        val clients = publishPolicy(context)
        if (!enabled(context) || !game.achievements) return reply(false, "off")
        // With no credentials, an unavailable account store or a stored refresh token gives
        // credentials-unavailable; otherwise sign-in-needed.
        val credentials = GogAuth.cometCredentials(context) ?: return reply(
            false, if (StoreAccounts.isUnavailable(Store.GOG)) "credentials-unavailable"
            else if (StoreAccounts.read(context, Store.GOG)?.optString("refresh_token")
                    ?.isNotEmpty() == true
            ) "credentials-unavailable"
            else "sign-in-needed"
        )
        // Rechecked after the credential lookup in case the session ended or changed meanwhile.
        if (!SessionState.running || generation != SessionState.sessionId)
            return reply(false, "no-session")
        val user = credentials.getString("user_id")
        // Reuse needs the same user, the same session and a matching pid start time; this reply
        // bypasses reply, so nothing is reported.
        if (process?.isAlive == true && account == user && session == SessionState.sessionId &&
            identity(pid) == started
        ) return JSONObject().put("ok", true).put("ready", true).put("reason", "ready")
        stopLocked()
        if (!runCatching { stage(context) }.onFailure { Log.w(TAG, "staging failed", it) }
                .getOrDefault(false)
        ) return reply(
            false,
            "not-installed"
        )
        if (!File(LinuxRuntime.rootDir(context), BIN.removePrefix("/")).isFile) return reply(
            false,
            "not-installed"
        )
        val state = File(context.filesDir, "gog-achievements").apply { mkdirs() }
        val ready = CountDownLatch(1)
        val command = LinuxRuntime.command(
            context, null, null, Environment.getExternalStorageDirectory(),
            listOf(
                "/usr/bin/env", "HOME=/root", "XDG_DATA_HOME=${state.path}/data",
                "XDG_CONFIG_HOME=${state.path}/config", "COMET_LOG=off",
                "COMET_ALLOWED_CLIENTS=${clients.path}", BIN, "--credentials-stdin"
            )
        )
        // Merging stderr lets the reader see every line on either stream.
        val builder = ProcessBuilder(command).redirectErrorStream(true)
        val environment = builder.environment()
        // Inherited loader variables are dropped; LD_LIBRARY_PATH returns below only if the
        // runtime gives a non-empty path.
        environment.remove("LD_PRELOAD")
        environment.remove("LD_AUDIT")
        environment.remove("LD_LIBRARY_PATH")
        environment["PROOT_LOADER"] = LinuxRuntime.prootLoader(context).path
        environment["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(context).path
        if (SessionPrefs.prootNoSeccomp(context)) environment["PROOT_NO_SECCOMP"] = "1"
        LinuxRuntime.prootLibraryPath(context)
            .takeIf { it.isNotEmpty() }
            ?.let { environment["LD_LIBRARY_PATH"] = it }
        try {
            // Here started is the Process, while this.started is the identity string. The fields
            // are set before the reader starts so its checks match this helper.
            val started = builder.start(); process = started; account = user
            session = SessionState.sessionId
            Thread({
                runCatching {
                    started.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            when {
                                // A pid above 1 records pid and start time and releases prepare;
                                // any other value is ignored.
                                line.startsWith("TALDEVIK_COMET_READY:") -> line.substringAfter(':')
                                    .toIntOrNull()?.takeIf { it > 1 }
                                    ?.also {
                                        if (process !== started) return@also
                                        pid = it; this.started = identity(it); ready.countDown()
                                    }

                                line.startsWith("TALDEVIK_COMET_UNLOCKED:") -> {
                                    if (process !== started) return@forEach
                                    val payload = runCatching {
                                        JSONObject(
                                            line.substringAfter(
                                                ':'
                                            )
                                        )
                                    }.getOrNull()
                                    // An unknown client_id or unparsable payload leaves game or
                                    // unlock null, and nothing is delivered.
                                    val game = payload?.optString("client_id")
                                        ?.let(gamesByClient::get)
                                    val unlock = payload?.let {
                                        AchievementNotifications.parse(it, game?.title.orEmpty())
                                    }
                                    val hookNonce = session
                                    if (game != null && unlock != null && hookNonce != null && hookNonce == SessionState.sessionId && SessionState.running) {
                                        report("unlocked-locally")
                                        AchievementNotifications.unlock(
                                            hookNonce,
                                            unlock
                                        )
                                        SessionEvents.record(
                                            "achievement.unlocked", mapOf(
                                                "store" to "gog",
                                                "gameId" to game.id,
                                                "achievementId" to unlock.id
                                            )
                                        )
                                    }
                                }

                                line == "TALDEVIK_COMET_PENDING" -> {
                                    if (process === started) {
                                        report(
                                            "pending-upload"
                                        )
                                    }
                                }

                                line.startsWith("TALDEVIK_COMET_UPLOADED:") -> {
                                    if (process !== started) return@forEach
                                    // Only a count above zero reports uploaded and invalidates
                                    // cached achievements.
                                    val count = line.substringAfter(':').toIntOrNull()
                                    if (count != null && count > 0) {
                                        report("uploaded"); StoresState.post { StoreAchievements.invalidate() }
                                    }
                                }
                            }
                        }
                    }
                }
                // Stream end or a read error means the helper is gone, and the latch opens so
                // prepare needn't wait five seconds.
                if (process === started) report("service-unavailable")
                ready.countDown()
            }, "gog-comet-output").start()
            // use closes stdin after the JSON, so the helper sees end of input.
            started.outputStream.bufferedWriter().use { it.write(credentials.toString()) }
            // The latch also opens when the reader ends, so success also requires a valid pid, a
            // start time and a live process.
            if (!ready.await(5, TimeUnit.SECONDS) || pid <= 1 || this.started == null || !started.isAlive) {
                stopLocked(); return reply(false, "service-unavailable")
            }
            return reply(true, "ready")
        } catch (e: Exception) {
            // A start failure stops whatever was started and answers service-unavailable.
            stopLocked(); return reply(false, "service-unavailable")
        }
    }

    private fun reply(ready: Boolean, reason: String): JSONObject {
        report(reason)
        return JSONObject().put("ok", ready).put("ready", ready).put("reason", reason)
    }

    // Start time of the process from /proc, used to tell the helper apart from a reused pid.
    private fun identity(value: Int): String? =
        if (value <= 1) null else runCatching {
            // After the last ') ', index 19 is stat field 22, the start time. Cutting there skips
            // a command name with spaces; any read failure gives null.
            File("/proc/$value/stat").readText().substringAfterLast(") ").split(' ')[19]
        }
            .getOrNull()

    /**
     * No recorded process means no action. Signals go to pid only if its start time still matches:
     * first SIGINT, then after five seconds without exit SIGTERM and destroy. All helper fields
     * are then reset.
     */
    private fun stopLocked() {
        val active = process ?: return
        if (started != null && identity(pid) == started) android.os.Process.sendSignal(pid, OsConstants.SIGINT)
        if (!active.waitFor(5, TimeUnit.SECONDS)) {
            if (started != null && identity(pid) == started) android.os.Process.sendSignal(
                pid,
                OsConstants.SIGTERM
            )
            active.destroy()
        }
        process = null; pid = -1; started = null; account = ""; session = null
        report("stopped")
    }
}
