/*
 * Serves cloud session bundles over a Messenger and provides a blocking client for them. The
 * main-looper handler only unpacks a request and queues the fetch on a single worker thread.
 * Fetches therefore run one at a time off the main thread, and each reply goes to the sender's
 * replyTo. request() binds, sends and waits on a latch with a timeout, then unbinds and stops its
 * reply thread.
 */
package com.taldevik.launcher.stores.xbox

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Hands out Xbox cloud sessions over a Messenger: a client sends an account
 * name and gets back the session bundle, or a bundle with an "error" entry.
 */
class XboxCloudTokenService : Service() {

    private val worker = Executors.newSingleThreadExecutor()

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        val replyTo = message.replyTo ?: return@Handler true
        val data = message.data
        val account = data?.getString("account").orEmpty()
        worker.execute {
            val response = Message.obtain(null, REPLY)
            // Any exception from fetching or bundling becomes a bundle whose "error" holds the
            // message, or the class name when the message is null. A failed send to a departed
            // client is ignored.
            response.data = runCatching {
                    XboxCloudSession.toBundle(XboxCloudSession.get(applicationContext, account))
                }
                .getOrElse { Bundle().apply { putString("error", it.message ?: it.javaClass.simpleName) } }
            runCatching { replyTo.send(response) }
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // Queued fetches still run after shutdown, but no new ones are accepted.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST = 1
        private const val REPLY = 2

        /**
         * Blocking client call: binds the token service, requests a session
         * for [account] and returns the reply bundle (or null on failure).
         * Never call from the main thread.
         */
        fun request(context: Context, account: String, timeoutSeconds: Long): Bundle? {
            val appContext = context.applicationContext
            // Released by a reply, a failed send or a disconnect, so the wait can end early with
            // reply still null.
            val latch = CountDownLatch(1)
            var reply: Bundle? = null
            // Replies arrive on this thread's looper, so they are handled while the caller blocks
            // on the latch.
            val thread = HandlerThread("xcloud-token").also { it.start() }
            val inbox = Messenger(Handler(thread.looper) { message ->
                if (message.what == REPLY) {
                    reply = message.data
                    latch.countDown()
                }
                true
            })
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    val message = Message.obtain(null, REQUEST)
                    message.data = Bundle().apply { putString("account", account) }
                    message.replyTo = inbox
                    val sent = binder != null && runCatching { Messenger(binder).send(message) }.isSuccess
                    if (!sent) latch.countDown()
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    latch.countDown()
                }
            }
            // A bindService call that throws counts as not bound.
            val bound = runCatching {
                appContext.bindService(
                    Intent(appContext, XboxCloudTokenService::class.java), connection, Context.BIND_AUTO_CREATE
                )
            }.getOrDefault(false)
            return try {
                // The early return still runs finally, which quits the thread. Unbinding happens
                // only for a bound connection.
                if (!bound) return null
                // The timeout result is not checked, so an expired wait returns whatever reply
                // holds, usually null.
                latch.await(timeoutSeconds, TimeUnit.SECONDS)
                reply
            } finally {
                if (bound) runCatching { appContext.unbindService(connection) }
                thread.quitSafely()
            }
        }
    }
}
