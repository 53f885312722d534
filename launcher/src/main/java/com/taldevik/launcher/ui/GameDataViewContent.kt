/*
 * Lists storage use per game. Each game becomes an ItemRow whose detail shows prefix, shader and
 * workshop sizes through gb, whose size is the game's data total, and whose action area holds that
 * game's shader and prefix buttons. The busy flag and the shared prefix-confirm state pass down
 * unchanged to every row.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.GameUsage

@Composable
internal fun GameDataViewContent(
    games: List<GameUsage>,
    busy: Boolean,
    ctx: Context,
    confirmPrefix: MutableState<GameUsage?>,
) {
    // An empty list shows only this hint, and the loop below then draws nothing.
    if (games.isEmpty()) {
        Text(
            stringResource(R.string.storage_no_games),
            modifier = Modifier.padding(16.dp),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The fourth argument is true only for the last game, e.g. index 2 of 3 games.
    games.forEachIndexed { i, g ->
        ItemRow(
            label = gameName(g),
            detail = stringResource(R.string.storage_data_parts, gb(g.prefix), gb(g.shaders), gb(g.workshop)),
            bytes = g.data,
            i == games.lastIndex,
            action = { GameDataViewRowContent(busy, g, ctx, confirmPrefix) },
        )
    }
}
