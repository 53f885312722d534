package com.taldevik.launcher.stores.xbox

import android.content.Context
import org.json.JSONObject

/**
 * User-tunable Xbox Cloud Gaming settings, persisted as JSON in shared preferences.
 *
 * The [language] preference is a BCP-47 tag, or "" for the device language.
 */
data class XboxCloudSettings(
    /** "1080p" (default), "1080p_hq", "720p". Selects the session OS (see [osName]). */
    val resolution: String = "1080p",
    /** Server region id, or "" for automatic. At most 64 characters. */
    val region: String = "",
    /** BCP-47 voice language, or "" for the device language. At most 16 characters. */
    val language: String = "",
    /** Video codec: "default", "high", "normal", "low". */
    val codec: String = "default",
    /** 0 = auto; otherwise a bitrate ceiling in Mb/s (0..100). */
    val bitrateMbps: Int = 0,
    /** false = instant packet reordering (0 ms). */
    val preventDrops: Boolean = false,
    /** Stats overlay level 0..4 (0 = off). */
    val statsLevel: Int = 0,
    /** Stats layout: "horizontal" = one line, "vertical" = one metric per line. */
    val statsLayout: String = "horizontal",
    /** Stats corner: "right" = top-right, "left" = top-left. */
    val statsCorner: String = "right",
    /** Volume 100–300 (100 = default level). */
    val volume: Int = 100,
    /** Controller rumble 0–100 (0 = off). */
    val rumble: Int = 100,
    /** Max framerate 0–120 (0 = unset). */
    val maxFps: Int = 0,
    /* Picture adjust. */
    /** −50..+50, 0 = neutral. */
    val brightness: Int = 0,
    /** −100..+100, 0 = neutral. */
    val contrast: Int = 0,
    /** 0.5..3.0, 1.0 = neutral. */
    val gamma: Float = 1.0f,
    /** 0..200, 100 = neutral (0 = grayscale). */
    val saturation: Int = 100,
    /** Sharpen strength 0..10 (0 = off). Used by both CAS and USM. */
    val sharpen: Int = 0,
    /** "cas" = Contrast Adaptive Sharpening (default); "usm" = Unsharp Mask. */
    val sharpenMode: String = "cas",
    /** Debanding 0..8. 0 = off. */
    val deband: Int = 0,
    /** FXAA post anti-aliasing. */
    val fxaa: Boolean = false,
    /** Cartoon shader. Off by default. */
    val toon: Boolean = false,
    /** CRT shader. */
    val crt: Boolean = false,
    /** NTSC composite-video emulation. */
    val ntsc: Boolean = false,
    /** "web" (default) or "native" player engine. */
    val playerEngine: String = "web",
    /** "ddfg" (default), "lsfg", "lsfg3", "lsfg4", or "off" — pass-through. Old value "winfg" is remapped to ddfg. */
    val frameGen: String = "ddfg",
    /** Pace the presented output to a fixed FPS (0 = off; else 30/45/60/120/144/165). */
    val fpsLimit: Int = 0,
    /** Use the custom rate [fpsCustom] (10–165) instead of the preset [fpsLimit]. */
    val fpsCustomOn: Boolean = false,
    val fpsCustom: Int = 60,
    /** Low-level input pacing toward the cloud. */
    val instantInput: Boolean = true,
    val smallBuffer: Boolean = false,   // trim the WebRTC jitter floor
    val fastDecoder: Boolean = true,    // low-latency decode config
    val zeroCopy: Boolean = false,      // zero-copy texture import; off by default
) {
    /** The FPS pacing target: the custom rate when enabled, otherwise the preset (0 = off). */
    val fpsTarget: Int get() = if (fpsCustomOn) fpsCustom else fpsLimit

    /** Session OS: Android on 720p, Tizen on 1080p-HQ, Windows otherwise. */
    val osName: String
        get() = when (resolution) { "720p" -> "android"; "1080p_hq" -> "tizen"; else -> "windows" }

    /** The same settings with all picture processing reset to neutral. */
    fun withoutEffects(): XboxCloudSettings = copy(
        brightness = 0, contrast = 0, gamma = 1f, saturation = 100,
        sharpen = 0, sharpenMode = "cas", deband = 0,
        fxaa = false, toon = false, crt = false, ntsc = false,
    )

    /** Serialize to the JSON stored in prefs. All settings incl. picture adjust; defaults via optX on load. */
    fun toJson(): String = JSONObject()
        .put("resolution", resolution).put("region", region).put("language", language)
        .put("codec", codec).put("bitrateMbps", bitrateMbps).put("preventDrops", preventDrops)
        .put("statsLevel", statsLevel).put("statsLayout", statsLayout).put("statsCorner", statsCorner)
        .put("volume", volume).put("rumble", rumble).put("maxFps", maxFps)
        .put("brightness", brightness).put("contrast", contrast).put("gamma", gamma.toDouble())
        .put("saturation", saturation).put("sharpen", sharpen).put("sharpenMode", sharpenMode)
        .put("deband", deband).put("fxaa", fxaa).put("toon", toon).put("crt", crt).put("ntsc", ntsc).put("playerEngine", playerEngine).put("frameGen", frameGen).put("fpsLimit", fpsLimit).put("fpsCustomOn", fpsCustomOn).put("fpsCustom", fpsCustom).put("instantInput", instantInput).put("smallBuffer", smallBuffer).put("fastDecoder", fastDecoder).put("zeroCopy", zeroCopy).toString()

    /**
     * PREFS and KEY together locate the stored JSON; changing either orphans settings already
     * saved on devices.
     */
    companion object {
        private const val PREFS = "xbox_cloud"
        private const val KEY = "settings"

        /** id to display name; "" = device language. */
        val LANGUAGES: List<Pair<String, String>> = listOf(
            "" to "Device language",
            "en-US" to "English (US)", "en-GB" to "English (UK)",
            "de-DE" to "Deutsch", "es-ES" to "Español (España)", "es-MX" to "Español (México)",
            "fr-FR" to "Français", "it-IT" to "Italiano", "ja-JP" to "日本語", "ko-KR" to "한국어",
            "nl-NL" to "Nederlands", "pl-PL" to "Polski", "pt-BR" to "Português (Brasil)",
            "pt-PT" to "Português (Portugal)", "ru-RU" to "Русский", "sv-SE" to "Svenska",
            "tr-TR" to "Türkçe", "zh-CN" to "中文 (简体)", "zh-TW" to "中文 (繁體)",
        )

        // Reads the single JSON string under KEY; any failure to parse yields the default
        // settings, so callers never see a partially built object.
        fun load(context: Context): XboxCloudSettings =
            decode(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))

        /** Parse the saved JSON, validating ranges/enums field-by-field before construction.
         *  Malformed or missing → the default settings. */
        internal fun decode(raw: String?): XboxCloudSettings = runCatching {
            // A missing key is the normal first-run case and yields defaults directly; malformed
            // JSON throws inside runCatching and also falls back to defaults.
            if (raw == null) return@runCatching XboxCloudSettings()
            // d supplies the fallback for each missing key, keeping decode defaults tied to the
            // constructor defaults instead of duplicating literals.
            val o = JSONObject(raw); val d = XboxCloudSettings()
            // Every field is re-validated here because the stored JSON may be hand-edited or
            // written by older builds. Out-of-range numbers are clamped rather than rejected, e.g.
            // a stored volume of 50 loads as 100 and a bitrate of 250 loads as 100. Unknown enum
            // strings revert to that field's default, so a stored codec of "ultra" loads as
            // "default". Note that fpsLimit values outside the preset list become 0 (off), not the
            // nearest preset, so a stored 90 loads as off. The picture flags fxaa, toon, crt and
            // ntsc read with optBoolean's own false default, which matches the constructor
            // defaults only because all four are false. The "winfg" remap runs before the
            // allow-list check, otherwise the old value would be discarded as unknown and fall
            // back to the default by that route instead.
            XboxCloudSettings(
                resolution = o.optString("resolution", d.resolution).let { if (it == "720p" || it == "1080p" || it == "1080p_hq") it else d.resolution },
                region = o.optString("region", d.region).take(64),
                language = o.optString("language", d.language).take(16),
                codec = o.optString("codec", d.codec).let { if (it == "default" || it == "high" || it == "normal" || it == "low") it else d.codec },
                bitrateMbps = o.optInt("bitrateMbps", d.bitrateMbps).coerceIn(0, 100),
                preventDrops = o.optBoolean("preventDrops", d.preventDrops),
                statsLevel = o.optInt("statsLevel", d.statsLevel).coerceIn(0, 4),
                statsLayout = o.optString("statsLayout", d.statsLayout).let { if (it == "vertical") "vertical" else "horizontal" },
                statsCorner = o.optString("statsCorner", d.statsCorner).let { if (it == "left") "left" else "right" },
                volume = o.optInt("volume", d.volume).coerceIn(100, 300),
                rumble = o.optInt("rumble", d.rumble).coerceIn(0, 100),
                maxFps = o.optInt("maxFps", d.maxFps).coerceIn(0, 120),
                brightness = o.optInt("brightness", d.brightness).coerceIn(-50, 50),
                contrast = o.optInt("contrast", d.contrast).coerceIn(-100, 100),
                gamma = o.optDouble("gamma", 1.0).toFloat().coerceIn(0.5f, 3f),
                saturation = o.optInt("saturation", d.saturation).coerceIn(0, 200),
                sharpen = o.optInt("sharpen", d.sharpen).coerceIn(0, 10),
                sharpenMode = o.optString("sharpenMode", d.sharpenMode).let { if (it == "usm") "usm" else "cas" },
                deband = o.optInt("deband", d.deband).coerceIn(0, 8),
                fxaa = o.optBoolean("fxaa"), toon = o.optBoolean("toon"), crt = o.optBoolean("crt"), ntsc = o.optBoolean("ntsc"), playerEngine = o.optString("playerEngine", d.playerEngine).let { if (it == "native") "native" else "web" },
                frameGen = o.optString("frameGen", d.frameGen).let { if (it == "winfg") "ddfg" else it }.let { if (it == "off" || it == "ddfg" || it == "lsfg" || it == "lsfg3" || it == "lsfg4") it else d.frameGen }, // migrate the stale "winfg" store
                fpsLimit = o.optInt("fpsLimit", d.fpsLimit).let { if (it == 0 || it == 30 || it == 45 || it == 60 || it == 120 || it == 144 || it == 165) it else 0 },
                fpsCustomOn = o.optBoolean("fpsCustomOn", d.fpsCustomOn),
                fpsCustom = o.optInt("fpsCustom", d.fpsCustom).coerceIn(10, 165),
                instantInput = o.optBoolean("instantInput", d.instantInput), smallBuffer = o.optBoolean("smallBuffer", d.smallBuffer), fastDecoder = o.optBoolean("fastDecoder", d.fastDecoder), zeroCopy = o.optBoolean("zeroCopy", d.zeroCopy),
            )
        }.getOrDefault(XboxCloudSettings())

        // apply() writes asynchronously, so a load immediately after save in the same process
        // still sees the new value through the shared preferences cache, but the disk write may
        // complete later. Every field goes through toJson, so a new field must be added there and
        // in decode or it will silently reset to its default on the next load.
        fun save(context: Context, settings: XboxCloudSettings) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, settings.toJson()).apply()
        }
    }
}
