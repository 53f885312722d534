/*
 * Keeps in private preferences whether agent commands are allowed. An unset value reads as false,
 * and setCommandsEnabled writes asynchronously through apply().
 */
package com.taldevik.launcher.agent

import android.content.Context

/** Whether the agent may run commands in the app (diagnostic actions); off unless turned on. */
object AgentAccess {
    private const val FILE = "agent"
    private const val COMMANDS = "commands"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun commandsEnabled(context: Context): Boolean = prefs(context).getBoolean(COMMANDS, false)

    fun setCommandsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(COMMANDS, enabled).apply()
    }
}
