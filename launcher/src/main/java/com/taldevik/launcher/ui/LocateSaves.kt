package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.GameSaves
import java.io.File

/** The save directories [GameSaves.locate] finds for one game, or none
 *  if the lookup fails. */
internal fun locateSaves(prefix: File, game: Library.SteamGame): List<GameSaves.SaveDir> =
    runCatching { GameSaves.locate(prefix, game) }.getOrDefault(emptyList())
