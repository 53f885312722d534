/*
 * Turns gamepad state into binary input packets and JSON control messages over four ordered WebRTC
 * data channels, and turns incoming rumble packets into callbacks. The constructor creates the
 * channels and registers observers. When the message channel opens, a handshake goes out. The
 * server's HandshakeAck then triggers authorization, gamepad announcements, the input loop,
 * configuration messages and a keyframe request. After that, a single scheduled thread calls tick
 * every 16 ms and on inputChanged, and it sends a packet only when the snapshot changed or 33 ms
 * passed.
 */
package com.taldevik.launcher.stores.xbox

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Состояние XboxNativePad → бинарные сообщения data-каналов xCloud
 * (`chat/control/input/message`).
 *
 * Раскладка буфера ввода (little-endian): заголовок [0] type u16, [2] sequence u32,
 * [6] timestamp мс double; далее [14] 1, [15] 0, [16] buttons, [18] lx, [20] ly,
 * [22] rx, [24] ry, [26] lt, [28] rt, [30] 1, [34] 1 (big-endian).
 * Rumble приходит каналом `input`: [0] = 0x80, [4] сила L в %, [5] сила R в %,
 * [8] длительность u16 LE.
 */
class XboxNativeProtocol(
    pc: PeerConnection,
    private val pad: XboxNativePad,
    private val log: (String) -> Unit,
    private val onRumble: (left: Float, right: Float, durationMs: Int) -> Unit,
    private val onServerDisconnect: () -> Unit,
) {
    /**
     * Each channel is ordered and carries its own subprotocol label; only the message and input
     * channels act on incoming data, and close tears down all four.
     */
    private val chat: DataChannel = pc.createDataChannel("chat", init("chatV1"))
    private val control: DataChannel = pc.createDataChannel("control", init("controlV1"))
    private val input: DataChannel = pc.createDataChannel("input", init("1.0"))
    private val message: DataChannel = pc.createDataChannel("message", init("messageV1"))

    /**
     * Having one thread means the periodic loop and the extra ticks from inputChanged queue behind
     * each other instead of overlapping.
     */
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "xcloud-input") }
    /**
     * This stays null until HandshakeAck starts input, and inputChanged does nothing while it is
     * null.
     */
    private var loop: ScheduledFuture<*>? = null
    /**
     * Every header advances this counter, whether for the ping or for an input packet; after
     * Int.MAX_VALUE it wraps negative, which putInt writes as the same 32 bits.
     */
    private var sequence = 0
    /**
     * lastSent and lastSentAt hold tick's deduplication state; lastSentAt is a System.nanoTime
     * reading that inputChanged also reads outside the lock.
     */
    private var lastSent: XboxNativePad.State? = null
    private var lastSentAt = 0L

    /** Выставляется после HandshakeAck от сервера. */
    @Volatile var handshakeDone = false
        private set

    init {
        // Only the message channel reacts to opening, because the handshake must start there.
        message.registerObserver(ChannelObserver(
            message, { onMessageOpen() }, { onMessageData(it) },
        ))
        control.registerObserver(ChannelObserver(control, {}, {}))
        input.registerObserver(ChannelObserver(input, {}, { onInputData(it) }))
        chat.registerObserver(ChannelObserver(chat, {}, {}))
    }

    private fun init(protocol: String) = DataChannel.Init().apply {
        ordered = true
        this.protocol = protocol
    }

    /**
     * Text frames are sent with binary=false; while the channel is not OPEN, the message is
     * dropped without error.
     */
    private fun send(channel: DataChannel, text: String) {
        if (channel.state() != DataChannel.State.OPEN) return
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(StandardCharsets.UTF_8)), false))
    }

    /**
     * Binary frames send the buffer's position to limit, so callers must flip after writing.
     */
    private fun send(channel: DataChannel, bytes: ByteBuffer) {
        if (channel.state() != DataChannel.State.OPEN) return
        channel.send(DataChannel.Buffer(bytes, true))
    }

    /** message-канал открыт → handshake. */
    private fun onMessageOpen() {
        log("message channel open, handshake")
        send(
            message,
            JSONObject()
                .put("type", "Handshake")
                .put("version", "messageV1")
                .put("id", "be0bfc6d-1e83-4c8a-90ed-fa8601c5a179")
                .put("cv", "0")
                .toString(),
        )
    }

    private fun onMessageData(buffer: DataChannel.Buffer) {
        // Malformed JSON throws here, and ChannelObserver.onMessage catches and logs it.
        val raw = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        val data = JSONObject(String(raw, StandardCharsets.UTF_8))
        // optString gives an empty string for a missing type, so unknown messages fall through and
        // are ignored.
        when (data.optString("type")) {
            "HandshakeAck" -> {
                handshakeDone = true
                log("handshake done")
                send(
                    control,
                    JSONObject()
                        .put("message", "authorizationRequest")
                        .put("accessKey", "YOUR_ACCESS_KEY")
                        .toString(),
                )
                // Gamepad 0 is added, removed and added again, with startInput and sendConfig
                // between; the channels receive these in exactly this order.
                gamepadChanged(0, true)
                gamepadChanged(0, false)
                // Setting loop here is what lets inputChanged start acting.
                startInput()
                sendConfig()
                gamepadChanged(0, true)
                send(
                    control,
                    JSONObject()
                        .put("message", "videoKeyframeRequested")
                        .put("ifrRequested", true)
                        .toString(),
                )
            }
            "Message", "TransactionStart" -> handleTransaction(data)
        }
    }

    /**
     * Серверные Transaction*-сообщения: подтверждаем разъединение по инициативе
     * сервера и закрываем диалоги системного UI.
     */
    private fun handleTransaction(data: JSONObject) {
        when (data.optString("target")) {
            "/streaming/sessionLifetimeManagement/serverInitiatedDisconnect" -> {
                // An empty string content is serialized by complete as the two-character JSON
                // string "".
                complete(data.optString("id"), "")
                onServerDisconnect()
            }
            "/streaming/systemUi/messages/ShowMessageDialog" -> {
                complete(data.optString("id"), JSONObject().put("Result", 0))
            }
            else -> Unit
        }
    }

    /**
     * The content field is always a string. String content is JSON-quoted, and anything else is
     * converted with toString, so JSONObject().put("Result", 0) becomes {"Result":0}.
     */
    private fun complete(id: String, content: Any) {
        val serialized =
            if (content is String) JSONObject.quote(content) else content.toString()
        send(message, JSONObject()
            .put("type", "TransactionComplete")
            .put("content", serialized)
            .put("id", id)
            .put("cv", "")
            .toString())
    }

    private fun gamepadChanged(index: Int, added: Boolean) {
        send(
            control,
            JSONObject()
                .put("message", "gamepadChanged")
                .put("gamepadIndex", index)
                .put("wasAdded", added)
                .toString(),
        )
    }

    /**
     * This only builds the envelope; callers send it. Each call gets a fresh random id, and the
     * content is nested as a JSON string rather than an object.
     */
    private fun sendConfigMsg(target: String, content: JSONObject): String =
        JSONObject()
            .put("type", "Message")
            .put("content", content.toString())
            .put("id", UUID.randomUUID().toString())
            .put("target", target)
            .put("cv", "")
            .toString()

    /**
     * The configuration messages go out in this order, and the dimensions are fixed at 1920x1080
     * whatever the display is.
     */
    private fun sendConfig() {
        val cfg = JSONObject()
            .put("version", JSONArray(listOf(0, 2, 0)))
            .put("systemUis", JSONArray())
        send(message, sendConfigMsg("/streaming/systemUi/configuration", cfg))
        send(message, sendConfigMsg(
            "/streaming/properties/clientappinstallidchanged",
            JSONObject().put("clientAppInstallId", "YOUR_CLIENT_APP_INSTALL_ID"),
        ))
        send(message, sendConfigMsg(
            "/streaming/characteristics/orientationchanged",
            JSONObject().put("orientation", 0),
        ))
        send(message, sendConfigMsg(
            "/streaming/characteristics/touchinputenabledchanged",
            JSONObject().put("touchInputEnabled", false),
        ))
        send(message, sendConfigMsg(
            "/streaming/characteristics/clientdevicecapabilities",
            JSONObject(),
        ))
        send(message, sendConfigMsg(
            "/streaming/characteristics/dimensionschanged",
            JSONObject()
                .put("horizontal", 1920).put("vertical", 1080)
                .put("preferredWidth", 1920).put("preferredHeight", 1080)
                .put("safeAreaLeft", 0).put("safeAreaTop", 0)
                .put("safeAreaRight", 1920).put("safeAreaBottom", 1080)
                .put("supportsCustomResolution", true),
        ))
    }

    /**
     * The header is 14 bytes (2 + 4 + 8), so size must be at least 14. The 15-byte ping leaves one
     * byte and the 38-byte input packet leaves 24. The timestamp is monotonic milliseconds from
     * nanoTime, not wall-clock time.
     */
    private fun header(type: Int, size: Int): ByteBuffer {
        val buf = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(type.toShort())
        buf.putInt(sequence++)
        buf.putDouble(System.nanoTime() / 1_000_000.0)
        return buf
    }

    private fun startInput() {
        // Сообщение type=8 с единичным байтом перед запуском цикла ввода.
        val ping = header(8, 15).apply {
            put(1.toByte())
            // flip sets the limit to the 15 written bytes and rewinds, as send requires.
            flip()
        }
        send(input, ping)
        // Постоянный цикл ~60 Гц (tick отсекает дубли); inputChanged шлёт tick сразу.
        loop = timer.scheduleWithFixedDelay({ runCatching { tick() } }, 16, 16, TimeUnit.MILLISECONDS)
    }

    /** Вызвать каждый раз когда поменялось состояние пада — внеочередной tick, если с отправки прошло >4 мс. */
    fun inputChanged() {
        // Calls before the handshake or before the loop starts are ignored.
        if (!handshakeDone || loop == null) return
        // The threshold is 4 ms in nanoseconds. The extra tick still applies tick's own duplicate
        // check.
        if (System.nanoTime() - lastSentAt > 4_000_000) {
            // runCatching keeps a throwing tick from surfacing out of the executor task, which for
            // the scheduled loop would also stop later runs.
            timer.execute { runCatching { tick() } }
        }
    }

    /**
     * Locking keeps snapshot, sequence and lastSent consistent if ticks ever run from more than
     * one thread.
     */
    @Synchronized
    private fun tick() {
        val s = pad.snapshot()
        val now = System.nanoTime()
        val last = lastSent
        // An unchanged state is resent only once 33 ms have passed. With 16 ms ticks, that means
        // roughly every third tick (16, 32, then 48 ms), which keeps a steady refresh.
        if (last != null && !s.differsFrom(last) && now - lastSentAt < 33_000_000L) return
        lastSent = s
        lastSentAt = now
        // 38 = 14 header + 2 flag bytes + 7 shorts (14) + two ints (8).
        val buf = header(2, 38)
        buf.put(1.toByte())
        buf.put(0.toByte())
        buf.putShort(s.buttons.toShort())
        buf.putShort(axis(s.lx))
        buf.putShort(axis(-s.ly)) // ось Y инвертируется
        buf.putShort(axis(s.rx))
        buf.putShort(axis(-s.ry))
        buf.putShort(trigger(s.lt))
        buf.putShort(trigger(s.rt))
        buf.putInt(1)
        // Only the final int is big-endian; the order is switched back so the buffer leaves in its
        // usual little-endian state.
        buf.order(ByteOrder.BIG_ENDIAN)
        buf.putInt(1)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.flip()
        send(input, buf)
    }

    /**
     * For example, 0.5 becomes 16383, and -1.5 becomes -49150, clamped to -32767; -32768 is never
     * produced.
     */
    private fun axis(v: Float): Short =
        (v * Short.MAX_VALUE).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /**
     * The bit pattern is read as unsigned 16 bits. For 0.75, 0xFFFF*0.75 gives 49151, stored as
     * the short -16385, which is the same bits. At 1 or above the result is 0xFFFF.
     */
    private fun trigger(v: Float): Short = when {
        v <= 0f -> 0
        v >= 1f -> (-1).toShort() // 65535 как u16
        else -> (v * 0xFFFF).toInt().toShort()
    }

    private fun onInputData(buffer: DataChannel.Buffer) {
        // Only absolute gets follow, so the buffer's position is not moved.
        val buf = buffer.data.order(ByteOrder.LITTLE_ENDIAN)
        // Packets shorter than 13 bytes, or with a first byte other than 0x80, are not rumble and
        // are ignored.
        if (buf.remaining() < 13) return
        if ((buf.get(0).toInt() and 0xFF) != 0x80) return
        // Percent becomes a fraction, so 50 gives 0.5; bytes above 100 give values above 1.
        val left = (buf.get(4).toInt() and 0xFF) / 100f
        val right = (buf.get(5).toInt() and 0xFF) / 100f
        // Masking reads the length as unsigned, so bytes FF FF give 65535 ms.
        val duration = buf.getShort(8).toInt() and 0xFFFF
        onRumble(left, right, duration)
    }

    fun close() {
        // cancel(false) lets a running tick finish; shutdownNow then stops the thread and drops
        // queued extra ticks.
        loop?.cancel(false)
        timer.shutdownNow()
        for (channel in listOf(chat, control, input, message)) {
            // Each channel is wrapped separately, so a failure on one does not skip closing the
            // rest.
            runCatching {
                channel.unregisterObserver()
                channel.close()
                channel.dispose()
            }
        }
    }

    /**
     * The class is inner so it can reach the protocol's log.
     */
    private inner class ChannelObserver(
        private val channel: DataChannel,
        private val onOpen: () -> Unit,
        private val onData: (DataChannel.Buffer) -> Unit,
    ) : DataChannel.Observer {
        /**
         * This flag ensures onOpen runs at most once, even if OPEN is reported again.
         */
        private var opened = false

        override fun onStateChange() {
            if (!opened && channel.state() == DataChannel.State.OPEN) {
                opened = true
                // Failures in handlers are logged and not rethrown into the WebRTC callback
                // thread.
                runCatching(onOpen).onFailure { log("channel open failed: ${it.message}") }
            }
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            runCatching { onData(buffer) }.onFailure { log("channel message failed: ${it.message}") }
        }

        override fun onBufferedAmountChange(previous: Long) = Unit
    }
}
