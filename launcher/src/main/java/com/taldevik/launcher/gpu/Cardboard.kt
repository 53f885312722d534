package com.taldevik.launcher.gpu

import com.taldevik.launcher.wayland.WaylandCompositor
import org.json.JSONObject
import kotlin.math.atan

/**
 * Cardboard (VR / side-by-side) viewing settings.
 */
data class Cardboard(
    val enabled: Boolean = false,
    /** Which layer is the stereo feed - see [SOURCE_SCREEN] and friends. */
    val source: Int = SOURCE_SCREEN,
    /** A [Viewer] id. */
    val viewer: String = Viewer.CARDBOARD_V2.id,
    /** Eye separation in millimetres (decode clamps it to 50..80). */
    val ipdMm: Int = 64,
    /** Screen width, in decimetres. */
    val screenWidthDm: Int = 40,
    /** Screen distance, in decimetres. */
    val screenDistanceDm: Int = 30,
    /** Follow the head (rotation only). */
    val headTracking: Boolean = true,
    /** The feed carries one eye, full width; no per-eye lens inset is applied. */
    val mono: Boolean = false
) {
    enum class Viewer(
        val id: String,
        val k1: Float,
        val k2: Float,
        /** Screen -> lens distance, used for the field of view; 0 when unknown. */
        val screenToLensMm: Float,
        /** Centre -> centre lens separation; 0 when there is none. */
        val lensSeparationMm: Float,
        val chroma: Float,
        /** The field of view to use when it can't be worked out from the panel size. */
        val fallbackFovDeg: Float
    ) {
        /** Google Cardboard 2.0. */
        CARDBOARD_V2("cardboard2", 0.34f, 0.55f, 39.3f, 63.9f, 0.006f, 90f),

        /** Cardboard v1 optics (V2 is the default). */
        CARDBOARD_V1("cardboard1", 0.441f, 0.156f, 42f, 60f, 0.004f, 80f),

        /** No distortion at all: straight SBS. */
        NONE("none", 0f, 0f, 0f, 0f, 0f, 60f),

        /** Glasses with fixed optics: no distortion or lens inset, a fixed field of view. */
        VITURE("viture", 0f, 0f, 0f, 0f, 0f, 23.3f);

        companion object {
            /**
             * Unknown or empty ids resolve to CARDBOARD_V2, so a stored viewer name that no longer
             * matches any entry still yields working optics.
             */
            fun byId(id: String): Viewer = entries.firstOrNull { it.id == id } ?: CARDBOARD_V2
        }
    }

    /** The lens optics, resolved. */
    val lens: Viewer get() = Viewer.byId(viewer)

    /**
     * Apply to the compositor. A panel width or height of zero falls back to no lens inset
     * and the viewer's own field of view respectively.
     */
    fun push(
        panelWidthMm: Float,
        panelHeightMm: Float,
        fovOverrideDeg: Float = 0f,
        displayHz: Float = 0f
    ) {
        // Resolved once here so every lens value passed below comes from the same entry.
        val lens = lens
        // Units are converted on the way in: ipd 64 mm becomes 0.064, distance 30 dm becomes 3.0,
        // width 40 dm becomes 4.0.
        WaylandCompositor.nativeSetCardboard(
            enabled, source,
            ipdMm / 1000f, screenDistanceDm / 10f, screenWidthDm / 10f,
            lens.k1, lens.k2,
            if (fovOverrideDeg > 0f) fovOverrideDeg else fovDeg(lens, panelHeightMm),
            if (mono) 0f else lensInset(panelWidthMm, lens.lensSeparationMm),
            lens.chroma, mono,
            displayHz
        )
    }

    /**
     * mono is not written, so a decoded copy always comes back with mono false.
     */
    fun encode(): JSONObject = JSONObject()
        .put("enabled", enabled).put("source", source).put("viewer", viewer)
        .put("ipdMm", ipdMm).put("screenWidthDm", screenWidthDm)
        .put("screenDistanceDm", screenDistanceDm).put("headTracking", headTracking)

    companion object {
        /** The layers that can feed the split view. */
        const val SOURCE_SCREEN = 0
        // decode accepts only 0..2, so a new source constant above 2 must also widen that range.
        const val SOURCE_SBS = 1
        const val SOURCE_FLAT = 2
        // All defaults, enabled false.
        val OFF = Cardboard()

        fun decode(json: JSONObject): Cardboard {
            // An out-of-range source falls back to SOURCE_SCREEN rather than being clamped to the
            // nearest valid value.
            val src = json.optInt("source", SOURCE_SCREEN)
            return Cardboard(
                enabled = json.optBoolean("enabled", false),
                source = if (src in 0..2) src else SOURCE_SCREEN,
                viewer = Viewer.byId(json.optString("viewer", Viewer.CARDBOARD_V2.id)).id,
                ipdMm = json.optInt("ipdMm", 64).coerceIn(50, 80),
                screenWidthDm = json.optInt("screenWidthDm", 40).coerceIn(5, 200),
                screenDistanceDm = json.optInt("screenDistanceDm", 30).coerceIn(5, 200),
                headTracking = json.optBoolean("headTracking", true)
            )
        }

        /**
         * Horizontal per-eye inset: the offset between each half-panel's centre and its lens
         * centre, as a fraction of half the panel width, clamped to +/-0.25.
         */
        fun lensInset(panelWidthMm: Float, lensSeparationMm: Float): Float {
            // Zero or negative input means no measurement, so no inset is applied instead of
            // dividing by zero.
            if (panelWidthMm <= 0f || lensSeparationMm <= 0f) return 0f
            // A 120 mm panel with 63.9 mm lenses gives (30 - 31.95) / 60 = -0.0325; the half-panel
            // centres sit 60 mm apart, slightly inside the lens centres.
            return ((panelWidthMm / 4f - lensSeparationMm / 2f) / (panelWidthMm / 2f)).coerceIn(-0.25f, 0.25f)
        }

        /**
         * Field of view from the geometry: half the panel height over the screen-to-lens
         * distance gives the half-angle.
         */
        fun fovDeg(viewer: Viewer, panelHeightMm: Float): Float {
            // No measurement -> the viewer's own stated FOV.
            if (panelHeightMm <= 0f || viewer.screenToLensMm <= 0f) return viewer.fallbackFovDeg
            // CARDBOARD_V2 on a 70 mm tall panel gives 2 * atan(35 / 39.3) = about 83.4 deg, kept
            // within 30..140.
            return (2f * Math.toDegrees(
                atan(((panelHeightMm / 2f) / viewer.screenToLensMm).toDouble())
            ).toFloat()).coerceIn(30f, 140f)
        }
    }
}
