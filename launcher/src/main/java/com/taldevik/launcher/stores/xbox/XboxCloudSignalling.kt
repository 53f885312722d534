/*
 * Sends the signalling requests for one cloud play session through XboxCloudSession.request and
 * returns each Reply, or a status-0 Reply holding an error message. start() must succeed first,
 * because it stores the session path that every later request is addressed under. sdp and ice post
 * their data and then poll the same route for the answer, and stop clears the path.
 */
package com.taldevik.launcher.stores.xbox

import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/** Xbox Cloud signalling requests for one cloud play session. */
class XboxCloudSignalling(
    private val session: XboxCloudSession.Session,
    private val titleId: String,
    private val settings: XboxCloudSettings
) {

    /**
     * Session route with its slashes trimmed, so "/$path/sdp" keeps single separators. It is
     * volatile so that a write by start() or stop() is seen on other threads.
     */
    @Volatile
    var path: String? = null
        private set

    /**
     * arg is used only by sdp and ice. An unrecognised name gets a status-0 Reply without any
     * network call.
     */
    fun op(op: String, arg: String = ""): XboxCloudSession.Reply = when (op) {
        "start" -> start()
        "sdp" -> sdp(arg)
        "ice" -> ice(arg)
        "keepalive" -> XboxCloudSession.request(session, "POST", "/$path/keepalive", "{}")
        "state" -> XboxCloudSession.request(session, "GET", "/$path/state")
        "connect" -> connect()
        else -> XboxCloudSession.Reply(0, "unknown request")
    }

    fun start(): XboxCloudSession.Reply {
        // An empty settings.language falls back to the device language tag. The timezone offset is
        // taken at the current instant, so +5:30 gives 19,800,000 / 60,000 = 330 minutes.
        val body = JSONObject()
            .put("clientSessionId", "")
            .put("titleId", titleId)
            .put("systemUpdateGroup", "")
            .put(
                "settings",
                JSONObject()
                    .put("nanoVersion", "V3;WebrtcTransport.dll")
                    .put("enableOptionalDataCollection", false)
                    .put("enableTextToSpeech", false)
                    .put("highContrast", 0)
                    .put("locale", settings.language.ifEmpty { Locale.getDefault().toLanguageTag() })
                    .put("useIceConnection", false)
                    .put(
                        "timezoneOffsetMinutes",
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
                    )
                    .put("sdkType", "web")
                    .put("osName", settings.osName)
            )
            .put("serverId", "")
            .put("fallbackRegionNames", JSONArray())
        val reply = XboxCloudSession.request(session, "POST", "/v5/sessions/cloud/play", body.toString())
        // Only a 2xx sets path, so a failed start leaves any earlier path in place. A 2xx body
        // without sessionPath makes getString throw.
        if (reply.status in 200..299) {
            path = JSONObject(reply.body).getString("sessionPath").trim('/')
        }
        return reply
    }

    fun connect(): XboxCloudSession.Reply {
        val token = session.userToken
            ?: return XboxCloudSession.Reply(0, "no cloud transfer token for this account")
        return XboxCloudSession.request(
            session, "POST", "/$path/connect", JSONObject().put("userToken", token).toString()
        )
    }

    fun sdp(offer: String): XboxCloudSession.Reply {
        val body = JSONObject()
            .put("messageType", "offer")
            .put("sdp", offer)
            .put("requestId", "1")
            .put("configuration", JSONObject()
                .put(
                    "chatConfiguration", JSONObject()
                        .put("bytesPerSample", 2)
                        .put("expectedClipDurationMs", 20)
                        .put("format", JSONObject().put("codec", "opus").put("container", "webm"))
                        .put("numChannels", 1)
                        .put("sampleFrequencyHz", 24000)
                )
                .put("chat", version(1, 1))
                .put("control", version(1, 3))
                .put("input", version(1, 9))
                .put("message", version(1, 1))
                .put("reliableinput", version(9, 9))
                .put("unreliableinput", version(9, 9)))
        val reply = XboxCloudSession.request(session, "POST", "/$path/sdp", body.toString())
        // A 2xx only means the offer was accepted, so the answer is fetched by polling. A failed
        // post is returned as is.
        return if (reply.status in 200..299) poll("/$path/sdp") else reply
    }

    fun ice(candidates: String): XboxCloudSession.Reply {
        // candidates must be JSON array text, or JSONArray throws before anything is sent.
        val reply = XboxCloudSession.request(
            session, "POST", "/$path/ice", JSONObject().put("candidates", JSONArray(candidates)).toString()
        )
        return if (reply.status in 200..299) poll("/$path/ice") else reply
    }

    fun stop(): XboxCloudSession.Reply? {
        // Clearing the path before the DELETE makes a second stop() return null. A request that
        // throws also yields null.
        val routed = path ?: return null
        path = null
        return runCatching { XboxCloudSession.request(session, "DELETE", "/$routed") }.getOrNull()
    }

    private fun version(min: Int, max: Int): JSONObject = JSONObject()
        .put("minVersion", min)
        .put("maxVersion", max)

    private fun poll(path: String): XboxCloudSession.Reply {
        // Up to 60 tries 500 ms apart, about 30 seconds in all. 204 means not ready yet, and any
        // other status is returned at once.
        repeat(60) {
            val reply = XboxCloudSession.request(session, "GET", path)
            if (reply.status != 204) return reply
            Thread.sleep(500)
        }
        return XboxCloudSession.Reply(0, "no answer from the cloud console")
    }
}
