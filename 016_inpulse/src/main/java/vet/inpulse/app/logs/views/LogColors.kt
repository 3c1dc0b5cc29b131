/*
 * Pairs a color with a matching "on" color for each of six log severity levels.
 */
package vet.inpulse.app.logs.views

import androidx.compose.ui.graphics.Color

/**
 * As a data class, instances with equal colors compare equal, and copy changes single fields.
 */
data class LogColors(
  val trace: Color,
  val onTrace: Color,
  val verbose: Color,
  val onVerbose: Color,
  val debug: Color,
  val onDebug: Color,
  val info: Color,
  val onInfo: Color,
  val warning: Color,
  val onWarning: Color,
  val error: Color,
  val onError: Color
)
