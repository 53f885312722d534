/*
 * Keeps the guest's resolv.conf in step with the device's active network. publish writes the file
 * once on demand. start registers a default-network callback whose link changes go through the
 * same write, and stop unregisters it. attach replaces the ConnectivityManager used by later
 * publish, start and stop calls.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.util.Log
import com.taldevik.launcher.core.SessionPart
import java.io.File

/**
 * The guest's link to the device's network: the name servers of the active network, written to
 * the guest's /etc/resolv.conf under [root] ([publish]). Once [start]ed, each change of the
 * active network's link writes them again, until [stop].
 */
class LinuxNetworkLinkComponent(context: Context, private val root: File) : SessionPart() {
    private var connectivity: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Follows the network as [context] sees it. */
    fun attach(context: Context) {
        connectivity = context.getSystemService(ConnectivityManager::class.java)
    }

    /** Writes the active network's name servers; nothing while there is no network. */
    fun publish() {
        val cm = connectivity ?: return
        cm.getLinkProperties(cm.activeNetwork)?.let(::write)
    }

    override fun start() {
        val cm = connectivity ?: return
        val watch = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) = write(link)
        }
        // A refused registration is logged and leaves callback null, so stop has nothing to undo.
        runCatching { cm.registerDefaultNetworkCallback(watch) }
            .onSuccess { callback = watch }
            .onFailure { Log.w(TAG, "network changes not followed: $it") }
    }

    override fun stop() {
        callback?.let { watch -> runCatching { connectivity?.unregisterNetworkCallback(watch) } }
        callback = null
    }

    /**
     * Synchronized because publish and the callback thread can write at the same time.
     */
    @Synchronized
    private fun write(link: LinkProperties) {
        val servers = link.dnsServers.mapNotNull { it.hostAddress }
        // A link with no name servers leaves the previous file as it is.
        if (servers.isEmpty()) return
        val text = buildString {
            // Link domains come separated by commas, and the search line needs them separated by
            // spaces.
            link.domains?.takeIf { it.isNotBlank() }?.let { append("search ").append(it.replace(',', ' ')).append('\n') }
            // A scope suffix is cut off, e.g. fe80::1%wlan0 becomes fe80::1.
            servers.forEach { append("nameserver ").append(it.substringBefore('%')).append('\n') }
        }
        val target = File(root, "etc/resolv.conf")
        // Identical content is not rewritten.
        if (runCatching { target.readText() }.getOrNull() == text) return
        runCatching {
            target.parentFile?.mkdirs()
            val part = File(target.path + ".part")
            // Written to a .part sibling and then renamed over the target, so the guest reads
            // either the old file or the new one; a failed rename throws and is logged.
            part.writeText(text)
            check(part.renameTo(target))
        }.onFailure { Log.w(TAG, "could not write ${target.path}: $it") }
    }

    private companion object {
        const val TAG = "NetworkLink"
    }
}
