/*
 * Classifies USB devices as RayNeo glasses by vendor id, GT product check and product-name
 * pattern, and supplies one fixed model description for them.
 */
package com.taldevik.launcher.glasses

internal object RayNeoModel {
    fun isVendor(vid: Int) = vid == 0x1bbb || vid == 0x3941 || vid == 0x22d9

    fun model(vid: Int, pid: Int, name: String?): GlassesModel? {
        if (!isVendor(vid)) return null
        val gt = RayNeoProtocol.isGt(vid, pid)
        // Vendor 0x3941 counts only for GT products; the other vendors need product 0xaf50 on
        // 0x1bbb, a GT product, or a matching name.
        if (vid == 0x3941 && !gt) return null
        val recognized = modelName.containsMatchIn(name ?: "")
        if ((vid != 0x1bbb || pid != 0xaf50) && !gt && !recognized) return null
        // For example "TCL Air 2 " matches and is trimmed to "TCL Air 2"; a null or unmatched name
        // falls back to a series label.
        val label = name?.trim()?.takeIf(modelName::containsMatchIn) ?: if (gt) "RayNeo GT series" else "RayNeo Air"
        return Model(label)
    }

    fun isDisplay(name: String) = name.contains("rayneo", ignoreCase = true) || name.contains("ray neo", ignoreCase = true) || modelName.containsMatchIn(name)

    // Matches the TCL "SmartGlasses" display product with id "980".
    fun isDisplayProduct(name: String?, manufacturer: String?, productId: String?) =
        name?.trim().equals("SmartGlasses", true) &&
            manufacturer.equals("TCL", true) &&
            productId == "980"

    private class Model(override val name: String) : GlassesModel {
        override val controllable = true
        override val brightnessMax = 0
        override val volumeMax = 0
        override val diagonalFovDeg = 46f
        override val sbs90 = false
        override fun modeForStep(step: Int): Int? = null

        /**
         * hz is ignored; only the side-by-side flag picks the mode.
         */
        override fun mode(hz: Int, sbs: Boolean) = if (sbs) 6 else 7
    }

    private val modelName = Regex("""(?i)(ray\s*neo|tcl).*\b(air|gt)(?=\b|[0-9])""")
}
