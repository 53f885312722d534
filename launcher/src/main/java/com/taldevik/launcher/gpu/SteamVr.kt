/*
 * Drives a VR runtime in the guest through AgentGuest calls whose JSON carries kind "vr", and
 * turns the answers into a Status or a success flag. status() and run() wrap each call in
 * runCatching, so any failure or timeout yields UNAVAILABLE or false. parse() and succeeded() only
 * read the answer object. shouldPoll() and autoAction() are pure decisions for a caller that
 * tracks the request, loading and tried flags between polls.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.agent.AgentGuest
import org.json.JSONObject

object SteamVr {
    const val APP_ID = "250820"

    private const val STATUS_TIMEOUT_MS = 10_000L
    private const val ACTION_TIMEOUT_MS = 40_000L

    enum class Status { UNAVAILABLE, NOT_INSTALLED, INSTALLING, READY, RUNNING }

    /**
     * Polling continues while any flag is set, or while the last status is RUNNING or INSTALLING;
     * a null status with every flag false stops it.
     */
    internal fun shouldPoll(
        status: Status?,
        cardboardEnabled: Boolean,
        pictureSwitched: Boolean,
        glassesControl: Boolean,
        requested: Boolean,
    ): Boolean = requested || cardboardEnabled || pictureSwitched || glassesControl ||
        status == Status.RUNNING || status == Status.INSTALLING

    /** The action to take on its own for a requested VR session, or null for none. */
    internal fun autoAction(
        status: Status,
        requested: Boolean,
        loading: Boolean,
        steamSession: Boolean,
        startTried: Boolean,
        installTried: Boolean,
    ): String? {
        // Nothing happens on its own unless a session is requested, not loading, in a Steam
        // session and start was not yet tried; for example, READY with startTried true gives null.
        if (!requested || loading || !steamSession || startTried) return null
        return when (status) {
            Status.READY -> "start"
            // Install is attempted only once.
            Status.NOT_INSTALLED -> "install".takeIf { !installTried }
            else -> null
        }
    }

    fun status(context: Context): Status = runCatching {
        parse(AgentGuest.call(context, JSONObject().put("kind", "vr").put("action", "status"), STATUS_TIMEOUT_MS))
    }.getOrDefault(Status.UNAVAILABLE)

    fun run(context: Context, action: String): Boolean = runCatching {
        // Any other action makes require throw, which runCatching turns into false.
        require(action in setOf("install", "start", "stop"))
        succeeded(action, AgentGuest.call(context, JSONObject().put("kind", "vr").put("action", action), ACTION_TIMEOUT_MS))
    }.getOrDefault(false)

    /** Whether the agent's answer reports the action as done (for install: started). */
    fun succeeded(action: String, answer: JSONObject): Boolean =
        answer.optBoolean("ok", false) && if (action == "install") answer.optBoolean("started", false) else answer.optInt("exitCode", -1) == 0

    /** Pure interpretation of one status answer from the agent. */
    fun parse(answer: JSONObject): Status {
        // The checks run in this order, so "installing" wins over a missing driver, and a missing
        // exitCode counts as 0 here but as -1 in succeeded().
        if (!answer.optBoolean("ok", false)) return Status.UNAVAILABLE
        if (answer.optInt("exitCode", 0) != 0) return Status.UNAVAILABLE
        if (answer.optBoolean("installing")) return Status.INSTALLING
        if (!answer.optBoolean("driver")) return Status.UNAVAILABLE
        if (!answer.optBoolean("installed")) return Status.NOT_INSTALLED
        return if (answer.optBoolean("running")) Status.RUNNING else Status.READY
    }

}
