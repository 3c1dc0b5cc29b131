/*
 * Renders one IconButton whose click handler is an OrgDashboardControlScreenContent2Callback
 * wrapping the captured `$windowController`.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.window.WindowController

internal class OrgDashboardControlScreenContent2Lambda(private val
    `$windowController`: WindowController) : Function2<Composer, Int, Unit> {
  @Composable
  override operator fun invoke(composer: Composer, changed: Int) {
    val tmp0_onClick = remember(`$windowController`) {
      // Remembered per controller, so the same callback instance is reused until
      // `$windowController` changes.
      OrgDashboardControlScreenContent2Callback(`$windowController`)
    }
    IconButton(onClick = tmp0_onClick, content = ComposableSingletonsOrgDashboardControlScreenKt.`lambda$1920170312`)
  }
}
