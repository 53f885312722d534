package com.taldevik.launcher.stores

import java.util.Locale

/**
 * Title matching for picking which store hit belongs to a game.
 */
object TitleMatch {
  // Trademark marks, stripped before comparing.
  private val MARKS = Regex("[™®©]")

  // Edition decorations, together with any separator before them.
  private val EDITION = Regex(
    "(?i)[\\s:\\-–—]*\\b(?:(?:complete|definitive|legendary|deluxe|ultimate|enhanced|gold|" +
      "premium|standard|special|anniversary|collector'?s|digital deluxe|" +
      "game of the year|goty)\\s+edition|goty|director'?s cut)\\b",
  )

  /**
   * A plain hyphen splits only when it has spaces around it, so hyphenated words such as
   * "Half-Life" stay whole.
   */
  private val SUBTITLE = Regex("\\s*[:–—]\\s*|\\s+-\\s+|\\s*\\(")

  /** Lowercase alphanumerics, so punctuation and casing cannot split two names for the same game. */
  fun normalize(s: String): String = MARKS.replace(s.lowercase(), "").replace("&", "and")
    .replace(Regex("[^\\p{L}\\p{N}]"), "")

  /** With the edition decorations gone, keeping the title when nothing is left. */
  fun stripEdition(s: String): String =
    EDITION.replace(s, " ").trim().ifEmpty { s }

  /**
   * A query for a search index: marks dropped, edition decorations stripped and separators
   * turned into spaces.
   */
  fun searchTerm(title: String): String = stripEdition(MARKS.replace(title, ""))
    .replace(Regex("\\s+[-–—]\\s+|[:–—()\\[\\]]"), " ") // separators become spaces
    .replace(Regex("\\s+"), " ").trim()

  /**
   * How well [want] fits what an index answered as [got].
   *
   * Strongest to weakest: the index's exact title; the same title with the edition decorations
   * stripped; one title being the other's part before a subtitle; nothing at all.
   */
  fun score(want: String, got: String): Int {
    val exact = normalize(want)
    val full = normalize(got)
    if (exact.isEmpty() || full.isEmpty()) return 0
    // Example: "DOOM™" and "Doom" both normalize to "doom" and score 3.
    if (exact == full) return 3
    val stripped = normalize(stripEdition(want))
    val strippedFull = normalize(stripEdition(got))
    // The same title once edition decorations are stripped from either side.
    if (stripped == strippedFull || stripped == full || exact == strippedFull) return 2
    // One title equals the other's text before a subtitle separator.
    if (stripped in heads(got) || strippedFull in heads(want)) return 1
    return 0
  }

  /**
   * Every separator gives a head, so "A: B (C)" yields both "a" and "ab".
   */
  private fun heads(title: String): Set<String> = SUBTITLE.findAll(title)
    .map { normalize(title.substring(0, it.range.first)) }.filter { it.isNotEmpty() }.toSet()

  /** The item scoring best against [want] over its non-blank names; null when none scores. */
  fun <T> pick(want: String, items: List<T>, names: (T) -> List<String>): T? {
    var best: T? = null
    // Starting at 0 with a strict comparison means items scoring 0 are never picked, and on a tie
    // the earliest item wins.
    var bestScore = 0
    for (item in items) {
      val score =
        names(item).filter { it.isNotBlank() }.maxOfOrNull { score(want, it.trim()) } ?: 0
      if (score > bestScore) {
        best = item
        bestScore = score
      }
    }
    return best
  }
}
