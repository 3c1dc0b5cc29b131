/*
 * Renders each message queued in a SnackbarHostState, colouring it by log level when the message
 * carries AppSnackbarVisuals. An ERROR level uses the theme's error-container colours; any other
 * level uses the default snackbar colours, and changes between the two animate. Messages with
 * other visuals get a plain default Snackbar.
 */
package vet.inpulse.app.shared.views.lotties

import androidx.compose.animation.animateColorAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.shared.log.LogLevel

@Composable
fun InpSnackbarHost(snackbarHostState: SnackbarHostState) {
  SnackbarHost(
    hostState = snackbarHostState,
    snackbar = { data ->
      val visuals = data.visuals
      if (visuals is AppSnackbarVisuals) {
        // Only LogLevel.ERROR changes the colours; every other level is treated alike.
        val level = visuals.level

        Snackbar(
          data,
          containerColor = animateColorAsState(
            if (level == LogLevel.ERROR) {
              MaterialTheme.colorScheme.errorContainer
            } else {
              SnackbarDefaults.color
            },
          ).value,
          contentColor = animateColorAsState(
            if (level == LogLevel.ERROR) {
              MaterialTheme.colorScheme.onErrorContainer
            } else {
              SnackbarDefaults.contentColor
            },
          ).value
        )
      } else {
        // Visuals not built as AppSnackbarVisuals carry no level, so default styling applies.
        Snackbar(data)
      }
    }
  )
}
