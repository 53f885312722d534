/*
 * Keeps the chosen language tag in AppUiPrefs and applies it through a copy of the base
 * Configuration with that locale set. wrap() builds a new context from that copy, and applyTo()
 * sets it as an activity's override. An empty tag means no override at all, so the system locale
 * shows.
 */
package com.taldevik.launcher.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * The in-app language: a tag stored in [AppUiPrefs] ("" follows the system), applied to each
 * activity's resources as it attaches.
 */
object AppLanguage {
    private const val KEY = "language"

    /** Languages the app has its own strings for (res/values). */
    val SUPPORTED = listOf("en")

    /** The stored tag, or "" to follow the system. */
    private fun stored(context: Context): String = AppUiPrefs.prefs(context).getString(KEY, "") ?: ""

    /** The language the app shows: the stored one, else the system's. */
    fun effective(context: Context): Locale =
        stored(context).takeIf { it.isNotEmpty() }?.let(Locale::forLanguageTag)
            ?: Resources.getSystem().configuration.locales[0]

    /** The app's own tag for [locale], matched by full tag first and then by language; null when the app lacks it. */
    fun supportedTag(locale: Locale): String? {
        val tag = locale.toLanguageTag()
        // With SUPPORTED being only "en", "en-GB" does not match by tag but does by language and
        // gives "en", while "fr" gives null.
        return SUPPORTED.firstOrNull { it.equals(tag, ignoreCase = true) }
            ?: SUPPORTED.firstOrNull { Locale.forLanguageTag(it).language == locale.language }
    }

    /** The name of the language [tag] in that language, with its first letter capitalised, e.g. "English". */
    fun nativeName(tag: String): String {
        val locale = Locale.forLanguageTag(tag)
        // The display name is taken in the language itself: "en" gives "English".
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
    }

    /** [base] showing the stored language; [base] itself when the system language is followed. */
    fun wrap(base: Context): Context =
        configuration(base)?.let(base::createConfigurationContext) ?: base

    /** Makes [activity], attached to [base], show the stored language; must run before its resources are used. */
    fun applyTo(activity: ContextThemeWrapper, base: Context) {
        configuration(base)?.let(activity::applyOverrideConfiguration)
    }

    private fun configuration(base: Context): Configuration? {
        val tag = stored(base).takeIf { it.isNotEmpty() } ?: return null
        // The base configuration is copied so that every field except the locale stays as it was.
        return Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
    }
}
