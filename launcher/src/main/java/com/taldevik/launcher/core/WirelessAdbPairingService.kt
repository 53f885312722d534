package com.taldevik.launcher.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.taldevik.launcher.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pairs the app with the device's adbd while the user works through Settings: waits for the
 * "Pair device with pairing code" dialog to open, asks for the code in a notification the user
 * answers in place, and pairs with it. [stage] tells the pairing guide where the run is.
 */
class WirelessAdbPairingService : Service() {

    sealed interface Stage {
        /** Not running: never started, cancelled, or stopped. */
        data object Idle : Stage
        /** Running; the pairing dialog has not been seen yet. */
        data object Waiting : Stage
        /** The pairing dialog is open and the code is asked for; [error] tells why a code was refused. */
        data class CodeNeeded(val error: String?) : Stage
        /** Pairing with a code; [step] names what is being done. */
        data class Working(val step: String?) : Stage
        data object Done : Stage
        data class Failed(val error: String?) : Stage
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var endpoint: Adbd.Endpoint? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CODE -> RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)
                ?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(::pairWith)
            else -> search()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION)
        // A run cut short leaves nothing pending; a finished one keeps its result.
        if (mutableStage.value !is Stage.Done && mutableStage.value !is Stage.Failed) {
            mutableStage.value = Stage.Idle
        }
        super.onDestroy()
    }

    /** Looks for the pairing dialog once a second, then asks for its code. */
    private fun search() {
        job?.cancel()
        endpoint = null
        mutableStage.value = Stage.Waiting
        job = scope.launch {
            while (isActive) {
                val found = Adbd.pairingEndpoint(this@WirelessAdbPairingService)
                if (found != null) {
                    endpoint = found
                    askForCode(null)
                    return@launch
                }
                delay(SEARCH_INTERVAL_MS)
            }
        }
    }

    /** Posts the code prompt, then tells the guide it is there. */
    private fun askForCode(error: String?) {
        notifyCodeNeeded(error)
        mutableStage.value = Stage.CodeNeeded(error)
    }

    private fun pairWith(code: String) {
        val target = endpoint ?: return
        if (job?.isActive == true) return
        mutableStage.value = Stage.Working(null)
        job = scope.launch {
            try {
                WirelessAdbFix.pair(this@WirelessAdbPairingService, target.host, target.port, code)
                mutableStage.value = Stage.Done
                stopSelf()
            } catch (e: Adbd.PairingRejected) {
                askForCode(getString(R.string.adbpair_wrong_code))
            } catch (e: Exception) {
                Log.w(TAG, "pairing failed", e)
                mutableStage.value = Stage.Failed(e.message)
                stopSelf()
            }
        }
    }

    /** The notification the code is typed into; its answer comes back as [ACTION_CODE]. */
    private fun notifyCodeNeeded(error: String?) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.gate_title), NotificationManager.IMPORTANCE_HIGH),
        )
        val prompt = getString(R.string.adbpair_enter_code)
        val reply = PendingIntent.getService(
            this, 0,
            Intent(this, WirelessAdbPairingService::class.java).setAction(ACTION_CODE),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
        )
        val action = Notification.Action.Builder(null, prompt, reply)
            .addRemoteInput(RemoteInput.Builder(KEY_CODE).setLabel(prompt).build())
            .build()
        manager.notify(
            NOTIFICATION,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.gate_title))
                .setContentText(error ?: getString(R.string.gate_step3))
                .setOngoing(true)
                .addAction(action)
                .build(),
        )
    }

    companion object {
        private const val TAG = "WirelessAdbPairing"
        private const val ACTION_CODE = "com.taldevik.launcher.action.ADB_PAIRING_CODE"
        private const val KEY_CODE = "code"
        private const val CHANNEL = "adb-pairing"
        private const val NOTIFICATION = 4_201
        private const val SEARCH_INTERVAL_MS = 1_000L

        private val mutableStage = MutableStateFlow<Stage>(Stage.Idle)
        val stage: StateFlow<Stage> = mutableStage.asStateFlow()

        /** Starts (or restarts) a pairing run. */
        fun start(context: Context) {
            context.startService(Intent(context, WirelessAdbPairingService::class.java))
        }

        /** Ends the run; the stage goes back to [Stage.Idle]. */
        fun cancel(context: Context) {
            mutableStage.value = Stage.Idle
            context.stopService(Intent(context, WirelessAdbPairingService::class.java))
        }
    }
}
