/*
 * Answers ContentProvider.call from the app's other processes. "stop" sets
 * SessionState.stopRequested, which SessionActivity's session-stop thread polls. "state" reports
 * from SessionState.running. Any other method gives null, and the table operations are empty
 * stubs.
 */
package com.taldevik.launcher.agent

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.taldevik.launcher.session.SessionState
import org.json.JSONObject

/**
 * The app's own agent (`content://<package>.agent`), called from its other processes: "stop" asks the running
 * session to end; "state" answers, as JSON under "json", the session's phase: RUNNING, or IDLE once none runs.
 */
class AgentProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "stop" -> Bundle().also { SessionState.stopRequested = true }
        "state" -> Bundle().apply {
            val phase = if (SessionState.running) "RUNNING" else "IDLE"
            // A running session gives {"session":{"phase":"RUNNING"}}; with none running, the
            // phase is "IDLE".
            putString("json", JSONObject().put("session", JSONObject().put("phase", phase)).toString())
        }
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
