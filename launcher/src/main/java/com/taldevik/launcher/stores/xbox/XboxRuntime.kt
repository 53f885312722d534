/*
 * Starts installed Xbox games through the Xodus service and tracks each start as a lease in a
 * shared table, so other code can ask whether a game is running. launch checks the sign-in, lets
 * go of stale leases, begins a lease, starts the service and then hands the lease to a daemon
 * thread that renews it every 30 seconds. When the process dies or renewal fails, that thread ends
 * the lease, and end releases the lease and closes its child.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.os.SystemClock
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File

/**
 * Installed Xbox games while they run: a game starts with the Xodus service, which serves its
 * licence and Xbox sign-in in the Linux guest ([launch]). Each start holds a lease
 * ([XboxLaunchLeases]) for the signed-in account and the session it runs in, renewed while the
 * service runs; a game with a lease [isActive], and its files and content are not changed then.
 */
object XboxRuntime {
    private const val RENEW_MS = 30_000L
    private val leases = XboxLaunchLeases(SystemClock::elapsedRealtime)

    fun isActive(id: String): Boolean = leases.active(id)

    /**
     * Starts the Xodus service for [game] and returns the lease token for [end]; throws the
     * message to show when it cannot start. Leases of another account or session are let go first.
     */
    fun launch(context: Context, game: InstalledStoreGame): String {
        val app = context.applicationContext
        val account = StoreAccounts.signedInAs(app, Store.XBOX) ?: error("Sign in to Xbox first.")
        val session = SessionState.sessionId.orEmpty()
        // A close that throws is dropped, so one bad old service cannot block the new start.
        leases.stale(account, session, SessionState.suspended).forEach { runCatching { it.close() } }
        val id = game.sidecar.id
        // The sidecar market is used only if it is exactly two capital letters: "GB" is kept,
        // while "gb" or "GBR" falls back to Xodus.market().
        val market = game.sidecar.extra["market"]?.takeIf { it.matches(Regex("[A-Z]{2}")) } ?: Xodus.market()
        val token = leases.begin(id, account, session)
        val view = XboxLaunchViews.create(app, id)
        val child = try {
            Xodus.start(
                app, listOf("launch", id, StoreInstallRoot.guestPathForXodus(app, game.folder), "--market", market),
                service = true, runtimeDirectory = File(app.filesDir, "xbox-runtime/$id"), launchDirectory = view,
            )
        } catch (e: Exception) {
            // A failed start undoes the lease and launch view made above before the error goes
            // out, so isActive does not report a game that never ran.
            leases.release(token)
            XboxLaunchViews.remove(view)
            throw e
        }
        leases.attach(token, child)
        Thread({
            // Each round passes the current sign-in and session to renew, so signing out or
            // changing session ends the loop as surely as the process exiting.
            while (child.process.isAlive &&
                leases.renew(token, id, StoreAccounts.signedInAs(app, Store.XBOX), SessionState.sessionId.orEmpty())
            ) {
                Thread.sleep(RENEW_MS)
            }
            end(token)
            StoresState.logLine("Xbox: $id ended")
        }, "xbox-lease").apply { isDaemon = true }.start()
        return token
    }

    /** Ends the start [token] and stops its service. */
    fun end(token: String) {
        // Only a lease that release gives back has a child to close; close errors are dropped.
        leases.release(token)?.let { runCatching { it.close() } }
    }
}
