/*
 * Renders a horizontal bar of actions for one NIBP measurement chart: delete, an optional favorite
 * toggle, close, and an animated indicator shown while a procedure runs. Apart from one dialog
 * flag it keeps no data of its own. Every action goes upward through the callbacks, and delete and
 * favorite use the measurement's resultId as the key. Deleting takes two steps: the delete icon
 * only sets the local flag that shows a confirmation dialog, and only the dialog's confirm button
 * calls onDeleteMeasurement. The recording animation is loaded and driven here, and its
 * composition and progress are passed down to the in-progress indicator.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Cancel
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chosen_for_report
import zalnenex.app.generated.resources.close_offline_chart
import zalnenex.app.generated.resources.measurement_in_progress
import zalnenex.app.generated.resources.not_chosen_for_report
import zalnenex.app.generated.resources.remove
import zalnenex.app.generated.resources.remove_measurement
import zalnenex.app.generated.resources.remove_measurement_confirmation

import io.github.alexzhirkevich.compottie.ExperimentalCompottieApi
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * The caller drives what the bar shows: changing measurement.isFavorite or isPerformingProcedure
 * from outside updates the tooltip text and the indicator's visibility.
 */
@OptIn(ExperimentalCompottieApi::class, ExperimentalUuidApi::class)
@Composable
fun NibpResultActionsBarView(
    modifier: Modifier,
    measurement: NibpMeasurementChartData,
    isPerformingProcedure: Boolean,
    isFavoriteEnabled: Boolean,
    onDeleteMeasurement: (measurementId: Uuid) -> Unit,
    onFavoriteMeasurement: (measurementId: Uuid?) -> Unit,
    onCloseRequest: () -> Unit,
    onOpenOnlineChartRequest: () -> Unit,
) {
    // Kept with remember, so it lasts only while this composable stays in composition and starts
    // again as false if it leaves; a pending confirmation is not kept across that.
    var isDeleteConfirmationOpen by remember { mutableStateOf(false) }

    // The composition is parsed from the bundled JSON string and remembered, so the parsing is not
    // repeated on every recomposition.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(RecordingLottieData.json)
    }
    // Int.MAX_VALUE iterations keep the animation repeating for as long as it is composed; the
    // State object itself is passed down, so the child reads the progress directly.
    val recordingLottieProgress = animateLottieCompositionAsState(
        recordingLottieData,
        iterations = Int.MAX_VALUE,
    )

    // Read once at this level and passed to the favorite icon.
    val acquisitionColors = acquisitionColorsStyle.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete
        InpTooltipView(
            tooltip = stringResource(Res.string.remove_measurement),
        ) {
            // A click only raises the dialog flag; nothing is deleted until the dialog's confirm
            // button is pressed.
            IconButton(
                onClick = { isDeleteConfirmationOpen = true }
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = stringResource(Res.string.remove_measurement),
                )
            }
        }

        // Favorite toggle
        if (isFavoriteEnabled) {
            InpTooltipView(
                tooltip = if (measurement.isFavorite)
                    stringResource(Res.string.chosen_for_report)
                else
                    stringResource(Res.string.not_chosen_for_report),
            ) {
                // For example, a tap while isFavorite is true sends null, and a tap on a
                // non-favorite sends its resultId, so the parent decides which measurement becomes
                // the favorite.
                IconButton(
                    onClick = {
                        // A null id clears the current favorite
                        onFavoriteMeasurement(if (measurement.isFavorite) null else measurement.resultId)
                    }
                ) {
                    FavoriteMeasurementIcon(
                        measurement = measurement,
                        acquisitionColors = acquisitionColors,
                    )
                }
            }
        }

        // Close chart
        InpTooltipView(
            tooltip = stringResource(Res.string.close_offline_chart),
        ) {
            // Close goes straight to onCloseRequest, with no confirmation step as delete has.
            IconButton(
                onClick = onCloseRequest
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(Res.string.close_offline_chart),
                )
            }
        }

        // Measurement in progress lottie
        AnimatedVisibility(visible = isPerformingProcedure) {
            // Animates the indicator in and out when isPerformingProcedure changes, while the
            // composition and progress above stay remembered either way.
            InpTooltipView(
                tooltip = stringResource(Res.string.measurement_in_progress),
            ) {
                // Gets onOpenOnlineChartRequest unchanged, together with the animation state
                // created at the top of this function.
                MeasurementInProgressLottie(
                    onOpenOnlineChartRequest = onOpenOnlineChartRequest,
                    recordingLottieProgress = recordingLottieProgress,
                    recordingLottieData = recordingLottieData,
                )
            }
        }
    }

    // Whether the dialog shows depends only on isDeleteConfirmationOpen, which only the delete
    // icon sets to true.
    if (isDeleteConfirmationOpen) {
        // Confirm sends measurement.resultId to onDeleteMeasurement and then clears the flag.
        // Cancel and any dismiss request only clear the flag, so no delete is reported.
        AlertDialog(
            onDismissRequest = { isDeleteConfirmationOpen = false },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                    onClick = {
                        onDeleteMeasurement(measurement.resultId)
                        isDeleteConfirmationOpen = false
                    }
                ) {
                    Text(stringResource(Res.string.remove))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { isDeleteConfirmationOpen = false }
                ) {
                    Text(stringResource(Res.string.Cancel))
                }
            },
            title = {
                Text(stringResource(Res.string.remove_measurement))
            },
            text = {
                Text(stringResource(Res.string.remove_measurement_confirmation))
            },
        )
    }
}
