package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LibraryEmptyHeader(private val state: FrontEndState) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped as a whole when the change flags match and the composer can skip.
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1375524971,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.LibraryEmpty.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:384)",
                )
            }
            // Both checks are independent, so the header can show the tag, the button, both or
            // neither.
            if (state.steamGamesX64) ClientTag(composer, 0x0)
            // In shortcut-picker mode no add-game entry point is shown.
            if (!state.shortcutPicker) {
                AddGameButton(
                    {
                        GamesDialogState.adding = true
                    },
                    composer,
                    0x6,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
