/*
 * Holds one LogoPosition.Value as a read-only property.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.LogoPosition

private class LoadedPosition(val value: LogoPosition.Value)
