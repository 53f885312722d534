package com.taldevik.launcher.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs shell commands as the `shell` user through the device's own adbd, reached over wireless
 * debugging, for settings an app cannot change itself. The app pairs its ADB key once with the
 * code Settings shows; later commands connect with that key.
 */
object WirelessAdbFix {
    private const val KEY_DIR = "adb"
    private const val PRIVATE_KEY = "adbkey"
    private const val PUBLIC_KEY = "adbkey.pub"

    /**
     * Pairs this app's ADB key with the pairing port [host]:[port] using the six-digit [code].
     * Throws [Adbd.PairingRejected] when the device refuses the code, and IOException when the
     * port cannot be reached.
     */
    suspend fun pair(context: Context, host: String, port: Int, code: String) {
        val app = context.applicationContext
        withContext(Dispatchers.IO) {
            Adbd.pair(Adbd.Endpoint(host, port), code.trim(), identity(app))
        }
    }

    /**
     * Runs [command] and returns what it printed. Blocks; throws when wireless debugging is off,
     * the key is not paired, or the command exits with a failure.
     */
    fun shell(context: Context, command: String): String {
        val app = context.applicationContext
        val endpoint = Adbd.connectEndpoint(app) ?: throw IOException("wireless debugging is off")
        val result = Adbd.shell(endpoint, identity(app), command)
        if (result.exitCode != 0) {
            throw IOException("`$command` exited with ${result.exitCode}: ${result.stderr.trim()}")
        }
        return result.stdout
    }

    /** The app's ADB key pair, made on first use and kept in the app's files. */
    @Synchronized
    private fun identity(context: Context): KeyPair {
        val dir = File(context.filesDir, KEY_DIR)
        val private = File(dir, PRIVATE_KEY)
        val public = File(dir, PUBLIC_KEY)
        val rsa = KeyFactory.getInstance("RSA")
        if (private.isFile && public.isFile) {
            runCatching {
                return KeyPair(
                    rsa.generatePublic(X509EncodedKeySpec(public.readBytes())),
                    rsa.generatePrivate(PKCS8EncodedKeySpec(private.readBytes())),
                )
            }
        }
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        dir.mkdirs()
        private.writeBytes(pair.private.encoded)
        public.writeBytes(pair.public.encoded)
        return pair
    }
}
