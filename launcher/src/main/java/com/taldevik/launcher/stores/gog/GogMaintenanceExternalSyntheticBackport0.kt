/*
 * Declares an internal class with no body, members or behavior.
 */
package com.taldevik.launcher.stores.gog

internal /* synthetic */ class GogMaintenanceExternalSyntheticBackport0
