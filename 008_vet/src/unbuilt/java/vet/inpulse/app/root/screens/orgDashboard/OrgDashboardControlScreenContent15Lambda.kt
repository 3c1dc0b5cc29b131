/*
 * Renders a TopAppBar for the captured `$cropState` as a composable that takes a CropState, a
 * composer and change flags. The navigation icon and actions slots are each built by a separate
 * lambda class and wrapped with rememberComposableLambda.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import com.attafitamim.krop.core.crop.CropState

internal class OrgDashboardControlScreenContent15Lambda(private val
    `$cropState`: CropState) : Function3<CropState, Composer, Int, Unit> {
  @Composable
  override operator fun invoke(
    it: CropState,
    composer: Composer,
    changed: Int,
  ) {
    // The title is a shared composable singleton. Both slot lambdas receive the captured
    // `$cropState`, not the invoke parameter `it`, so they act on the state given at construction.
    TopAppBar(title = ComposableSingletonsOrgDashboardControlScreenKt.`lambda$-587633215`,
        navigationIcon = rememberComposableLambda(1848926019, true,
            OrgDashboardControlScreenContent15Lambda1(`$cropState`)),
        actions = rememberComposableLambda(1293783468, true,
            OrgDashboardControlScreenContent15Lambda2(`$cropState`)), composer = composer)
  }
}
