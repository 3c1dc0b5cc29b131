/*
 * Keeps the power grid frequency settings as composable lambdas stored in one object, so the same
 * lambda values are reused rather than rebuilt on each use. powerGridSettingsScaffold hands
 * powerGridSettingsContent to ScreenScaffold, and that content opens a Navigator whose first
 * screen is a new PowerGridFrequencySettingsScreen.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.settings.screens.PowerGridFrequencySettingsScreen
import vet.inpulse.app.shared.utils.ScreenScaffold

internal object ComposableSingletons {
    val powerGridSettingsContent: @Composable (paddingValues: PaddingValues) -> Unit = { paddingValues ->
        Navigator(PowerGridFrequencySettingsScreen())
    }

    // Power grid frequency settings embedded in a height-limited, clipped scaffold
    val powerGridSettingsScaffold: @Composable () -> Unit = { ScreenScaffold(
        modifier = Modifier.heightIn(max = 216.dp).clip(MaterialTheme.shapes.medium),
        content = powerGridSettingsContent
    ) }
}
