package com.taldevik.launcher.ui

/** One driver card: name, source summary, pending flag and status line. */
class DriverSlot(
  val name: String = "",
  val source: String = "",
  val pending: Boolean = false,
  val status: String = "",
)
