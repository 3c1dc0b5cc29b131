/*
 * Shows the audio settings page. It gets the audio settings view model from Koin and collects its
 * five state flows into Compose state. Those values, plus the model's setter and test-toggle
 * methods, go to AudioSettingsView. It also sets the shared top bar's title and back button, and
 * stops the test when the screen leaves composition.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.audio_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel
import vet.inpulse.app.settings.views.AudioSettingsView
import vet.inpulse.app.shared.utils.LocalTopBarState

class AudioSettingsScreen: Screen {


    @Composable
    override fun Content() {
        // Resolved from Koin, so how long this instance lives is set by its Koin definition, not
        // by this screen.
        val audioSettingsVM = koinInject<AudioSettingsViewModel>()
        val ecgFrequency by audioSettingsVM.ecgFrequency.collectAsState()
        val ecgVolume by audioSettingsVM.ecgVolume.collectAsState()
        val monitoring by audioSettingsVM.monitoring.collectAsState()
        val alertsVolume by audioSettingsVM.alertsVolume.collectAsState()
        val playingSection by audioSettingsVM.playingSection.collectAsState()

        // Keyed on Unit, this effect is created once per entry into composition, and onDispose
        // stops any running test so it does not outlive the screen.
        DisposableEffect(key1 = Unit) {
            onDispose {
                audioSettingsVM.stopTest()
            }
        }

        // Both lookups throw when no value is provided, so this screen must be shown inside a
        // Navigator and beneath a LocalTopBarState provider.
        val navigator = LocalNavigator.currentOrThrow
        val sharedTopBar = LocalTopBarState.currentOrThrow

        sharedTopBar.properties(stringResource(Res.string.audio_settings), navigationIcon = {
            IconButton(onClick = navigator::pop) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        })

        // Every callback is a view model method reference, so edits go straight to the model, and
        // its updated flows then recompose this screen.
        AudioSettingsView(
            ecgFrequency = ecgFrequency,
            ecgVolume = ecgVolume,
            monitoring = monitoring,
            alertsVolume = alertsVolume,
            onEcgFrequencyChanged = audioSettingsVM::setEcgFrequency,
            onEcgVolumeChanged = audioSettingsVM::setEcgVolume,
            onMonitoringBandChanged = audioSettingsVM::setMonitoringBand,
            onMonitoringVolumeChanged = audioSettingsVM::setMonitoringVolume,
            onAlertsVolumeChanged = audioSettingsVM::setAlertsVolume,
            playingSection = playingSection,
            onToggleTest = audioSettingsVM::toggleTest
        )
    }
}
