package com.taldevik.launcher.glasses

/**
 * VITURE HID wire format, carried in 64-byte frames.
 *
 * Frame: FF FE | chk(u16 LE = CRC16-CCITT over bytes[4..4+len+1]) | len(u16 LE = payload+12)
 *        | msgId(u16 LE @ offset 14) | 2 pad | payload[] @ offset 18.
 */
object VitureProtocol {

    const val VENDOR_ID = 0x35CA
    const val PRO2_PRODUCT_ID = 0x1301

    // Magic FF FD/FC/FE.
    const val MAGIC_REPORT = 0xFD // firmware → host reports
    const val MAGIC_IMU = 0xFC // IMU stream
    const val MAGIC_COMMAND = 0xFE // host → device command

    /**
     * Every frame built or accepted is exactly this size, so the payload can hold at most 64 - 18
     * = 46 bytes.
     */
    const val PACKET_SIZE = 64
    /**
     * Payload offset: magic, checksum and length take bytes 0..5, msgId sits at 14..15, and two
     * pad bytes follow.
     */
    private const val HEADER = 18

    // Messages we use
    const val MSG_DISPLAY = 8
    const val MSG_GET_DISPLAY = 7
    const val MSG_BRIGHTNESS = 6
    const val MSG_GET_BRIGHTNESS = 5
    const val MSG_VOLUME = 51
    const val MSG_GET_VOLUME = 50
    const val MSG_FILM = 14
    const val MSG_IMU_RATE = 24 // payload [3]=240Hz
    const val MSG_IMU = 21
    const val MSG_GET_IMU = 23

    // Command events (report after a command)
    const val EVENT_BRIGHTNESS = 0x301
    const val EVENT_DISPLAY = 0x302
    const val EVENT_VOLUME = 0x304
    const val EVENT_DISPLAY_STEP = 0x30D

    const val IMU_RATE_240 = 3

    enum class Family { ONE, PRO, LUMA, ULTRA, BEAST, PRO2 }

    /**
     * A recognised VITURE device. Unless told otherwise, Ultra, Beast and Pro 2 are marked as
     * needing the VITURE SDK.
     */
    class Model(
        override val name: String,
        val family: Family,
        val needsSdk: Boolean = family == Family.ULTRA || family == Family.BEAST || family == Family.PRO2,
    ) : GlassesModel {
        /**
         * A Pro 2 opened without the SDK reports no hardware controls; with the SDK it behaves
         * like the other families.
         */
        override val hardwareControls: Boolean get() = !directPro2

        override val supportsDisplayModeControl: Boolean get() = !directPro2

        /** Eye-buffer height selects the 16:10 2D/SBS modes (Luma and up). */
        val tall: Boolean get() = family == Family.LUMA || family == Family.ULTRA || family == Family.BEAST

        /** 90Hz SBS modes exist on Ultra only. */
        override val sbs90: Boolean get() = family == Family.ULTRA

        /** A Pro 2 driven without the SDK has no hardware, display-mode, brightness or volume controls. */
        private val directPro2: Boolean get() = family == Family.PRO2 && !needsSdk

        /**
         * Only non-tall families map a display step to a mode; tall families always get null here.
         */
        override fun modeForStep(step: Int): Int? = when {
            tall -> null
            step == 1 -> 49
            step == 2 -> 51
            step == 3 -> 52
            step == 4 -> 50
            else -> null
        }

        override val controllable: Boolean get() = true

        /**
         * Zero means the control is absent, which is the case for a Pro 2 without the SDK.
         */
        override val brightnessMax: Int get() = if (directPro2) 0 else 8
        override val volumeMax: Int get() = if (directPro2) 0 else if (family == Family.BEAST) 15 else 8

        override val resolutions: List<GlassesResolution>
            get() = buildList {
                add(GlassesResolution(1920, 1080))
                if (tall) add(GlassesResolution(1920, 1200))
            }

        /** Every family but the Pro 2 has a sunblock. */
        override val hasSunblock: Boolean get() = family != Family.PRO2

        override val diagonalFovDeg: Float
            get() = when (family) {
                Family.ONE -> 43f
                Family.PRO -> 46f
                Family.ULTRA, Family.PRO2, Family.LUMA -> 50f
                Family.BEAST -> 58f
            }

        override fun mode(hz: Int, sbs: Boolean): Int = mode(hz, sbs, null)

        override fun mode(hz: Int, sbs: Boolean, resolution: GlassesResolution?): Int {
            // A tall family uses the 16:10 modes unless an explicitly listed resolution other than
            // 1200 lines is asked for; null or an unlisted resolution falls back to 16:10.
            val wide = tall &&
                (resolution == null || resolution !in resolutions || resolution.height == 1200)
            return if (wide && sbs) {
                // A 90Hz SBS request drops to 60Hz SBS on any family without sbs90.
                if (hz >= 90 && sbs90) 69 else 66
            } else if (wide) {
                // Rates are floored to the nearest supported tier, so 100Hz yields the 90Hz mode
                // and 60Hz or lower the base mode.
                if (hz >= 120) 68 else if (hz >= 90) 67 else 65
            } else if (sbs) {
                if (hz >= 90 && sbs90) 53 else 50
            } else {
                if (hz >= 120) 52 else if (hz >= 90) 51 else 49
            }
        }
    }

    /** Map a driver market-name string to a VITURE model, or null if it is not known. */
    fun sdkModel(marketName: String): Model? {
        val family = when (marketName) {
            "Beast" -> Family.BEAST
            "Luma Ultra" -> Family.ULTRA
            "Luma", "Luma Pro", "Luma Cyber" -> Family.LUMA
            "Pro 2" -> Family.PRO2
            "Pro" -> Family.PRO
            "One", "Lite" -> Family.ONE
            else -> return null
        }
        return Model("VITURE $marketName", family)
    }

    /**
     * Map a USB product ID to a VITURE model. [productName] is the USB iProduct string; once
     * trimmed and stripped of a trailing " Glasses", it replaces the PID's name if it starts
     * with "VITURE".
     */
    fun model(productId: Int, productName: String?): Model? {
        // The Pro 2 PID is matched first and marked as not needing the SDK, overriding the family
        // default.
        if (productId == PRO2_PRODUCT_ID) return Model("VITURE Pro 2", Family.PRO2, needsSdk = false)
        val family = when (productId) {
            0x1011, 0x1013, 0x1015, 0x1017, 0x101B -> Family.ONE
            0x1019, 0x101D -> Family.PRO
            0x1101, 0x1104 -> Family.ULTRA
            0x1121, 0x1131, 0x1141, 0x1151 -> Family.LUMA
            0x1201, 0x1211 -> Family.BEAST
            else -> return null
        }
        // The family match above already returned for unknown PIDs, so the else branch here only
        // covers the Beast IDs.
        val base = when (productId) {
            0x1011, 0x1013, 0x1017 -> "VITURE One"
            0x1015, 0x101B -> "VITURE One Lite"
            0x1019 -> "VITURE Pro"
            0x101D -> "VITURE Pro XR"
            0x1101, 0x1104 -> "VITURE Luma Ultra"
            0x1121, 0x1141, 0x1151 -> "VITURE Luma Pro"
            0x1131 -> "VITURE Luma"
            else -> "VITURE Beast"
        }
        // An unrecognised name and no name at all are the same case.
        val name = productName?.trim()?.removeSuffix(" Glasses")
            ?.takeIf { it.startsWith("VITURE", ignoreCase = true) } ?: base
        return Model(name, family)
    }

    /**
     * Table-driven MSB-first CRC: each entry is the 16-bit remainder of one byte shifted through
     * poly 0x1021.
     */
    private val CRC_TABLE = IntArray(256).also { table ->
        for (i in 0 until 256) {
            var crc = i shl 8
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            table[i] = crc and 0xFFFF
        }
    }

    /** CRC16-CCITT, init 0, poly 0x1021, no final xor. */
    fun crc16(data: ByteArray, offset: Int, length: Int): Int {
        var crc = 0
        for (i in offset until offset + length) {
            // Masking to 16 bits after each step keeps the shifted Int from carrying bits into
            // later table lookups.
            crc = (crc shl 8) xor CRC_TABLE[((crc ushr 8) xor (data[i].toInt() and 0xFF)) and 0xFF]
            crc = crc and 0xFFFF
        }
        return crc
    }

    /** Build one 64-byte packet carrying [msgId] and [payload]. */
    fun packet(msgId: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        require(payload.size <= PACKET_SIZE - HEADER)
        val p = ByteArray(PACKET_SIZE)
        p[0] = 0xFF.toByte()
        p[1] = 0xFE.toByte()
        // The length field counts the payload plus the 12 bytes from offset 6 to the payload
        // start, so an empty payload gives 12.
        val len = payload.size + 12
        p[4] = (len and 0xFF).toByte()
        p[5] = ((len shr 8) and 0xFF).toByte()
        p[14] = (msgId and 0xFF).toByte()
        p[15] = ((msgId shr 8) and 0xFF).toByte()
        System.arraycopy(payload, 0, p, HEADER, payload.size)
        // The CRC spans the length field through the payload end: 4 + len + 2 = payload end, e.g.
        // len 12 covers bytes 4..17.
        val csum = crc16(p, 4, len + 2)
        p[2] = (csum and 0xFF).toByte()
        // The checksum is written last because it covers bytes filled in above.
        p[3] = ((csum shr 8) and 0xFF).toByte()
        return p
    }

    class Frame(val magic: Int, val msgId: Int, val payload: ByteArray, val crcOk: Boolean)

    /** Parse one received 64-byte report. Returns null if it isn't a valid frame. */
    fun parse(buf: ByteArray, size: Int): Frame? {
        /**
         * A frame must hold the full header before any field can be read.
         */
        if (size < HEADER || size > buf.size) return null
        if (buf[0].toInt() and 0xFF != 0xFF) return null
        val magic = buf[1].toInt() and 0xFF
        if (magic != MAGIC_REPORT && magic != MAGIC_IMU && magic != MAGIC_COMMAND) return null
        val declaredLen = u16(buf, 4)
        /**
         * The payload ends at declaredLen + 6, so that end must fit within the bytes received;
         * below 12 would put it before the header.
         */
        if (declaredLen < 12 || declaredLen + 6 > size) return null
        val crcExpected = crc16(buf, 4, declaredLen + 2)
        /**
         * A CRC mismatch is reported on the frame, not rejected, so the caller decides whether to
         * keep it.
         */
        val crcOk = crcExpected == u16(buf, 2)
        val msgId = u16(buf, 14)
        return Frame(magic, msgId, buf.copyOfRange(HEADER, declaredLen + 6), crcOk)
    }

    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    fun beFloat(b: ByteArray, at: Int): Float = Float.fromBits(
        ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
            ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF),
    )

    /** Read an IMU payload as an (x, y, z, w) quaternion, or null if it holds none. */
    fun imuQuaternion(payload: ByteArray): FloatArray? {
        // A 36-byte payload may hold a quaternion at bytes 20..35, kept only when its length is
        // within 10% of unit.
        if (payload.size >= 36) {
            val w = beFloat(payload, 20)
            val x = beFloat(payload, 24)
            val y = beFloat(payload, 28)
            val z = beFloat(payload, 32)
            val norm = kotlin.math.sqrt(w * w + x * x + y * y + z * z)
            if (!norm.isInfinite() && !norm.isNaN() && norm > 0.9f && norm < 1.1f) {
                // Components are reordered to (x, y, z, w) and renormalised; e.g. a norm of 1.05
                // scales each by about 0.952.
                return floatArrayOf(x / norm, y / norm, z / norm, w / norm)
            }
        }

        // Otherwise the first three big-endian floats are read as Euler angles.
        if (payload.size < 12) return null
        val roll = beFloat(payload, 0)
        val pitch = beFloat(payload, 4)
        val yaw = beFloat(payload, 8)
        // Non-finite angles would make the quaternion NaN, so such a payload yields null.
        if (roll.isInfinite() || roll.isNaN() || pitch.isInfinite() || pitch.isNaN() ||
            yaw.isInfinite() || yaw.isNaN()
        ) {
            return null
        }
        // The angles arrive in degrees.
        return eulerZxy(roll, pitch, yaw)
    }

    /**
     * Returns (x, y, z, w) from half-angle products; roll turns about x, pitch about y, yaw about
     * z.
     */
    fun eulerZxy(rollDeg: Float, pitchDeg: Float, yawDeg: Float): FloatArray {
        val roll = Math.toRadians(rollDeg.toDouble())
        val pitch = Math.toRadians(pitchDeg.toDouble())
        val yaw = Math.toRadians(yawDeg.toDouble())
        val cx = Math.cos(roll / 2.0)
        val sx = Math.sin(roll / 2.0)
        val cy = Math.cos(pitch / 2.0)
        val sy = Math.sin(pitch / 2.0)
        val cz = Math.cos(yaw / 2.0)
        val sz = Math.sin(yaw / 2.0)
        return floatArrayOf(
            (sx * cy * cz - cx * sy * sz).toFloat(),
            (cx * sy * cz + sx * cy * sz).toFloat(),
            (cx * cy * sz + sx * sy * cz).toFloat(),
            (cx * cy * cz - sx * sy * sz).toFloat(),
        )
    }
}
