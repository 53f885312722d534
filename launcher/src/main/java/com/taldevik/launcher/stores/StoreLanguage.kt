package com.taldevik.launcher.stores

import android.content.Context

import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.session.SessionPrefs

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONArray

/**
 * Language codes used across the stores, and matching them against the languages a depot lists.
 */
object StoreLanguage {
  // Fallback list for stores whose install language can be selected.
  val KNOWN: List<String> = listOf(
    "en", "pl", "de", "fr", "es", "es-419", "pt", "pt-BR", "it", "ru", "uk", "cs", "hu", "nl",
    "sv", "da", "fi", "nb", "ro", "bg", "el", "tr", "ar", "th", "vi", "ja", "ko", "zh-Hans", "zh-Hant",
  )

  // Spelled-out language names and other spellings, folded to the canonical code.
  private val ALIASES: Map<String, String> = mapOf(
    "english" to "en",
    "polish" to "pl",
    "german" to "de",
    "french" to "fr",
    "spanish" to "es",
    "italian" to "it",
    "russian" to "ru",
    "ukrainian" to "uk",
    "czech" to "cs",
    "hungarian" to "hu",
    "dutch" to "nl",
    "swedish" to "sv",
    "danish" to "da",
    "finnish" to "fi",
    "norwegian" to "nb",
    "no" to "nb",
    "romanian" to "ro",
    "bulgarian" to "bg",
    "greek" to "el",
    "turkish" to "tr",
    "arabic" to "ar",
    "thai" to "th",
    "vietnamese" to "vi",
    "japanese" to "ja",
    "korean" to "ko",
    "schinese" to "zh-hans",
    "tchinese" to "zh-hant",
    "chinese" to "zh-hans",
    "brazilian" to "pt-br",
    "portuguese" to "pt",
  )

  /**
   * Only these two stores let the install language be chosen; every other store gets an empty
   * fallback list.
   */
  fun selectable(store: Store): Boolean = store == Store.GOG || store == Store.EPIC

  /** The stored preference, else the app's language mapped to a tag. */
  @JvmStatic
  fun preferredCode(context: Context): String {
    // A non-empty stored preference wins over the app language, and it is returned as stored, not
    // normalized.
    val stored = SessionPrefs.storesInstallLanguage(context)
    if (stored.isNotEmpty()) return stored
    return tagFor(AppLanguage.effective(context))
  }

  /**
   * Uses the JVM default locale instead of the app language, for callers without a Context.
   */
  @JvmStatic
  fun preferredCode(): String = tagFor(Locale.getDefault())

  /** A BCP-47 tag for [locale] that the stores' language fields accept. */
  fun tagFor(locale: Locale): String {
    // An empty language becomes "en", so the result is never blank.
    var lang = locale.language.ifEmpty { "en" }
    val country = locale.country
    val script = locale.script
    when {
      // Chinese is chosen by script or region and then leaves the when, so no country is appended:
      // zh_TW gives "zh-Hant", zh_CN gives "zh-Hans".
      lang == "zh" -> {
        lang =
          if (script == "Hant" || country == "TW" || country == "HK" || country == "MO") {
            "zh-Hant"
          } else {
            "zh-Hans"
          }
      }
      // Spanish with a country other than Spain maps to es-419.
      lang == "pt" && (country.isEmpty() || country == "BR") -> return "pt-BR"
      // Examples: es_MX gives "es-419", es_ES gives "es-ES" and bare "es" stays "es". For
      // Portuguese, pt_BR or bare pt gives "pt-BR", while pt_PT falls through to "pt-PT".
      lang == "es" && country.isNotEmpty() && country != "ES" -> return "es-419"
      // Other languages keep their region, so en_US gives "en-US".
      country.isNotEmpty() -> lang = "$lang-$country"
    }
    return lang
  }

  /** Locale for [code]; a null or blank code means the preferred code. */
  fun localeFor(code: String?, context: Context): Locale {
    val tag = if (code.isNullOrBlank()) preferredCode(context) else code
    // Underscores are turned into hyphens because forLanguageTag only parses hyphenated tags.
    return Locale.forLanguageTag(tag.replace('_', '-'))
  }

  fun fallbackList(store: Store): List<String> = if (selectable(store)) KNOWN else emptyList()

  /**
   * Pick the code to install with, from the languages the depot actually ships.
   *
   * First an entry with the same canonical code, then one whose tokens cover [preferred],
   * then one covering English, and finally the first entry.
   */
  @JvmStatic
  fun pick(available: List<String>, preferred: String): String {
    // With nothing listed the preferred code is returned even though no depot names it.
    if (available.isEmpty()) return preferred
    // A blank preferred code has no primary, so the first listed entry is taken.
    val primary = primary(preferred) ?: return available.first()
    available.firstOrNull { primary(it) == primary }?.let { return it }
    // Token matching is looser than primary equality. For example, "en-US" covers "en", and any
    // Chinese entry covers any other through the shared "zh" token.
    available.firstOrNull { depotAccepted(arrayOf(it), preferred) }?.let { return it }
    return available.firstOrNull { depotAccepted(arrayOf(it), "en") } ?: available.first()
  }

  /**
   * Whether any of the listed depot languages covers [chosen]; no list means every language.
   */
  @JvmStatic
  fun depotAccepted(listed: Array<String>?, chosen: String): Boolean {
    // Depots that list no languages are treated as shipping every language.
    if (listed.isNullOrEmpty()) return true
    val want = tokens(chosen)
    // A "*" entry accepts anything. Otherwise the entry and the choice must share at least one
    // token.
    return listed.any { tokens(it).let { pack -> "*" in pack || pack.any(want::contains) } }
  }

  /** Whether the reported game language identifies one of the depot packs. */
  @JvmStatic
  fun depotMatchesResolved(listed: Array<String>?, resolved: String): Boolean {
    // Unlike depotAccepted, this needs an exact primary match, so "en-US" does not match "en".
    if (listed.isNullOrEmpty()) return true
    if (listed.any { it.trim() == "*" }) return true
    val primary = primary(resolved) ?: return false
    return listed.any { primary(it) == primary }
  }

  internal fun primary(code: String): String? {
    val tag = code.trim().lowercase().replace('_', '-')
    if (tag.isEmpty()) return null
    if (tag == "*") return "*"
    // Unknown tags pass through lowercased, and "no" folds to "nb".
    return ALIASES[tag] ?: tag
  }

  /**
   * The distinct depot language codes in first-seen order, compared without case; `*` is skipped.
   */
  @JvmStatic
  fun codesFromDepots(depots: JSONArray?): List<String> {
    if (depots == null) return emptyList()
    val seen = LinkedHashSet<String>()
    for (i in 0 until depots.length()) {
      val languages = depots.optJSONObject(i)?.optJSONArray("languages") ?: continue
      for (j in 0 until languages.length()) {
        val code = languages.optString(j, "").trim()
        // The first spelling seen is kept, so "EN" after "en" is dropped while the stored case is
        // preserved.
        if (code.isNotEmpty() && code != "*" && seen.none { it.lowercase() == code.lowercase() }) {
          seen.add(code)
        }
      }
    }
    return seen.toList()
  }

  /** A human name for a code, in its own language. */
  fun displayName(code: String): String {
    if (code.isEmpty()) return ""
    val locale = Locale.forLanguageTag(code.replace('_', '-'))
    // One of the app's own translations: use its native name.
    AppLanguage.supportedTag(locale)?.let { return AppLanguage.nativeName(it) }
    // Names come back in the code's own language, and the first letter is title-cased with that
    // locale's rules.
    var name = locale.getDisplayName(locale)
    if (name.isNotEmpty()) {
      val first = name[0]
      name = (if (first.isLowerCase()) first.titlecase(locale) else first.toString()) + name.substring(1)
    }
    return name
  }

  /** Equivalent codes a `languages` entry can be written with, via the primary subtag. */
  internal fun tokens(code: String): Set<String> {
    val tag = code.trim().lowercase().replace('_', '-')
    if (tag.isEmpty()) return emptySet()
    if (tag == "*") return setOf("*")
    val canon = ALIASES[tag] ?: tag
    val primary = canon.substringBefore('-')
    // Both the full tag and its primary subtag are included, so "en-us" yields {"en-us", "en"}.
    val out = mutableSetOf(canon, ALIASES[primary] ?: primary)
    if (canon.startsWith("zh-hant") || canon == "zh-tw" || canon == "zh-hk") {
      out += listOf("zh-hant", "zh")
    }
    if (canon.startsWith("zh-hans") || canon == "zh-cn") {
      out += listOf("zh-hans", "zh")
    }
    // A bare "br" entry is also read as Brazilian Portuguese.
    if (canon == "pt-br" || canon == "br") out += "pt-br"
    return out
  }

  const val EXTRA = "installLanguage"
}
