/*
 * Renders the firmware update flow from a FirmwareUpdateState value and two option flags, and
 * reports each user action through the callbacks passed in rather than changing anything itself.
 * FirmwareUpdateView decides whether the checkboxes are enabled, then animates between per-state
 * bodies built by FirmwareUpdateStateContent. Install progress goes through
 * InstallingFirmwareView, which picks a row or stacked layout from the available width and formats
 * sizes with formatBytes. Small helpers keep option rows, headline text and status icons alike
 * across states.
 */
package vet.inpulse.app.firmwareUpdate.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState
import vet.inpulse.app.shared.views.InpElevatedButton
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cause_text
import zalnenex.app.generated.resources.channel_beta
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.download
import zalnenex.app.generated.resources.downloading_text
import zalnenex.app.generated.resources.firmware_check_failed
import zalnenex.app.generated.resources.firmware_check_for_updates
import zalnenex.app.generated.resources.firmware_checking
import zalnenex.app.generated.resources.firmware_download_failed
import zalnenex.app.generated.resources.firmware_force_install
import zalnenex.app.generated.resources.firmware_install
import zalnenex.app.generated.resources.firmware_install_failed
import zalnenex.app.generated.resources.firmware_install_success
import zalnenex.app.generated.resources.firmware_installing
import zalnenex.app.generated.resources.firmware_ready_to_install
import zalnenex.app.generated.resources.firmware_up_to_date
import zalnenex.app.generated.resources.firmware_update_available
import zalnenex.app.generated.resources.firmware_update_failed
import zalnenex.app.generated.resources.try_again
import kotlin.math.roundToInt

/**
 * Body of the firmware update screen. It follows [fwuState]: a check button (with the beta
 * channel and force-install options) while idle, progress while checking, downloading or
 * installing, the install request once the file is ready, and the final success or failure. The
 * options can only be changed while no operation is running.
 */
@Composable
fun FirmwareUpdateView(
    modifier: Modifier = Modifier,
    fwuState: FirmwareUpdateState,
    forceInstallChecked: Boolean,
    useBetaChannelChecked: Boolean,
    forceInstall: (Boolean) -> Unit,
    useBetaChanel: (Boolean) -> Unit,
    onCheckNewFirmware: () -> Unit,
    onDownloadNewFirmware: () -> Unit,
    onInstallFirmware: () -> Unit,
    onClose: () -> Unit,
) {
    // Options are unlocked only in Idle, UpToDate, UpdateAvailable and Failed. Every other state
    // falls to else, so Checking, DownloadingFirmware, RequestInstall, InstallingFirmware and
    // Success all grey out both checkboxes.
    val optionsEnabled = when (fwuState) {
        FirmwareUpdateState.Idle,
        is FirmwareUpdateState.UpToDate,
        FirmwareUpdateState.UpdateAvailable,
        is FirmwareUpdateState.Failed -> true

        else -> false
    }
    // The outer column centres its children vertically, so a short state body sits in the middle
    // of whatever height the caller gives.
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both option rows are capped at 480dp wide, the same cap as the state area below, so they
        // line up on wide screens.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            OptionRow(
                label = stringResource(Res.string.channel_beta),
                checked = useBetaChannelChecked,
                enabled = optionsEnabled,
                onCheckedChange = useBetaChanel,
            )
            OptionRow(
                label = stringResource(Res.string.firmware_force_install),
                checked = forceInstallChecked,
                enabled = optionsEnabled,
                onCheckedChange = forceInstall,
            )
        }
        // contentKey is the state's class, so the transition plays only when the kind of state
        // changes. A new DownloadingFirmware or InstallingFirmware with a different progress value
        // updates in place instead of cross-fading on every tick.
        AnimatedContent(
            targetState = fwuState,
            contentKey = { it::class },
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
        ) { state ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each branch of FirmwareUpdateStateContent emits several siblings, and the
                // enclosing Column stacks them with 12dp gaps.
                FirmwareUpdateStateContent(
                    state = state,
                    onCheckNewFirmware = onCheckNewFirmware,
                    onDownloadNewFirmware = onDownloadNewFirmware,
                    onInstallFirmware = onInstallFirmware,
                    onClose = onClose,
                )
            }
        }
    }
}

/**
 * Maps one state to its icon, text and buttons and wires the matching callback. It adds no layout
 * of its own and relies on the caller's Column for stacking.
 */
@Composable
private fun FirmwareUpdateStateContent(
    state: FirmwareUpdateState,
    onCheckNewFirmware: () -> Unit,
    onDownloadNewFirmware: () -> Unit,
    onInstallFirmware: () -> Unit,
    onClose: () -> Unit,
) {
    when (state) {
        FirmwareUpdateState.Idle -> {
            InpElevatedButton(
                label = stringResource(Res.string.firmware_check_for_updates),
                onClick = onCheckNewFirmware,
            )
        }

        // While checking, only a 36dp spinner and a label are shown; there is no cancel button
        // here.
        FirmwareUpdateState.Checking -> {
            CircularProgressIndicator(modifier = Modifier.size(36.dp))
            StateText(stringResource(Res.string.firmware_checking))
        }

        is FirmwareUpdateState.UpToDate -> {
            StateIcon(Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary)
            StateText(stringResource(Res.string.firmware_up_to_date, state.version))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A second check can be started from the up-to-date result without leaving the
                // screen.
                TextButton(onClick = onCheckNewFirmware) { Text(stringResource(Res.string.firmware_check_for_updates)) }
                TextButton(onClick = onClose) { Text(stringResource(Res.string.close)) }
            }
        }

        FirmwareUpdateState.UpdateAvailable -> {
            StateIcon(Icons.Default.SystemUpdate, MaterialTheme.colorScheme.primary)
            StateText(stringResource(Res.string.firmware_update_available))
            InpElevatedButton(
                label = stringResource(Res.string.download),
                onClick = onDownloadNewFirmware,
            )
        }

        is FirmwareUpdateState.DownloadingFirmware -> {
            // Progress is clamped before scaling, so out-of-range values show 0% or 100%. For
            // example, 0.456 becomes 45.6, which rounds to 46 and is shown as "46%".
            StateText(stringResource(Res.string.downloading_text) + " ${(state.progress.coerceIn(0f, 1f) * 100).roundToInt()}%")
            // The bar takes the same clamped value as the text, so the two always agree.
            LinearProgressIndicator(
                progress = { state.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        FirmwareUpdateState.RequestInstall -> {
            StateIcon(Icons.Default.SystemUpdate, MaterialTheme.colorScheme.primary)
            StateText(stringResource(Res.string.firmware_ready_to_install))
            InpElevatedButton(
                label = stringResource(Res.string.firmware_install),
                onClick = onInstallFirmware,
            )
        }

        is FirmwareUpdateState.InstallingFirmware -> {
            StateText(stringResource(Res.string.firmware_installing))
            // The raw progress is passed on; InstallingFirmwareView does its own clamping.
            InstallingFirmwareView(
                progress = state.progress,
                writeSpeed = state.writeSpeed,
                totalBytes = state.totalBytes,
                writtenBytes = state.writtenBytes,
            )
        }

        is FirmwareUpdateState.Success -> {
            StateIcon(Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary)
            // The installed version is formatted into the success string, so the resource must
            // take one argument.
            StateText(stringResource(Res.string.firmware_install_success, state.firmwareVersion))
            TextButton(onClick = onClose) { Text(stringResource(Res.string.close)) }
        }

        is FirmwareUpdateState.Failed -> {
            StateIcon(Icons.Default.Error, MaterialTheme.colorScheme.error)
            StateText(
                text = stringResource(
                    when (state.reason) {
                        // The headline names the stage that failed; UNKNOWN falls back to a
                        // generic update-failure message.
                        FirmwareUpdateState.FailReason.CHECK_FAILED -> Res.string.firmware_check_failed
                        FirmwareUpdateState.FailReason.DOWNLOAD_FAILED -> Res.string.firmware_download_failed
                        FirmwareUpdateState.FailReason.FAILED_TO_INSTALL -> Res.string.firmware_install_failed
                        FirmwareUpdateState.FailReason.UNKNOWN -> Res.string.firmware_update_failed
                    }
                ),
                isError = true,
            )
            // The cause line appears only when the throwable has a non-null message; otherwise
            // just the headline and buttons remain.
            state.error.message?.let { message ->
                Text(
                    text = stringResource(Res.string.cause_text) + ": " + message,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Retrying repeats the failed stage when it can be repeated on its own; a failed
                // install goes back to the install request with the file already downloaded.
                TextButton(
                    onClick = when (state.reason) {
                        FirmwareUpdateState.FailReason.DOWNLOAD_FAILED -> onDownloadNewFirmware
                        FirmwareUpdateState.FailReason.FAILED_TO_INSTALL -> onInstallFirmware
                        else -> onCheckNewFirmware
                    }
                ) { Text(stringResource(Res.string.try_again)) }
                TextButton(onClick = onClose) { Text(stringResource(Res.string.close)) }
            }
        }
    }
}

/**
 * Install progress: a progress bar with the written and total sizes and the write speed. At
 * 350dp of available width or more the figures share one row; below that they are stacked.
 */
@Composable
private fun InstallingFirmwareView(
    progress: Float,
    writeSpeed: Long,
    totalBytes: Long,
    writtenBytes: Long,
) {
    // The value is clamped once and used for both the percent label and the bar; 1.3 shows "100%"
    // and a full bar.
    val clampedProgress = progress.coerceIn(0f, 1f)
    val percentText = "${(clampedProgress * 100).roundToInt()}%"
    val sizeText = "${formatBytes(writtenBytes)} / ${formatBytes(totalBytes)}"
    val speedText = "${formatBytes(writeSpeed)}/s"
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The width that counts is the one the parent allows, not the screen width. At 349dp the
        // figures stack; at 350dp they share a row.
        val large = maxWidth >= 350.dp
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LinearProgressIndicator(
                progress = { clampedProgress },
                modifier = Modifier.fillMaxWidth(),
            )
            // In the row layout, SpaceBetween pins the percent to the left edge, the speed to the
            // right, and the sizes in between.
            if (large) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(percentText, style = MaterialTheme.typography.bodyMedium)
                    Text(sizeText, style = MaterialTheme.typography.bodyMedium)
                    Text(speedText, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Text(percentText, style = MaterialTheme.typography.bodyMedium)
                // The stacked layout drops the size and speed lines to a smaller style so three
                // lines fit narrow screens.
                Text(sizeText, style = MaterialTheme.typography.bodySmall)
                Text(speedText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Byte count in B, kB or MB (powers of 1024) with one decimal above bytes, e.g. 1536 gives "1.5 kB". */
private fun formatBytes(bytes: Long): String = when {
    // Counts below 1024 are printed as is, with no decimal, e.g. 1023 gives "1023 B". Negative
    // values also land here.
    bytes < 1024 -> "$bytes B"
    // Rounding happens on the scaled value. 1100 / 1024 = 1.074, times 10 is 10.74, which rounds
    // to 11 and gives "1.1 kB". Whole values keep ".0", so 2048 gives "2.0 kB". Values just under
    // 1 MB can round up to "1024.0 kB". There is no GB step, so 5 GiB prints "5120.0 MB".
    bytes < 1024 * 1024 -> "${((bytes / 1024.0) * 10).roundToInt() / 10.0} kB"
    else -> "${((bytes / (1024.0 * 1024.0)) * 10).roundToInt() / 10.0} MB"
}

/**
 * A checkbox followed by its label. Only the checkbox reacts to taps, and while disabled it
 * ignores them; the new checked value goes straight to onCheckedChange.
 */
@Composable
private fun OptionRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Headline text for every state: centred, titleMedium, and in the error colour only when isError
 * is set, as the Failed branch does.
 */
@Composable
private fun StateText(text: String, isError: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The icon has a null contentDescription, so accessibility services skip it and the StateText
 * beside it carries the meaning. Its size is fixed at 42dp.
 */
@Composable
private fun StateIcon(imageVector: androidx.compose.ui.graphics.vector.ImageVector, tint: androidx.compose.ui.graphics.Color) {
    Icon(imageVector = imageVector, contentDescription = null, tint = tint, modifier = Modifier.size(42.dp))
}
