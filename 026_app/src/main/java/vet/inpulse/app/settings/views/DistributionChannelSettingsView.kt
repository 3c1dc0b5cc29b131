/*
 * Renders the settings section that shows the app's current distribution channel and lets the user
 * switch to another one. The user picks a channel in a segmented selector, presses Switch and
 * confirms in a dialog. If the close guard reports blocking work, a second dialog must be accepted
 * too, and only then does performSwitch run. performSwitch starts ChannelSwitcher.switchTo in the
 * composition's coroutine scope, and its progress and result drive a SwitchState that decides
 * which controls appear below the selector. After a successful switch the app reports the new
 * channel and asks to close. A dev build (null channel) shows only a hint, so no switch can start.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.distribution_channel
import zalnenex.app.generated.resources.distribution_channel_cancel
import zalnenex.app.generated.resources.distribution_channel_confirm_message
import zalnenex.app.generated.resources.distribution_channel_confirm_title
import zalnenex.app.generated.resources.distribution_channel_confirm_yes
import zalnenex.app.generated.resources.distribution_channel_current
import zalnenex.app.generated.resources.distribution_channel_dev_build_hint
import zalnenex.app.generated.resources.distribution_channel_download_browser
import zalnenex.app.generated.resources.distribution_channel_downloading
import zalnenex.app.generated.resources.distribution_channel_error
import zalnenex.app.generated.resources.distribution_channel_retry
import zalnenex.app.generated.resources.distribution_channel_success
import zalnenex.app.generated.resources.distribution_channel_support_text
import zalnenex.app.generated.resources.distribution_channel_switch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.channel.ChannelSwitchResult
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.channel.ChannelSwitcher
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.lifecycle.BlockingWorkDialog
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * All state here is remembered inside this composition and is lost when it leaves.
 * onChannelSwitched receives the target's lowercase name on success, and onOpenUrl receives the
 * selected channel's cdnUrl from the error fallback.
 */
@Composable
fun DistributionChannelSettingsView(
    modifier: Modifier,
    currentChannel: DistributionChannel?,
    lastRequestedChannelName: String?,
    channelSwitcher: ChannelSwitcher,
    appCloseGuard: AppCloseGuard,
    onChannelSwitched: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // A null current channel means a dev build.
    val isDevBuild = currentChannel == null

    // EXTRA is visible only when it is the active channel or the last requested one.
    val lastRequestedChannel = lastRequestedChannelName?.let { DistributionChannel.fromPublishType(it) }
    // Keyed on both channels, so the list is rebuilt only when one of them changes. List order is
    // segment order, with PRODUCTION and BETA always first. For example, with BETA current and
    // fromPublishType yielding EXTRA for the last request, the list is [PRODUCTION, BETA, EXTRA].
    val visibleChannels = remember(currentChannel, lastRequestedChannel) {
        buildList {
            add(DistributionChannel.PRODUCTION)
            add(DistributionChannel.BETA)
            if (currentChannel == DistributionChannel.EXTRA || lastRequestedChannel == DistributionChannel.EXTRA) {
                add(DistributionChannel.EXTRA)
            }
        }
    }

    // Keyed on currentChannel, so the selection snaps back to the new current channel whenever it
    // changes. For a dev build it falls back to PRODUCTION, though the selector is hidden then.
    val selectedChannelState = remember(currentChannel) {
        mutableStateOf(currentChannel ?: DistributionChannel.PRODUCTION)
    }
    // Starts at Idle. The when block in the section reads it to choose between the Switch button,
    // the progress bar, the success text and the error row.
    val switchStateState = remember { mutableStateOf<SwitchState>(SwitchState.Idle) }
    // Written by the switchTo progress callback and drawn by LinearProgressIndicator, which treats
    // it as a fraction from 0 to 1.
    val downloadProgressState = remember { mutableFloatStateOf(0f) }
    val showConfirmDialogState = remember { mutableStateOf(false) }
    val showBlockingWorkDialogState = remember { mutableStateOf(false) }
    // Holds the job of the most recent switch so the Cancel button can cancel it. Nothing clears
    // it when the job ends.
    val switchJobState = remember { mutableStateOf<Job?>(null) }
    // This scope is bound to the composition, so leaving the composition cancels it along with any
    // switch still running.
    val scope = rememberCoroutineScope()

    // The remember keys cover the inputs this lambda captures; the other state holders are
    // remembered objects that stay the same. Because the lambda reads selectedChannelState.value
    // when called, the switch uses the latest selection, not the one current when the lambda was
    // built.
    val performSwitch: () -> Unit = remember(selectedChannelState, scope, channelSwitcher, onChannelSwitched, appCloseGuard) {
        {
            // The target is captured before launching, so the download, the callback and the
            // success message all use one channel.
            val target = selectedChannelState.value
            // Resetting the progress before each start means a retry begins with an empty bar
            // instead of the last attempt's value.
            downloadProgressState.floatValue = 0f
            switchStateState.value = SwitchState.Downloading
            // launch returns at once, so the job is stored before the download runs, and Cancel
            // can reach it during the download.
            switchJobState.value = scope.launch {
                try {
                    // switchTo suspends until the download finishes, and its callback pushes each
                    // progress value into the float state. Any result other than Success is shown
                    // as Error.
                    val result = channelSwitcher.switchTo(target) { progress ->
                        downloadProgressState.floatValue = progress
                    }
                    switchStateState.value = when (result) {
                        is ChannelSwitchResult.Success -> {
                            // The callback receives the publish type (the lowercase channel
                            // name), the form lastRequestedChannelName is read back from.
                            onChannelSwitched(target.name.lowercase())
                            // The app closes shortly so it restarts on the new channel.
                            appCloseGuard.requestClose(1.seconds)
                            // Success has no control that leaves it, so the section keeps showing
                            // the success text while the requested close is pending.
                            SwitchState.Success(target)
                        }
                        else -> SwitchState.Error
                    }
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so without this rethrow the catch
                    // below would turn a cancelled switch into Error. That would happen after
                    // Cancel had already set Idle, and also when the scope is cancelled.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is reported as Error, whether it comes from switchTo,
                    // onChannelSwitched or requestClose.
                    switchStateState.value = SwitchState.Error
                }
            }
        }
    }

    // All channel labels in this view go through this wrapper, which calls channelDisplayName, so
    // every label is formatted the same way.
    val channelLabel: @Composable (DistributionChannel) -> String = { channel ->
        channelDisplayName(channel)
    }

    // The list and the scrollbar share one scroll state through the adapter, which keeps the
    // scrollbar in step with the list.
    val state = rememberLazyListState()
    val adapter = inpRememberLazyListScrollbarAdapter(state)

    // Using a box lets the scrollbar be drawn over the list, aligned to the right edge.
    BoxWithConstraints(modifier = modifier) {
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The whole section is one lazy item, so the list scrolls it as a single block.
            item {
                SettingsSectionItemView(
                    title = stringResource(Res.string.distribution_channel).toAnnotatedString(),
                    icon = {
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                    },
                    content = {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Description
                            SettingsItemDescriptionView(
                                text = stringResource(Res.string.distribution_channel_support_text),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 4.dp),
                            )

                            // A dev build gets only this hint, with no selector and no buttons, so
                            // performSwitch cannot be reached from the section.
                            if (isDevBuild) {
                                Text(
                                    text = stringResource(Res.string.distribution_channel_dev_build_hint),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            } else {
                                Text(
                                    text = stringResource(
                                        Res.string.distribution_channel_current,
                                        channelLabel(currentChannel),
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )

                                // Segments are disabled while downloading. The running switch has
                                // already captured its target, so this stops the selection from
                                // drifting away from what is being downloaded.
                                SettingsSingleChoiceSegmentedButtonsView(
                                    modifier = Modifier.fillMaxWidth(),
                                    items = visibleChannels,
                                    value = selectedChannelState.value,
                                    getItemLabel = { channel -> channelLabel(channel) },
                                    itemIsEnabled = {
                                        switchStateState.value !is SwitchState.Downloading
                                    },
                                    onSelectedItemChanged = { channel ->
                                        selectedChannelState.value = channel
                                    },
                                )

                                // Switch button / download state / error state
                                when (val state = switchStateState.value) {
                                    is SwitchState.Idle -> {
                                        // The button is enabled only when the selection differs
                                        // from the current channel. For example, with BETA current
                                        // and BETA selected it stays disabled until PRODUCTION or
                                        // EXTRA is picked.
                                        Button(
                                            onClick = { showConfirmDialogState.value = true },
                                            enabled = selectedChannelState.value != currentChannel,
                                        ) {
                                            Text(stringResource(Res.string.distribution_channel_switch))
                                        }
                                    }

                                    is SwitchState.Downloading -> {
                                        Text(
                                            text = stringResource(Res.string.distribution_channel_downloading),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        LinearProgressIndicator(
                                            progress = { downloadProgressState.floatValue },
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                        // Cancel cancels the job and sets Idle itself. The
                                        // coroutine rethrows the cancellation and so does not
                                        // overwrite this state.
                                        TextButton(
                                            onClick = {
                                                switchJobState.value?.cancel()
                                                switchStateState.value = SwitchState.Idle
                                            },
                                        ) {
                                            Text(stringResource(Res.string.distribution_channel_cancel))
                                        }
                                    }

                                    is SwitchState.Success -> {
                                        Text(
                                            text = stringResource(
                                                Res.string.distribution_channel_success,
                                                channelLabel(state.channel),
                                            ),
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }

                                    is SwitchState.Error -> {
                                        Text(
                                            text = stringResource(Res.string.distribution_channel_error),
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall,
                                        )

                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            // Retry returns to Idle and reopens the confirmation
                                            // dialog, so the blocking-work check runs again before
                                            // the next attempt, with the same selection.
                                            TextButton(
                                                onClick = {
                                                    switchStateState.value = SwitchState.Idle
                                                    showConfirmDialogState.value = true
                                                },
                                            ) {
                                                Text(stringResource(Res.string.distribution_channel_retry))
                                            }
                                            // This fallback hands the selected channel's cdnUrl to
                                            // the caller's URL handler and returns the section to
                                            // Idle.
                                            TextButton(
                                                onClick = {
                                                    onOpenUrl(selectedChannelState.value.cdnUrl)
                                                    switchStateState.value = SwitchState.Idle
                                                },
                                            ) {
                                                Text(stringResource(Res.string.distribution_channel_download_browser))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }

        // The scrollbar is aligned to the right edge of the box and laid over the list.
        InpScrollbarView(
            adapter = adapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }

    // Shown while blocking work is running; the switch starts only once the user confirms.
    if (showBlockingWorkDialogState.value) {
        // Accepting the dialog hides it and runs the switch. Dismissing it only hides it, which
        // leaves the state at Idle so the Switch button comes back.
        BlockingWorkDialog(
            onCloseAnyway = {
                showBlockingWorkDialogState.value = false
                performSwitch()
            },
            onDismiss = {
                showBlockingWorkDialogState.value = false
            },
        )
    }

    // Confirmation dialog
    if (showConfirmDialogState.value) {
        // The title and message both name the selected channel, which is the one performSwitch
        // will read when it runs.
        AlertDialog(
            onDismissRequest = { showConfirmDialogState.value = false },
            title = {
                Text(
                    text = stringResource(
                        Res.string.distribution_channel_confirm_title,
                        channelLabel(selectedChannelState.value),
                    ),
                    style = MaterialTheme.typography.titleMedium,
                )
            },
            text = {
                Text(
                    text = stringResource(
                        Res.string.distribution_channel_confirm_message,
                        channelLabel(selectedChannelState.value),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmDialogState.value = false
                        // With blocking work in progress, ask again before switching.
                        if (appCloseGuard.hasBlockingWork()) {
                            // The confirmation dialog is already hidden at this point, so the
                            // blocking-work dialog replaces it and the switch waits for
                            // onCloseAnyway.
                            showBlockingWorkDialogState.value = true
                        } else {
                            performSwitch()
                        }
                    },
                ) {
                    Text(stringResource(Res.string.distribution_channel_confirm_yes))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialogState.value = false }) {
                    Text(stringResource(Res.string.cancel))
                }
            },
        )
    }
}

/**
 * Because the class is sealed, the when in the section must handle all four states. Success
 * carries the channel so the message can name it.
 */
private sealed class SwitchState {
    data object Idle : SwitchState()

    data object Downloading : SwitchState()

    data class Success(val channel: DistributionChannel) : SwitchState()

    data object Error : SwitchState()
}

/**
 * Channel name as shown to the user, e.g. "Beta"; there are no translated channel names.
 */
private fun channelDisplayName(channel: DistributionChannel): String =
    channel.name.lowercase().replaceFirstChar { it.uppercase() }
