/*
 * Fills a top app bar's actions row with two icon buttons that act on the captured `$cropState`.
 * The first button calls reset() and the second calls done(true); the second is enabled only while
 * the state is not accepted.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.attafitamim.krop.core.crop.CropState

internal class OrgDashboardControlScreenContent15Lambda2(private val `$cropState`: CropState) :
    Function3<RowScope, Composer?, Int, Unit> {
  @Composable
  override operator fun invoke(
    topAppBar: RowScope,
    composer: Composer?,
    changed: Int,
  ) {
    // Keyed on `$cropState`, so the click lambda is reused across recompositions and rebuilt only
    // when a different state object is captured.
    val tmp0_onClick = remember(`$cropState`) {
      { `$cropState`.reset() }
    }
    IconButton(onClick = tmp0_onClick, content = ComposableSingletonsOrgDashboardControlScreenKt.`lambda$-563274674`, composer
        = composer, changed = 1572864)
    val tmp1_onClick = remember(`$cropState`) {
      { `$cropState`.done(true) }
    }
    // This button is disabled while `$cropState`.accepted is true, so done(true) cannot be
    // triggered again from here until accepted turns false.
    IconButton(onClick = tmp1_onClick, enabled = `$cropState`.accepted.not(), content =
        ComposableSingletonsOrgDashboardControlScreenKt.`lambda$-652947081`, composer = composer,
        changed = 1572864)
  }
}
