/*
 * Holds a board id and whether side-by-side mode is on.
 */
package com.taldevik.launcher.glasses

data class RayNeoDeviceInfo(val boardId: Int, val sideBySideEnabled: Boolean)
