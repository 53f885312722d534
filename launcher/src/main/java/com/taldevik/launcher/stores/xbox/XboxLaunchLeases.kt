package com.taldevik.launcher.stores.xbox

import java.io.Closeable
import java.util.UUID

// Time-limited launch leases, at most one per game id, keyed by a random token.
// A lease may own a Closeable that is handed back when the lease is released or dropped.
class XboxLaunchLeases(private val now: () -> Long) {
    private data class Lease(
        val id: String,
        val account: String,
        val session: String,
        var expires: Long,
        var child: Closeable? = null,
    )

    private val leases = HashMap<String, Lease>()
    @Synchronized fun active(id: String) = leases.values.any { it.id == id }
    @Synchronized fun begin(id: String, account: String, session: String): String {
        check(!active(id)) { "This Xbox game is already starting or running." }
        val token = UUID.randomUUID().toString()
        // The lease starts with three minutes to reach the game; later renewals only add one
        // minute each.
        leases[token] = Lease(id, account, session, now() + 180_000)
        return token
    }
    /**
     * Returns false when the token is unknown, so the caller still owns the Closeable.
     */
    @Synchronized fun attach(token: String, child: Closeable) = leases[token]?.run { this.child = child } != null
    @Synchronized fun renew(token: String, id: String, account: String?, session: String?): Boolean {
        val lease = leases[token] ?: return false
        // A lease must match game, account and session and still be live; an expired one is not
        // revived here but left for stale to drop.
        if (lease.id != id || lease.account != account || lease.session != session || lease.expires <= now()) return false
        lease.expires = now() + 60_000; return true
    }
    @Synchronized fun release(token: String) = leases.remove(token)?.child

    // Drops leases of other accounts or sessions and expired ones; a suspended
    // session first gets its own leases extended so they survive.
    @Synchronized fun stale(account: String?, session: String?, suspended: Boolean): List<Closeable> {
        if (suspended) leases.values.filter { it.account == account && it.session == session }
            .forEach { it.expires = maxOf(it.expires, now() + 60_000) }
        // Matching leases of a suspended session are kept even if expired; all others go, and
        // their Closeables are returned for the caller to close.
        return leases.filterNot { (_, it) -> it.account == account && it.session == session &&
            (suspended || it.expires > now()) }.keys.mapNotNull { leases.remove(it)?.child }
    }
    /**
     * Returns the owned Closeables before emptying the map, so the caller can close them.
     */
    @Synchronized fun clear(): List<Closeable> =
        leases.values.mapNotNull { it.child }.also { leases.clear() }
}
