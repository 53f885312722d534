package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only the Palette is captured, so a new palette instance is the only input that can change this
 * icon.
 */
internal class LibraryFilterButtonIcon(private val palette: Palette) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the change flags match and the composer can skip, the icon group is skipped and the
        // previous output is kept.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1583691517,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.LibraryFilterButton.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:838)",
                )
            }
            // The null content description marks the icon as decorative for accessibility, so the
            // button around it has to carry any spoken label.
            Icon(
                Icons.Filled.FilterAlt,
                null,
                Modifier.size(18.dp),
                palette.signal,
                composer,
                0x1B0,
                0x0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
