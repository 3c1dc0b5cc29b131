package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Empty composable lambdas used as the default top bar content.
 */
internal object ComposableSingletonsTopBarState {

  /**
   * Lambdas with no content, so a top bar built from the defaults draws nothing in those slots.
   */
  val `lambda$1335239637`: @Composable () -> Unit = {}

  val `lambda$-150014537`: @Composable RowScope.() -> Unit = {
  }

  val `lambda$1427088832`: @Composable () -> Unit = {}

  val `lambda$1557731742`: @Composable RowScope.() -> Unit = {
  }
}
