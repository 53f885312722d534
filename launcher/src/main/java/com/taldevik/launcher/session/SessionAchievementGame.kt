/*
 * Picks the running app for achievements: a focused id needs a window and an install, otherwise
 * exactly one installed window id.
 */
package com.taldevik.launcher.session

object SessionAchievementGame {
    fun activeAppId(focused: Long?, windows: List<Long>, installed: Set<Long>): Long? {
        if (focused != null && focused > 0 && focused != 769L) {
            return focused.takeIf { it in windows && it in installed }
        }
        // For example, windows [10, 10, 769] with installed {10} give 10, while [10, 20] give
        // null.
        return windows
            .filter { it != 769L && it in installed }
            .distinct()
            .singleOrNull()
    }
}
