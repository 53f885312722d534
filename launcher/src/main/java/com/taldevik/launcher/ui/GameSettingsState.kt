package com.taldevik.launcher.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.stores.StoresState

/**
 * Estado de los ajustes de un juego: la configuración leída de [GameEnvironmentStore] y si hay
 * un guardado en curso.
 */
internal class GameSettingsState(private val appContext: Context, val scope: String) {

    /**
     * Null when the stored configuration cannot be read; every reader must treat null as unknown.
     */
    var config by mutableStateOf(
        runCatching { GameEnvironmentStore.read(appContext) }.getOrNull()
    )

    var saving by mutableStateOf(false)

    /** Si este juego va sin Steam según la configuración leída; `false` si no se pudo leer. */
    val noSteam: Boolean
        get() = config?.let { GameEnvironment.gameNoSteam(it, scope) } == true

    /**
     * Aplica un cambio en un hilo aparte y publica el resultado. Si el cambio falla, relee la
     * configuración guardada.
     */
    fun save(change: (Context) -> GameEnvironment.Config?) {
        // Only one save runs at a time. A call made while another is pending is dropped, because
        // `saving` is cleared only inside the posted block.
        if (saving) return
        saving = true
        Thread({
            // A change that throws or returns null falls back to rereading the store, so the
            // published config matches what is actually saved.
            val updated = runCatching { change(appContext) }
                .onFailure {
                    Log.w("GameSettingsCard", "could not save the settings of $scope: ${it.message}")
                }
                .getOrNull()
                ?: runCatching { GameEnvironmentStore.read(appContext) }.getOrNull()
            // Both fields are updated together through StoresState.post, never directly from the
            // worker thread.
            StoresState.post {
                config = updated
                saving = false
            }
        }, "game-settings").start()
    }
}
