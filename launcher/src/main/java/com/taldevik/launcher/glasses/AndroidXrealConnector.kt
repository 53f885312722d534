/*
 * Finds an Ethernet network that is not a VPN and has an on-link route to the XREAL host, then
 * opens a control socket and a report socket bound to that network and hands their streams out as
 * XrealChannels. Every socket opened is tracked in one shared set guarded by a single lock.
 * close() can then shut all of them at once. After close(), any later open fails with an
 * IOException.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

internal class AndroidXrealConnector(context: Context) : XrealConnector {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    private val address = InetAddress.getByName(XrealProtocol.HOST)
    private val lock = Any()
    private val sockets = mutableSetOf<Socket>()
    private var closed = false

    override fun connect(): XrealChannels {
        // Takes the first match in allNetworks order. If no network qualifies, it throws
        // XrealNetworkMissing before any socket is created.
        val network = manager.allNetworks.firstOrNull { candidate ->
            val capabilities = manager.getNetworkCapabilities(candidate)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not() &&
                manager.getLinkProperties(candidate)?.let { properties -> hasDirectRoute(properties, address) } == true
        } ?: throw XrealNetworkMissing()
        val control = openSocket(network, XrealProtocol.CONTROL_PORT)
        // If the report socket cannot open, the already connected control socket is released
        // before rethrowing, so no half-open pair stays tracked.
        val reportSocket =
            try {
                openSocket(network, XrealProtocol.REPORT_PORT)
            } catch (error: Exception) {
                release(control)
                throw error
            }
        return object : XrealChannels {
            override val controlInput = control.getInputStream()
            override val controlOutput = control.getOutputStream()
            override val reports = reportSocket.getInputStream()
            /**
             * Closing the channels releases only these two sockets. The connector itself stays
             * usable for another connect().
             */
            override fun close() {
                release(control)
                release(reportSocket)
            }
        }
    }

    private fun openSocket(network: Network, port: Int): Socket {
        val socket = Socket()
        // The closed check and the registration happen under the same lock, so a concurrent
        // close() either finds this socket in the set or makes this open fail.
        synchronized(lock) {
            if (closed) {
                socket.close()
                throw IOException("XREAL connection closed")
            }
            sockets += socket
        }
        // Reads block for at most 2 seconds and connecting waits at most 1.5 seconds. Any failure
        // here, including a timeout, releases the socket and rethrows.
        try {
            network.bindSocket(socket)
            socket.soTimeout = 2_000
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(address, port), 1_500)
            return socket
        } catch (error: Exception) {
            release(socket)
            throw error
        }
    }

    private fun release(socket: Socket) {
        synchronized(lock) {
            runCatching(socket::close)
            sockets.remove(socket)
        }
    }

    /**
     * Setting closed is permanent, so every later openSocket call closes its fresh socket and
     * throws.
     */
    override fun close() =
        synchronized(lock) {
            closed = true
            sockets.forEach { socket -> runCatching(socket::close) }
            sockets.clear()
        }

    companion object {
        /**
         * A route qualifies only if it has no gateway, a non-zero prefix and a destination
         * covering the address. A /24 on-link route containing the host passes; a /0 default route
         * is rejected.
         */
        internal fun hasDirectRoute(properties: LinkProperties, address: InetAddress): Boolean =
            properties.routes.any { route ->
                !route.hasGateway() && route.destination.prefixLength > 0 && route.matches(address)
            }
    }
}
