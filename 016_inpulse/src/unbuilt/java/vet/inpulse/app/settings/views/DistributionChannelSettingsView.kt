/*
 * Runs a distribution channel switch and turns its outcome into UI state.
 * performDistributionSwitch streams download progress into a float state, then on success reports
 * the lowercased channel name and schedules an app close.
 */
package vet.inpulse.app.settings.views

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlin.time.Duration.Companion.seconds

import vet.inpulse.app.channel.ChannelSwitchResult
import vet.inpulse.app.channel.ChannelSwitcher
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.lifecycle.AppCloseGuard

/**
 * Phases of a channel switch; the function below only ever assigns Success or Error.
 */
private sealed class SwitchState {
    data object Idle : SwitchState()

    data object Downloading : SwitchState()

    data class Success(
        val channel: DistributionChannel,
    ) : SwitchState()

    data object Error : SwitchState()
}

private suspend fun performDistributionSwitch(
    switcher: ChannelSwitcher,
    target: DistributionChannel,
    onChannelSwitched: (String) -> Unit,
    appCloseGuard: AppCloseGuard,
    downloadProgress: MutableFloatState,
    switchState: MutableState<SwitchState>,
) {
    // switchTo suspends until done, and each progress report it passes to the lambda overwrites
    // downloadProgress.
    val result =
        switcher.switchTo(target) { progress ->
            downloadProgress.floatValue = progress
        }
    // Every result other than ChannelSwitchResult.Success maps to Error.
    switchState.value =
        when (result) {
            is ChannelSwitchResult.Success -> {
                // A channel whose name is BETA is reported as "beta".
                onChannelSwitched(target.name.lowercase())
                // Close the app shortly so it restarts on the new channel
                appCloseGuard.requestClose(1.seconds)
                SwitchState.Success(target)
            }

            else -> SwitchState.Error
        }
}
