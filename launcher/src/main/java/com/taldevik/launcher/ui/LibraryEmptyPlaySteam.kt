package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

internal class LibraryEmptyPlaySteam(
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // This body takes no scope receiver, so a narrower mask is tested than in the row and
        // column bodies. The group is skipped only when that mask matches and the composer can
        // skip.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1663652560,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.LibraryEmpty.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:391)",
                )
            }
            // The label, the busy flag and the click handler all come from the captured state and
            // actions. The padding and test tag are fixed, which lets UI tests find the button by
            // "play-steam".
            PrimaryButton(
                stringResource(R.string.games_play_steam, composer, 0x0),
                !state.busy,
                true,
                false,
                Modifier.padding(top = 12.dp).testTag("play-steam"),
                false,
                Icons.Filled.PlayArrow,
                false,
                actions.onPlay,
                composer,
                0x6180,
                0xA8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
