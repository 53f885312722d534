package com.taldevik.launcher.stores.epic

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Splits an Epic save path template of the form `{Token}/...` into a
 * structured {root, relative} pair so callers can map the root to a
 * concrete local path themselves.
 */
object EpicSaveTemplate {

    enum class Root { INSTALL_DIR, USER_PROFILE, DOCUMENTS, SAVED_GAMES, LOCAL_APPDATA, ROAMING_APPDATA }

    /** Parsed lead root plus the remaining relative path. */
    class Parsed(val root: Root, val rest: String)

    private val ROOTS = mapOf(
        "installdir" to Root.INSTALL_DIR,
        "userprofile" to Root.USER_PROFILE,
        "userdir" to Root.DOCUMENTS,
        "usersavedgames" to Root.SAVED_GAMES,
        "appdata" to Root.LOCAL_APPDATA,
        "localappdata" to Root.LOCAL_APPDATA,
        "roamingappdata" to Root.ROAMING_APPDATA,
    )

    private val LEAD = Regex("""^\{([A-Za-z]+)\}""")
    private val EPIC_ID = Regex("""\{EpicId\}""", RegexOption.IGNORE_CASE)
    private val APP_NAME = Regex("""\{AppName\}""", RegexOption.IGNORE_CASE)

    /**
     * Parse a template into a structured pair, or null when it's relative
     * (no `{...}` lead). Substitutes `{EpicId}`/`{AppName}` in the
     * remainder. Unknown lead tokens also return null.
     */
    fun parse(template: String, accountId: String, appName: String): Parsed? {
        /**
         * Backslashes become forward slashes before matching, so "{InstallDir}\Saves" yields rest
         * "/Saves".
         */
        val path = template.replace('\\', '/').trim()
        val m = LEAD.find(path) ?: return null
        /**
         * Token lookup ignores case; "userdir" maps to DOCUMENTS and "appdata" to the local, not
         * roaming, folder.
         */
        val root = ROOTS[m.groupValues[1].lowercase()] ?: return null
        /**
         * The rest keeps its leading slash, e.g. "{UserProfile}/x" gives "/x".
         */
        val rest = path.substring(m.value.length)
        /**
         * AppName is substituted after EpicId, so an account id containing "{AppName}" would also
         * be replaced.
         */
        val substituted = APP_NAME.replace(EPIC_ID.replace(rest) { accountId }) { appName }
        return Parsed(root, substituted)
    }
}
