/*
 * Each event becomes one JSON object with a millisecond time, the event name and the fields, where
 * null is stored as JSON null. It is always logged, and it is appended to events.jsonl only while
 * SessionPaths reports a running session.
 */
package com.taldevik.launcher.session

import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * A trace of what happened during a session: one JSON line per event in the running session's
 * folder (events.jsonl), and the app log.
 */
object SessionEvents {
    private const val TAG = "SessionEvents"

    fun record(event: String, fields: Map<String, Any?> = emptyMap()) {
        val line = JSONObject().put("time", System.currentTimeMillis()).put("event", event)
        fields.forEach { (key, value) -> line.put(key, value ?: JSONObject.NULL) }
        Log.i(TAG, line.toString())
        val dir = SessionPaths.current() ?: return
        // A trace that cannot be written never disturbs the session.
        synchronized(this) {
            runCatching { File(dir, "events.jsonl").appendText(line.toString() + "\n") }
        }
    }
}
