package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup

/** Las puntuaciones de un juego, cada una con su fuente. */
data class GameScores(
    val metacritic: Lookup<GameFacts.Metacritic> = Lookup.Pending,
    val hltb: Lookup<GameFacts.Hltb> = Lookup.Pending,
)
