package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicReference

/**
 * Reads the Xbox gamertag through Xodus and saves it with the Xbox account.
 */
object XboxGamertag {

    private const val TIMEOUT_SECONDS = 75L

    /**
     * The credential generation a refresh was last attempted for; each
     * generation is tried at most once.
     */
    private val triedGeneration = AtomicReference<String?>(null)

    internal fun valid(value: String): Boolean =
        value.isNotEmpty() && value.length <= 64 && value.none(Char::isISOControl)

    /**
     * Reads the gamertag and stores it. Returns whether it succeeded.
     */
    fun refresh(app: Context, credentialGeneration: String? = null): Boolean =
        try {
            val gamertag = Xodus.run(
                app, listOf("profile", "--json"), TIMEOUT_SECONDS, credentialGeneration,
            ).optString("gamertag").trim()
            // Rejects an empty, over-64-character or control-character gamertag; the exception is
            // caught below and the call returns false.
            require(valid(gamertag))
            // Runs the write inside the credential lifecycle for this generation, so the
            // read-modify-write of the stored account belongs to the generation the gamertag was
            // fetched for.
            XboxCredentials.lifecycle(app, credentialGeneration) {
                val credentials = StoreAccounts.read(app, Store.XBOX)
                    ?: error("Xbox credentials missing")
                credentials.put("gamertag", gamertag)
                StoreAccounts.write(app, Store.XBOX, credentials)
            }
            StoresState.logLine("Xbox: gamertag read")
            true
        } catch (e: Exception) {
            StoresState.logLine("Xbox: gamertag unavailable (${XboxLoginActivity.failure(e)})")
            false
        }

    /**
     * Fetches a missing gamertag on a background thread, once per credential
     * generation.
     */
    fun ensure(app: Context) {
        Thread({
            try {
                // Reads the current generation so both the once-only check and the refresh use the
                // same value.
                val credentialGeneration = XboxCredentials.lifecycle(app) { it }
                val credentials = StoreAccounts.read(app, Store.XBOX)
                // Only when no gamertag is saved yet.
                if (credentials?.optString("gamertag").isNullOrBlank() &&
                    shouldTryRefresh(credentialGeneration) &&
                    refresh(app, credentialGeneration)
                ) {
                    // Only a refresh that saved a gamertag triggers a state refresh.
                    StoresState.refresh(app)
                }
            } catch (e: Throwable) {
                // Best-effort: failures are only logged.
                StoresState.logLine("Xbox: gamertag check failed (${e.javaClass.simpleName})")
            }
        }, "xbox-gamertag").start()
    }

    /**
     * Atomically records this generation and returns true only for the first caller to see it;
     * repeat calls for the same generation get false, so concurrent ensure threads cannot both
     * refresh.
     */
    internal fun shouldTryRefresh(generation: String): Boolean =
        triedGeneration.getAndUpdate { current -> if (current == generation) current else generation } !=
            generation
}
