/*
 * Declares four navigation choices as constants, with no behaviour of their own.
 */
package com.taldevik.launcher.files

enum class FileManagerNavigation {
    EXIT, RETURN_TO_START, BACK, UP
}
