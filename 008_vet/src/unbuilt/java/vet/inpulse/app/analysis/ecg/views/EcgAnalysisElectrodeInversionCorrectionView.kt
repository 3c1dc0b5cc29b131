/*
 * Shows a dialog where the user picks one electrode inversion correction type with radio buttons,
 * confirms it to ask the caller to add it, and sees the corrections already applied, in order,
 * each with a remove button. The public dialog composable puts a title bar with a close icon and
 * the private content view inside a scrollable column, with a scrollbar laid over its end edge.
 * The content view holds only the pending choice, in saveable state, and its own scroll state. The
 * caller owns the list of corrections: this code only reports add requests with the chosen type
 * and remove requests with a zero-based index, then redraws from whatever list it is given next.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.action_validate
import zalnenex.app.generated.resources.correction_applied
import zalnenex.app.generated.resources.correction_electrode_inversion_info_message
import zalnenex.app.generated.resources.fragment_screen_electrode_inversion_correction_title
import zalnenex.app.generated.resources.la_left_forelimb
import zalnenex.app.generated.resources.ll_left_forelimb
import zalnenex.app.generated.resources.ra_right_forelimb
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Closing by the dialog's own dismiss gesture and closing by the close icon in the title bar both
 * call the same onDismissRequest, so the caller handles both the same way.
 */
@Composable
fun EcgAnalysisElectrodeInversionCorrectionDialogView(
    corrections: List<ElectrodeInversionCorrectionType>,
    onAddCorrectionRequest: (correction: ElectrodeInversionCorrectionType) -> Unit,
    onRemoveCorrectionRequest: (order: Int) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // One remembered scroll state drives both the column's verticalScroll and the scrollbar
    // adapter, which keeps the scrollbar thumb in step with the content as it scrolls.
    val scrollState: ScrollState = rememberScrollState()
    val rememberAdapterScroll: InpVerticalScrollBar = inpRememberScrollbarAdapter(scrollState)
    Dialog(onDismissRequest = onDismissRequest) {
        Box(contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface)
                    .requiredHeightIn(max = 400.dp)
            ) {
                TopAppBar(
                    title = { Text(text = stringResource(Res.string.fragment_screen_electrode_inversion_correction_title)) },
                    navigationIcon = {
                        IconButton(onClick = onDismissRequest) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = null
                            )
                        }
                    }
                )
                EcgAnalysisElectrodeInversionCorrectionView(
                    modifier = Modifier.fillMaxWidth(),
                    corrections = corrections,
                    onAddCorrectionRequest = onAddCorrectionRequest,
                    onRemoveCorrectionRequest = onRemoveCorrectionRequest,
                )
            }
            // Placed after the column in the same Box, so it is drawn over the column's end edge
            // at the vertical centre, and it stays visible even when nothing is scrolling.
            InpScrollbarView(
                inpVerticalScrollBar = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                alwaysVisible = true
            )
        }
    }
}

/**
 * The content view has its own scroll state and scrollbar, separate from the dialog's. Its only
 * local state is the pending choice, and the list of applied corrections comes entirely from the
 * corrections argument.
 */
@Composable
private fun EcgAnalysisElectrodeInversionCorrectionView(
    modifier: Modifier,
    corrections: List<ElectrodeInversionCorrectionType>,
    onAddCorrectionRequest: (correction: ElectrodeInversionCorrectionType) -> Unit,
    onRemoveCorrectionRequest: (order: Int) -> Unit,
) {
    val scrollState: ScrollState = rememberScrollState()
    val rememberAdapterScroll: InpVerticalScrollBar = inpRememberScrollbarAdapter(scrollState)
    // Null means no type is picked, which disables the validate button. rememberSaveable keeps the
    // pending choice when the UI is recreated, not only across recompositions.
    var selectedCorrection: ElectrodeInversionCorrectionType? by rememberSaveable { mutableStateOf(null) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .padding(horizontal = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(Res.string.correction_electrode_inversion_info_message),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            // --- Correction types ---
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge
            ) {
                // IntrinsicSize.Min gives the row the height of its tallest child, the radio list.
                // The right column can then fill that height, and SpaceBetween puts the info icon
                // at the top and the validate button at the bottom.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .weight(weight = 1F)
                            .selectableGroup()
                    ) {
                        // One entry is drawn for each enum value, in declaration order. A tap
                        // toggles: tapping the entry that is already selected clears it to null,
                        // and tapping any other entry selects that one. For example, with A
                        // selected, tapping A gives null and tapping B gives B.
                        ElectrodeInversionCorrectionType.entries.forEach { correction ->
                            val isSelectedCorrection = selectedCorrection == correction
                            // The row's selectable modifier and the radio button's own onClick run
                            // the same toggle, so a tap on the label and a tap on the radio circle
                            // have the same effect.
                            ElectrodeInversionCorrectionTypeItemView(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(MaterialTheme.shapes.medium)
                                    .selectable(
                                        selected = isSelectedCorrection,
                                        role = Role.RadioButton,
                                        onClick = {
                                            selectedCorrection = if (isSelectedCorrection) null else correction
                                        }
                                    )
                                    .padding(end = 8.dp),
                                selected = isSelectedCorrection,
                                type = correction,
                                onClick = {
                                    selectedCorrection = if (isSelectedCorrection) null else correction
                                }
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .padding(end = 8.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.End
                    ) {
                        // The tooltip text is the three limb labels joined by newlines, giving
                        // three lines with no trailing newline.
                        InpTooltipView(
                            message = buildString {
                                append(stringResource(Res.string.ra_right_forelimb))
                                appendLine()
                                append(stringResource(Res.string.la_left_forelimb))
                                appendLine()
                                append(stringResource(Res.string.ll_left_forelimb))
                            },
                            textAlign = TextAlign.Start
                        ) {
                            // The button's own click does nothing. It is the content that the
                            // tooltip wraps.
                            IconButton(onClick = {}) {
                                Icon(
                                    imageVector = Icons.Outlined.Info,
                                    contentDescription = null
                                )
                            }
                        }
                        // The button is enabled only while a type is picked, and the !! in onClick
                        // depends on that. After the add request is sent, the pending choice is
                        // reset to null, so the button is disabled until the next pick. Adding the
                        // same type again is not prevented here.
                        TextButton(
                            modifier = Modifier.align(alignment = Alignment.End),
                            enabled = selectedCorrection != null,
                            onClick = {
                                onAddCorrectionRequest(selectedCorrection!!)
                                selectedCorrection = null
                            },
                            content = { Text(text = stringResource(Res.string.action_validate)) }
                        )
                    }
                }
            }
            // --- Corrections ---
            Text(
                text = stringResource(Res.string.correction_applied) + ":",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge
            ) {
                // The card's content animates whenever a different corrections list value is
                // passed in, for example after the caller adds or removes an entry.
                AnimatedContent(targetState = corrections) {
                    Column {
                        // The row shows a one-based number, but removal reports the zero-based
                        // index. For example, the third row shows "3 :" and calls
                        // onRemoveCorrectionRequest(2). An empty list gives an empty column inside
                        // the card.
                        corrections.forEachIndexed { index, correction ->
                            ElectrodeInversionCorrectionItemView(
                                modifier = Modifier.fillMaxWidth(),
                                order = index + 1,
                                correction = correction,
                                onRemoveCorrectionRequest = { onRemoveCorrectionRequest(index) }
                            )
                        }
                    }
                }
            }
        }
        // This is the inner content's own scrollbar, tied to the scroll state at the top of this
        // function, not to the dialog's.
        InpScrollbarView(
            inpVerticalScrollBar = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}

/**
 * This is one radio-button row for a correction type. Selection state and the click handler come
 * from the caller, so this row keeps no state of its own, and the label is the type's title.
 */
@Composable
private fun ElectrodeInversionCorrectionTypeItemView(
    modifier: Modifier,
    selected: Boolean,
    type: ElectrodeInversionCorrectionType,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )
        Text(
            text = type.title,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * This is one applied-correction row: the order number, then the title stretched by weight to fill
 * the space left over, then a close button. Pressing the button calls onRemoveCorrectionRequest,
 * which the caller has already bound to this row's index.
 */
@Composable
private fun ElectrodeInversionCorrectionItemView(
    modifier: Modifier,
    order: Int,
    correction: ElectrodeInversionCorrectionType,
    onRemoveCorrectionRequest: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$order :",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = correction.title,
            modifier = Modifier.weight(1F),
            style = MaterialTheme.typography.bodySmall
        )
        IconButton(
            onClick = onRemoveCorrectionRequest,
            content = {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null
                )
            }
        )
    }
}
