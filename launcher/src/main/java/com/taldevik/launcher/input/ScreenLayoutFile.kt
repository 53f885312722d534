package com.taldevik.launcher.input

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversão entre as nossas teclas de tela e um arquivo de layout JSON
 * (objeto com `elements`). Só convertemos botões e direcionais com
 * teclas bindadas.
 */

/**
 * Scancodes e os nomes `KEY_*` usados no arquivo. Usada para exportar
 * (código -> nome) e, invertida em [ICP_CODES], para importar.
 */
internal val ICP_NAMES = mapOf(
    // Setas
    103 to "KEY_UP", 106 to "KEY_RIGHT", 108 to "KEY_DOWN", 105 to "KEY_LEFT",
    // Controle e edição
    28 to "KEY_ENTER", 1 to "KEY_ESC", 14 to "KEY_BKSP", 111 to "KEY_DEL",
    15 to "KEY_TAB", 57 to "KEY_SPACE",
    29 to "KEY_CTRL_L", 97 to "KEY_CTRL_R", 110 to "KEY_INSERT",
    42 to "KEY_SHIFT_L", 54 to "KEY_SHIFT_R",
    56 to "KEY_ALT_L", 100 to "KEY_ALT_R",
    102 to "KEY_HOME", 107 to "KEY_END", 99 to "KEY_PRTSCN",
    104 to "KEY_PG_UP", 109 to "KEY_PG_DOWN",
    58 to "KEY_CAPS_LOCK", 69 to "KEY_NUM_LOCK",
    // Alfanumérico
    41 to "KEY_GRAVE", 12 to "KEY_MINUS",
    11 to "KEY_0", 2 to "KEY_1", 3 to "KEY_2", 4 to "KEY_3", 5 to "KEY_4",
    6 to "KEY_5", 7 to "KEY_6", 8 to "KEY_7", 9 to "KEY_8", 10 to "KEY_9",
    30 to "KEY_A", 48 to "KEY_B", 46 to "KEY_C", 32 to "KEY_D", 18 to "KEY_E",
    33 to "KEY_F", 34 to "KEY_G", 35 to "KEY_H", 23 to "KEY_I", 36 to "KEY_J",
    37 to "KEY_K", 38 to "KEY_L", 50 to "KEY_M", 49 to "KEY_N", 24 to "KEY_O",
    25 to "KEY_P", 16 to "KEY_Q", 19 to "KEY_R", 31 to "KEY_S", 20 to "KEY_T",
    22 to "KEY_U", 47 to "KEY_V", 17 to "KEY_W", 45 to "KEY_X", 21 to "KEY_Y",
    44 to "KEY_Z",
    26 to "KEY_BRACKET_LEFT", 27 to "KEY_BRACKET_RIGHT", 43 to "KEY_BACKSLASH",
    53 to "KEY_SLASH", 39 to "KEY_SEMICOLON", 51 to "KEY_COMMA", 52 to "KEY_PERIOD",
    40 to "KEY_APOSTROPHE",
    // F1–F12
    59 to "KEY_F1", 60 to "KEY_F2", 61 to "KEY_F3", 62 to "KEY_F4", 63 to "KEY_F5",
    64 to "KEY_F6", 65 to "KEY_F7", 66 to "KEY_F8", 67 to "KEY_F9", 68 to "KEY_F10",
    87 to "KEY_F11", 88 to "KEY_F12",
    // Teclado numérico
    79 to "KEY_KP_1", 80 to "KEY_KP_2", 81 to "KEY_KP_3",
    75 to "KEY_KP_4", 76 to "KEY_KP_5", 77 to "KEY_KP_6",
    71 to "KEY_KP_7", 72 to "KEY_KP_8", 73 to "KEY_KP_9", 82 to "KEY_KP_0",
)

/**
 * Every name appears once, so the reversed map loses nothing. A repeated name would keep only the
 * last code.
 */
internal val ICP_CODES: Map<String, Int> = ICP_NAMES.entries.associate { (code, name) -> name to code }

// forma da tecla -> nome no arquivo: 2=CIRCLE, 3=RECT, demais ROUND_RECT
private fun icpShape(shape: Int) = when (shape) {
    // Shapes 1 and 0 both export as ROUND_RECT, and ROUND_RECT imports as 0, so shape 1 does not
    // survive a round trip. Pads (5/6) also write ROUND_RECT, but their type restores the shape.
    2 -> "CIRCLE"; 3 -> "RECT"; else -> "ROUND_RECT"
}

// nome no arquivo -> forma da tecla; desconhecido vira 0
private fun screenKeyShape(shape: String): Int = when (shape) {
    "CIRCLE" -> 2; "RECT" -> 3; "SQUARE" -> 1; else -> 0
}

/** Serializa as teclas no formato do arquivo. [widthPx]/[density]
 *  só convertem tamanho — a escala deriva da largura de tela. */
fun exportScreenLayout(keys: List<ScreenKey>, widthPx: Int, density: Float): String {
    // One unit is 1% of the screen width, so scale stays the same across densities, but it depends
    // on the width passed in.
    val unit = widthPx / 100f
    val elements = JSONArray()
    keys.forEach { k ->
        val bindings = JSONArray()
        // Botão: códigos sem nome são omitidos. D_PAD/STICK: cada posição
        // é mantida, código sem nome vira string vazia.
        val padLabels = k.shape == 5 || k.shape == 6
        k.codes.forEach { code ->
            val name = ICP_NAMES[code]
                ?: if (padLabels) "" else return@forEach
            bindings.put(name)
        }
        // A button whose codes all lack a name is left out of the file. A pad is kept as long as
        // it has any codes, even if every entry is an empty string.
        if (bindings.length() == 0) return@forEach
        val icpShape = icpShape(k.shape)
        val px = k.size * density
        // Pads scale against 14 units divided by 2.3, circles against 6 units and other buttons
        // against 4. With widthPx 1000 (unit 10), size 60 and density 2 (px 120), a button gets
        // 3.0, a circle 2.0 and a pad about 1.97.
        val scale = if (padLabels) px * 2.3f / (14f * unit)
                    else px / ((if (icpShape == "CIRCLE") 6f else 4f) * unit)
        val element = JSONObject()
            .put("type", when (k.shape) { 5 -> "D_PAD"; 6 -> "STICK"; else -> "BUTTON" })
            .put("shape", icpShape)
            .put("customColor", 0) // 0 = cor padrão
            .put("bindings", bindings)
            .put("scale", scale)
            .put("x", k.x)
            .put("y", k.y)
            .put("toggleSwitch", k.toggle)
            .put("swipeable", false)
            .put("text", k.text)
            .put("iconId", 0)
            // opacidade só é gravada quando não é a padrão
            .apply { if (k.opacity < 1f) put("opacity", k.opacity) }
        elements.put(element)
    }
    return JSONObject()
        .put("id", 0)
        .put("name", "TaldeVik")
        .put("cursorSpeed", 1.5f)
        .put("elements", elements)
        .toString()
}

/** Importa um arquivo de layout. `null` se o JSON é inválido ou não tem
 *  `elements`. Elementos que não são botão/direcional ou que terminam
 *  sem teclas bindadas são ignorados em silêncio; nomes fora de
 *  [ICP_NAMES] valem 0. */
fun importScreenLayout(raw: String, widthPx: Int, density: Float): List<ScreenKey>? {
    // Text that isn't valid JSON returns null instead of throwing.
    val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val elements = root.optJSONArray("elements") ?: return null
    val unit = widthPx / 100f
    val keys = buildList {
        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            val type = el.optString("type", "BUTTON")
            if (type != "BUTTON" && type != "D_PAD" && type != "STICK") continue
            val bindings = el.optJSONArray("bindings") ?: continue
            // Unknown or empty names map to 0. For buttons those entries are then dropped, and for
            // pads they stay as blank positions.
            val codes = (0 until bindings.length()).map { ICP_CODES[bindings.optString(it)] ?: 0 }
            // D_PAD/STICK: preserva a posição de cada tecla (zeros no meio
            // ficam), corta só os zeros do fim; sem nenhuma tecla vira [0].
            // Botão: descarta os zeros.
            val blank = if (type == "D_PAD" || type == "STICK") 0 else null
            val keyCodes = if (blank != null) {
                val last = codes.indexOfLast { it != 0 }
                val kept = if (last >= 0) codes.take(last + 1) else emptyList()
                // A pad with no known key becomes [0] so the emptiness check below does not drop
                // it. Trailing zeros are cut, so a pad exported with trailing blank entries comes
                // back shorter.
                kept.ifEmpty { listOf(0) }
            } else codes.filter { it != 0 }
            if (keyCodes.isEmpty()) continue
            val shape = when (type) { "D_PAD" -> 5; "STICK" -> 6; else -> screenKeyShape(el.optString("shape")) }
            // scale ausente ou ≤0 vale 1
            val scale = el.optDouble("scale", 1.0).toFloat().takeIf { it > 0f } ?: 1f
            // inverso do export
            val px = if (shape == 5 || shape == 6) 14f * unit * scale / 2.3f
                     else (if (shape == 2) 6f else 4f) * unit * scale
            // Importing undoes that math, but rounding and the 24..140 clamp mean a size outside
            // that range, or a fractional result, does not come back unchanged.
            val size = (px / density).roundToInt().coerceIn(24, 140)
            add(ScreenKey(
                codes = keyCodes,
                x = el.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                y = el.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                size = size,
                text = el.optString("text").take(24),
                opacity = el.optDouble("opacity", 1.0).toFloat().coerceIn(0.2f, 1f),
                shape = shape,
                toggle = el.optBoolean("toggleSwitch", false),
            ))
        }
    }
    // An empty `elements` array gives an empty list, not null.
    return keys
}
