package com.taldevik.launcher.gpu

import org.json.JSONArray
import org.json.JSONObject

// Rules that pick the preferred drivers for a GPU. A fetched rule file can replace the
// built-in table; with no file, or a broken one, the built-in table below is used.
object AutoPicks {
  const val URL = "https://raw.githubusercontent.com/example-org/gpu-rules/main/auto-drivers.json"

  // Pick key for the newest dd Turnip build.
  const val NEWEST_DD_TURNIP = "dd-turnip"

  // Files with any other schemaVersion are refused.
  const val SCHEMA = 1

  class Rule(
    val families: Set<GpuInfo.Family>,
    val models: Set<Int> = emptySet(),
    val oneUi8Gen2: Boolean? = null,
    // Lowest Android SDK the rule applies to.
    val minSdk: Int = 0,
    // Accepted range of the driver's blob version (see blobVersion); 0..Int.MAX_VALUE
    // means any, even an unknown one.
    val blobMin: Int = 0,
    val blobMax: Int = Int.MAX_VALUE,
    val prefer: List<String>,
  ) {
    /**
     * A blob range other than the default needs a known blob version; with the default range a
     * null blob still matches.
     */
    fun matches(gpu: GpuInfo, sdk: Int, blob: Int?) = gpu.family in families &&
      (models.isEmpty() || gpu.model in models) &&
      (oneUi8Gen2 == null || gpu.oneUi8Gen2 == oneUi8Gen2) &&
      sdk >= minSdk &&
      ((blobMin == 0 && blobMax == Int.MAX_VALUE) || (blob != null && blob in blobMin..blobMax))
  }

  // Built-in rules, most specific first; the first match wins.
  val BUILT_IN = listOf(
    Rule(setOf(GpuInfo.Family.A8XX), models = setOf(840), prefer = listOf(NEWEST_DD_TURNIP, "wn-b")),
    Rule(setOf(GpuInfo.Family.A8XX), prefer = listOf("wn-b")),
    Rule(setOf(GpuInfo.Family.A7XX_LOW), prefer = listOf("banner-710-720-test")),
    Rule(setOf(GpuInfo.Family.A7XX), oneUi8Gen2 = true, prefer = listOf("banner-8g2-oneui")),
    Rule(setOf(GpuInfo.Family.A7XX, GpuInfo.Family.A6XX), prefer = listOf("banner")),
    Rule(setOf(GpuInfo.Family.ADRENO_UNKNOWN), minSdk = 36, prefer = listOf("wn-b")),
    Rule(setOf(GpuInfo.Family.ADRENO_UNKNOWN), prefer = listOf("banner")),
  )

  // Parses a fetched file into rules, or null when it must be refused as a whole. Unusable
  // rules are dropped individually; a file with no usable rule, an unknown schema, or
  // malformed JSON is refused.
  fun parse(text: String?): List<Rule>? { return try {
    if (text == null) return null
    val root = JSONObject(text)
    // A missing schemaVersion reads as 0 and is refused.
    if (root.optInt("schemaVersion") != SCHEMA) return null
    val rules = root.getJSONArray("rules")
    (0 until rules.length()).mapNotNull { rule(rules.getJSONObject(it)) }.takeIf { it.isNotEmpty() }
  } catch (_: Throwable) {
    null
  } }

  private fun rule(o: JSONObject): Rule? {
    val families = o.optJSONArray("families").strings()
      .mapNotNull { name -> GpuInfo.Family.entries.firstOrNull { it.name == name } }.toSet()
    val prefer = o.optJSONArray("prefer").strings()
    if (families.isEmpty() || prefer.isEmpty()) return null
    val models = o.optJSONArray("models")
    return Rule(
      families = families,
      models = if (models == null) emptySet() else (0 until models.length()).map(models::getInt).toSet(),
      oneUi8Gen2 = if (o.has("oneUi8Gen2")) o.getBoolean("oneUi8Gen2") else null,
      minSdk = o.optInt("minSdk", 0),
      blobMin = o.optInt("blobMin", 0),
      blobMax = o.optInt("blobMax", Int.MAX_VALUE),
      prefer = prefer,
    )
  }

  private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map(::getString)
  }

  // The ordered preference list for this GPU, best first. First matching rule wins.
  fun preferences(gpu: GpuInfo, rules: List<Rule>, sdk: Int, blob: Int?): List<String> =
    rules.firstOrNull { it.matches(gpu, sdk, blob) }?.prefer.orEmpty()

  // The blob version: the second dot-separated field of a driver version, or null.
  fun blobVersion(driverVersion: String?): Int? = driverVersion?.split('.')?.getOrNull(1)?.toIntOrNull()
}
