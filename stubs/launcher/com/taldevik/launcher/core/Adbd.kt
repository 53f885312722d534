/*
 * STAND-IN for the device's own adbd, the Android daemon behind Settings > Developer options >
 * Wireless debugging. On a device it advertises its pairing and connect ports over mDNS
 * (_adb-tls-pairing._tcp, _adb-tls-connect._tcp), checks a pairing code with ADB's SPAKE2-over-TLS
 * pairing protocol, and runs shell commands for paired keys over the ADB wire protocol. None of
 * that exists on this machine, so this object keeps one device in memory: what Settings shows
 * ([openPairing], [setWirelessDebugging]), the keys it has paired, and the `device_config` values
 * its shell reads and writes. Its app-facing members have the shape the launcher's code calls.
 */
package com.taldevik.launcher.core

import android.content.Context
import java.io.IOException
import java.security.KeyPair
import java.util.concurrent.ConcurrentHashMap

object Adbd {

    /** A port the device listens on. */
    data class Endpoint(val host: String, val port: Int)

    /** What a shell command left behind. */
    class ShellResult(val exitCode: Int, val stdout: String, val stderr: String)

    /** The device refused the pairing code. */
    class PairingRejected : IOException("the device refused the pairing code")

    private const val HOST = "localhost"

    @Volatile private var pairing: Pair<Endpoint, String>? = null
    @Volatile private var connect: Endpoint? = null
    private val paired: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var nextPort = 37_101

    /** `device_config` values, keyed "namespace/key". */
    val deviceConfig = ConcurrentHashMap<String, String>()

    // The device side: what the user does in Settings.

    /** The "Pair device with pairing code" dialog opens, showing [code]. */
    @Synchronized
    fun openPairing(code: String) {
        pairing = Endpoint(HOST, nextPort++) to code
    }

    @Synchronized
    fun closePairing() {
        pairing = null
    }

    @Synchronized
    fun setWirelessDebugging(on: Boolean) {
        connect = if (on) Endpoint(HOST, nextPort++) else null
        if (!on) pairing = null
    }

    /** Whether a key has been paired. */
    fun isPaired(identity: KeyPair): Boolean = id(identity) in paired

    /** Back to a device that never paired anything. */
    @Synchronized
    fun reset() {
        pairing = null
        connect = null
        paired.clear()
        deviceConfig.clear()
    }

    // The app side.

    /** The pairing port, while the pairing dialog is open. */
    fun pairingEndpoint(context: Context): Endpoint? = pairing?.first

    /** The connect port, while wireless debugging is on. */
    fun connectEndpoint(context: Context): Endpoint? = connect

    fun pair(endpoint: Endpoint, code: String, identity: KeyPair) {
        val open = pairing
        if (open == null || open.first != endpoint) throw IOException("connection refused: $endpoint")
        if (open.second != code) throw PairingRejected()
        paired += id(identity)
        // Settings closes the dialog once a device has paired.
        closePairing()
    }

    fun shell(endpoint: Endpoint, identity: KeyPair, command: String): ShellResult {
        if (connect != endpoint) throw IOException("connection refused: $endpoint")
        if (id(identity) !in paired) throw IOException("device unauthorized")
        // The command is cut at blanks only, with none of the quoting, pipes or chaining the
        // device's shell has. Any first word other than device_config is answered as not found,
        // though the device runs many more commands.
        val args = command.trim().split(Regex("\\s+"))
        if (args.firstOrNull() != "device_config") {
            return ShellResult(127, "", "/system/bin/sh: ${args.firstOrNull()}: inaccessible or not found\n")
        }
        val key = { "${args[2]}/${args[3]}" }
        // Only get, put and delete are known here. The device's device_config also lists and
        // resets, which this answers as an invalid command with exit code 1.
        return when (args.getOrNull(1)) {
            "get" -> ShellResult(0, (deviceConfig[key()] ?: "null") + "\n", "")
            "put" -> { deviceConfig[key()] = args[4]; ShellResult(0, "", "") }
            "delete" -> ShellResult(0, "Successfully deleted ${key()}\n".takeIf { deviceConfig.remove(key()) != null } ?: "", "")
            else -> ShellResult(1, "", "Invalid command: ${args.getOrNull(1)}\n")
        }
    }

    private fun id(identity: KeyPair): String = java.util.Base64.getEncoder().encodeToString(identity.public.encoded)
}
