package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.itch.ItchBuild

/**
 * The builds attached to a single itch game, together with the game's id.
 */
internal class BuildList(val gameId: String, val builds: List<ItchBuild>)
