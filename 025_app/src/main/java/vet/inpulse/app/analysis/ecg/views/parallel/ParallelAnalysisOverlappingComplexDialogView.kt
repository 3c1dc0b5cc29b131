/*
 * Shows a modal dialog that asks the user how to continue with an averaging selection and offers
 * three choices, each handed to a caller-supplied callback. The function keeps no state and never
 * hides itself. The caller decides whether the dialog stays composed after each callback fires.
 * Tapping outside, pressing back, the title-bar close icon and the cancel button all lead to
 * onDismissRequest. The buttons are laid out from the width measured by BoxWithConstraints, either
 * stacked in a column or placed in one row.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.average_selection
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.do_not_promediate
import zalnenex.app.generated.resources.has_two_complexes_selected
import zalnenex.app.generated.resources.proceed
import zalnenex.app.generated.resources.tip_complexes_can_be_edited_in_hrv
import org.jetbrains.compose.resources.stringResource

/**
 * The modifier reaches only the card, so the caller controls the dialog's size and outer spacing.
 * Each click calls its callback directly and nothing else.
 */
@Composable
fun ParallelAnalysisOverlappingComplexDialogView(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    onConfirmWithoutPromediationRequest: () -> Unit,
    onConfirmRequest: () -> Unit,
) {
    // Dialog calls onDismissRequest on a back press or an outside tap, so these end the same way
    // as the cancel button.
    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // The medium theme shape rounds the card's corners. The card holds both the title bar and
        // the body column.
        ElevatedCard(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
        ) {
            // The close icon is a second route to onDismissRequest, next to the cancel button.
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(Res.string.average_selection),
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onDismissRequest,
                        content = { Icon(Icons.Filled.Close, null) }
                    )
                }
            )

            // The 16dp horizontal padding here shrinks the width that BoxWithConstraints measures
            // further down.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(Res.string.has_two_complexes_selected),
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The smaller labelMedium style sets this line apart as secondary text under the
                // main message.
                Text(
                    text = stringResource(Res.string.tip_complexes_can_be_edited_in_hrv),
                    style = MaterialTheme.typography.labelMedium
                )

                // maxWidth is what is left after this column's 32dp of horizontal padding. For
                // example, a 420dp card gives 388dp, which is below 400dp, so the buttons stack; a
                // 480dp card gives 448dp and keeps them in a row.
                BoxWithConstraints(
                    modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
                ) {
                    // Narrow dialogs stack the buttons vertically instead of laying them out in a row
                    val stackButtons = maxWidth < 400.dp

                    // Each button is built once as a composable lambda, so both layouts share the
                    // same styling and callbacks. When the buttons stack, each one fills the
                    // column's width.
                    val cancelButton = @Composable {
                        ElevatedButton(
                            onClick = onDismissRequest,
                            modifier = if (stackButtons) Modifier.fillMaxWidth() else Modifier,
                            colors = ButtonDefaults.elevatedButtonColors()
                                .copy(
                                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                        ) {
                            // With maxLines set to 1, a label never wraps, so the buttons keep a
                            // single-line height.
                            Text(stringResource(Res.string.cancel), maxLines = 1)
                        }
                    }

                    // This button uses the same primary colors as the confirm button. Only cancel
                    // uses primaryContainer, which marks it as the non-committing choice.
                    val doNotAverageButton = @Composable {
                        ElevatedButton(
                            onClick = onConfirmWithoutPromediationRequest,
                            modifier = if (stackButtons) Modifier.fillMaxWidth() else Modifier,
                            colors = ButtonDefaults.elevatedButtonColors()
                                .copy(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary
                                )
                        ) {
                            Text(stringResource(Res.string.do_not_promediate), maxLines = 1)
                        }
                    }

                    val confirmButton = @Composable {
                        ElevatedButton(
                            onClick = onConfirmRequest,
                            modifier = if (stackButtons) Modifier.fillMaxWidth() else Modifier,
                            colors = ButtonDefaults.elevatedButtonColors()
                                .copy(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary
                                )
                        ) {
                            Text(stringResource(Res.string.proceed), maxLines = 1)
                        }
                    }

                    // The two layouts use different orders. The column lists confirm first and
                    // cancel last. The row reads from cancel on the left to confirm on the right.
                    if (stackButtons) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // In the stacked layout the column puts 8dp between buttons, so no
                            // Spacer is needed.
                            confirmButton()
                            doNotAverageButton()
                            cancelButton()
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            cancelButton()

                            // This weighted spacer takes up all leftover width in the row. It pins
                            // cancel to the left edge and pushes the other two buttons to the
                            // right edge.
                            Spacer(modifier = Modifier.weight(1f))

                            doNotAverageButton()

                            // This fixed 8dp gap matches the spacing used in the stacked column.
                            Spacer(modifier = Modifier.width(8.dp))

                            confirmButton()
                        }
                    }
                }
            }
        }
    }
}
