/*
 * Draws a row of icon actions for one blood-pressure measurement shown in a chart, plus a
 * confirmation dialog for deleting it. The caller owns the data: each button reports its intent
 * through a callback, and the only state held here is whether the delete dialog is open. Deleting
 * takes two steps: the trash button only opens the dialog, and the delete callback runs from the
 * dialog's confirm button. The favorite toggle and the in-progress indicator appear only when the
 * caller's flags allow them.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.chosen_for_report
import zalnenex.app.generated.resources.close_offline_chart
import zalnenex.app.generated.resources.measurement_in_progress
import zalnenex.app.generated.resources.not_chosen_for_report
import zalnenex.app.generated.resources.remove
import zalnenex.app.generated.resources.remove_measurement
import zalnenex.app.generated.resources.remove_measurement_confirmation
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * Everything shown comes from the parameters, so the caller must recompose this with fresh data
 * after handling a callback, for example with an updated isFavorite.
 */
@Composable
fun NibpResultActionsBarView(
    modifier: Modifier,
    measurement: NibpMeasurementChartData,
    isPerformingProcedure: Boolean,
    isFavoriteEnabled: Boolean,
    onDeleteMeasurement: (uuid: Uuid) -> Unit,
    onFavoriteMeasurement: (uuid: Uuid?) -> Unit,
    onCloseRequest: () -> Unit,
    onOpenOnlineChartRequest: () -> Unit,
) {
    // Local flag shared by the trash button, which sets it, and the dialog below, which clears it
    // on confirm, cancel or dismiss; it is remembered, so it survives recomposition but resets if
    // this composable leaves the tree.
    var isDeleteConfirmationOpen by remember { mutableStateOf(false) }

    // The animation is parsed from an embedded JSON string and set up here, outside the
    // AnimatedVisibility block, so it exists even while the recording indicator is hidden.
    val recordingLottieData by rememberLottieComposition { LottieCompositionSpec.JsonString(RecordingLottieData.json) }
    // With Int.MAX_VALUE iterations the animation keeps repeating for as long as this composable
    // stays in the tree.
    val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)
    val acquisitionColors = acquisitionColorsStyle.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val deleteMeasurementLabel = stringResource(Res.string.remove_measurement)

        InpTooltipView(
            contentDescription = deleteMeasurementLabel,
        ) {
            IconButton(
                onClick = { isDeleteConfirmationOpen = true },
                content = {
                    Icon(
                        imageVector = Icons.Default.DeleteOutline,
                        contentDescription = null,
                        tint = acquisitionColorsStyle.current.nibp,
                    )
                }
            )
        }

        // When favoriting is disabled, no star button is drawn at all, so the row holds only the
        // remaining icons.
        if (isFavoriteEnabled) {
            // The tooltip text follows the current favorite state rather than the action the click
            // would take.
            val favoriteMeasurementLabel = when {
                measurement.isFavorite -> stringResource(Res.string.chosen_for_report)
                else -> stringResource(Res.string.not_chosen_for_report)
            }

            InpTooltipView(
                contentDescription = favoriteMeasurementLabel,
            ) {
                // The callback takes a nullable id: null clears the favorite, and a result id
                // selects this measurement. For example, with isFavorite false and resultId R, a
                // click sends R; once the caller sets isFavorite to true, the next click sends
                // null.
                IconButton(onClick = {
                    onFavoriteMeasurement(
                        when (measurement.isFavorite) {
                            true -> null
                            false -> measurement.resultId
                        }
                    )
                }) {
                    // A filled star marks the chosen measurement and an outlined star an unchosen
                    // one, so the icon and the tooltip change together.
                    Icon(
                        imageVector = when (measurement.isFavorite) {
                            true -> Icons.Filled.Star
                            false -> Icons.Outlined.StarOutline
                        },
                        contentDescription = null,
                        tint = acquisitionColors.nibp,
                    )
                }
            }
        }

        val commandCenterButtonLabel = stringResource(Res.string.close_offline_chart)
        InpTooltipView(
            contentDescription = commandCenterButtonLabel,
        ) {
            // Closing is handed straight to the caller; nothing local is reset.
            IconButton(
                onClick = onCloseRequest,
                content = { Icon(Icons.Default.ShowChart, contentDescription = null) }
            )
        }

        // The recording indicator fades in and out with the procedure flag, and tapping it asks
        // the caller to open the live chart.
        AnimatedVisibility(isPerformingProcedure) {
            val measurementInProgressLabel = stringResource(Res.string.measurement_in_progress)
            InpTooltipView(
                contentDescription = measurementInProgressLabel,
            ) {
                IconButton(onClick = onOpenOnlineChartRequest) {
                    // The painter reads the progress inside a lambda, so it draws each frame from
                    // the animation running above.
                    Image(
                        painter = rememberLottiePainter(
                            composition = recordingLottieData,
                            progress = { recordingLottieProgress.value },
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }
        }
    }

    // The dialog is placed outside the Row, so it is not part of the row's layout and shows only
    // while the flag is set.
    if (isDeleteConfirmationOpen) {
        // Tapping outside the dialog or pressing back clears the flag, the same as Cancel, and
        // deletes nothing.
        AlertDialog(
            onDismissRequest = { isDeleteConfirmationOpen = false },
            confirmButton = {
                Button(
                    onClick = {
                        onDeleteMeasurement(measurement.resultId)
                        isDeleteConfirmationOpen = false
                    },
                    colors = ButtonDefaults.buttonColors()
                        .copy(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer
                        ),
                ) {
                    Text(stringResource(Res.string.remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { isDeleteConfirmationOpen = false }) {
                    Text(stringResource(Res.string.cancel))
                }
            },
            title = { Text(stringResource(Res.string.remove_measurement)) },
            text = { Text(stringResource(Res.string.remove_measurement_confirmation)) }
        )
    }
}
