/*
 * Holds four empty composable lambdas, two plain and two with a RowScope receiver, and each draws
 * nothing when invoked.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$TopBarStateKt` {
  internal val `lambda$1335239637`: @Composable () -> Unit = {
  }

  internal val `lambda$-150014537`: @Composable RowScope.() -> Unit = {
  }

  internal val `lambda$1427088832`: @Composable () -> Unit = {
  }

  internal val `lambda$1557731742`: @Composable RowScope.() -> Unit = {
  }
}
