/*
 * The three display modes, each with its own saved resolution choice.
 */
package com.taldevik.launcher.glasses

enum class GlassesDisplayProfile { TWO_D, THREE_D, VR }
