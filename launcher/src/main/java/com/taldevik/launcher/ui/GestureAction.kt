/*
 * Holds one gesture action: its id, display title and group.
 */
package com.taldevik.launcher.ui

data class GestureAction(val id: String, val title: String, val group: GestureActionGroup)
