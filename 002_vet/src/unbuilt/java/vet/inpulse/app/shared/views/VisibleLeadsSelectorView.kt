/*
 * Renders an ECG lead visibility picker, either inline or behind a button that opens a popup,
 * depending on the available width. The selection is always owned by the caller: every view here
 * reads a `Set<EcgLead>` and reports a whole replacement set through `onSelectedLeadsChanged`,
 * never mutating anything itself. `VisibleLeadsSelectorView` picks the layout, `LeadFields` splits
 * the selection into per-group subsets and merges edits back, `LeadGroupView` offers a whole-group
 * toggle plus per-lead toggles, and `LeadsSelectorItemView` draws each toggle card. Lead names
 * depend on the Cabrera preference, read through Koin.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.bipolar_name
import zalnenex.app.generated.resources.ecg_data_type_bipolars_pre
import zalnenex.app.generated.resources.ecg_data_type_bipolars_precordials
import zalnenex.app.generated.resources.ecg_data_type_pad
import zalnenex.app.generated.resources.holter
import zalnenex.app.generated.resources.monopolar_name
import zalnenex.app.generated.resources.visible_leads

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType

/**
 * Compares the width offered by the parent with `layoutWidth` to choose the mode. At 870.dp or
 * more, the groups are shown inline. Below that, a single card is shown, and tapping it sets
 * `showLeadsDialog` so the popup at the end of this function appears.
 */
@Composable
fun VisibleLeadsSelectorView(
    modifier: Modifier = Modifier,
    ecgDataType: EcgDataType,
    selectedEcgLeads: Set<EcgLead>,
    layoutWidth: Dp = 870.dp,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
    // Local UI state only: whether the popup is open. It is not reported to the caller and is
    // reset to false whenever the layout becomes wide enough.
    var showLeadsDialog by remember { mutableStateOf(false) }
    // Narrow layouts show a button that opens the lead groups in a popup
    BoxWithConstraints {
        val isComposableWideEnough = this.maxWidth >= layoutWidth
        // Closes the popup as soon as there is room for the inline groups, so the popup and the
        // inline groups are not shown at the same time after a resize.
        if (isComposableWideEnough) showLeadsDialog = false
        AnimatedVisibility(isComposableWideEnough) {
            val modifierDialog = modifier
                .width(IntrinsicSize.Max)
                .height(IntrinsicSize.Min)

            // XYZ recordings have a single holter group, so one `LeadGroupView` is enough. Every
            // other type goes through `LeadFields` inside a `Row`, which lays out the groups it
            // emits side by side.
            when (ecgDataType) {
                EcgDataType.XYZ -> LeadGroupView(
                    modifier = modifierDialog,
                    groupIsSelected = selectedEcgLeads.containsAll(EcgLead.holter),
                    leadsOfGroup = EcgLead.holter,
                    selectedLeads = selectedEcgLeads,
                    leadGroupName = stringResource(Res.string.holter),
                    isOnDialog = showLeadsDialog,
                    onSelectedLeadsChanged = onSelectedLeadsChanged,
                )

                else -> Row(modifier = modifierDialog) {
                    LeadFields(
                        ecgDataType = ecgDataType,
                        selectedLeads = selectedEcgLeads,
                        isOnDialog = showLeadsDialog,
                        onSelectedLeadsChanged = onSelectedLeadsChanged,
                    )
                }
            }
        }
        // Narrow mode shows only a card labelled with the visible-leads string. It is drawn as
        // selected while the popup is open.
        AnimatedVisibility(!isComposableWideEnough) {
            Column(
                modifier = Modifier.width(IntrinsicSize.Max),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LeadsSelectorItemView(
                    modifier = Modifier.fillMaxWidth(),
                    selected = showLeadsDialog,
                    cardName = stringResource(Res.string.visible_leads),
                    onCardSelected = { showLeadsDialog = true },
                )
            }
        }
    }
    // Remembered so the full-screen backdrop click below keeps the same source across
    // recompositions. It is paired with `indication = null`, so tapping the backdrop shows no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The Box fills the popup and closes it when tapped outside the centred content.
    // `onDismissRequest` closes it for the platform's own dismiss events as well.
    if (showLeadsDialog) Popup(onDismissRequest = { showLeadsDialog = false }) {
        Box(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { showLeadsDialog = false }
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.width(IntrinsicSize.Max),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Here `showLeadsDialog` is true, so `LeadFields` makes each group fill the width.
                // Its groups stack vertically because the parent is a `Column`, not the inline
                // `Row`.
                LeadFields(
                    ecgDataType = ecgDataType,
                    selectedLeads = selectedEcgLeads,
                    isOnDialog = showLeadsDialog,
                    onSelectedLeadsChanged = onSelectedLeadsChanged,
                )
            }
        }
    }
}

/**
 * Emits its groups and spacers directly into the caller's layout, with no container of its own, so
 * the parent decides whether they run horizontally or vertically. For non-XYZ types, it shows
 * three groups: bipolars, monopolars, and a type-dependent precordial box. Each group edits only
 * its own subset, and that subset is merged with the other two current subsets before calling
 * `onSelectedLeadsChanged`.
 */
@Composable
fun LeadFields(
    ecgDataType: EcgDataType, selectedLeads: Set<EcgLead>,
    isOnDialog: Boolean,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
    val modifierDialog = Modifier
        .width(IntrinsicSize.Max)
        .height(IntrinsicSize.Min)

    // Inside the popup, groups stretch to the popup column's width. Inline, they size to their own
    // content.
    val modifierFullWidth = if (isOnDialog) Modifier.fillMaxWidth()
    else modifierDialog

    if (ecgDataType == EcgDataType.XYZ) {
        val holterIsSelected = selectedLeads.containsAll(EcgLead.holter)
        LeadGroupView(
            modifier = modifierFullWidth,
            leadGroupName = stringResource(Res.string.holter),
            groupIsSelected = holterIsSelected,
            leadsOfGroup = EcgLead.holter,
            selectedLeads = selectedLeads,
            isOnDialog = isOnDialog,
            onSelectedLeadsChanged = onSelectedLeadsChanged
        )
    } else {
        // The third group depends on the recording type: all precordials, only V1, or only PAD.
        // The XYZ branch cannot run because XYZ was handled by the `if` above; it is listed only
        // to make the `when` exhaustive.
        val boxPrecordialsLeads = when (ecgDataType) {
            EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> EcgLead.precordials
            EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> setOf(EcgLead.V1)
            EcgDataType.BIPOLARS_WITH_PAD -> setOf(EcgLead.PAD)
            EcgDataType.XYZ -> error("unreachable")
        }

        val leadsGroupName: String
        when (ecgDataType) {
            EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> {
                leadsGroupName = stringResource(Res.string.ecg_data_type_bipolars_precordials)
            }

            EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> {
                leadsGroupName = stringResource(Res.string.ecg_data_type_bipolars_pre)
            }

            EcgDataType.BIPOLARS_WITH_PAD -> {
                leadsGroupName = stringResource(Res.string.ecg_data_type_pad)
            }

            EcgDataType.XYZ -> error("unreachable")
        }

        // Each subset keeps only the selected leads that belong to its group. A selected lead
        // outside all three groups appears in no subset, so it is left out of every set reported
        // by the group callbacks below.
        val bipolarsSelection by derivedStateOf { selectedLeads.filter { it in EcgLead.bipolars }.toSet() }
        val monopolarsSelection by derivedStateOf { selectedLeads.filter { it in EcgLead.monopolars }.toSet() }
        val boxPrecordialsSelection by derivedStateOf { selectedLeads.filter { it in boxPrecordialsLeads }.toSet() }

        // A group counts as selected only when every one of its leads is in the selection. This
        // flag decides whether its header card clears the group or fills it.
        val bipolarsSelected = EcgLead.bipolars.all { bipolarsSelection.contains(it) }
        val monopolarsSelected = EcgLead.monopolars.all { monopolarsSelection.contains(it) }
        val precordialsSelected = boxPrecordialsLeads.all { boxPrecordialsSelection.contains(it) }

        // The callback receives only the new bipolar subset and adds back the other two groups.
        // For example, with bipolars {A}, monopolars {M}, and box {V1}, toggling bipolar B on
        // reports {A, B, M, V1}.
        LeadGroupView(
            modifier = modifierFullWidth,
            leadGroupName = stringResource(Res.string.bipolar_name),
            groupIsSelected = bipolarsSelected,
            leadsOfGroup = EcgLead.bipolars,
            selectedLeads = bipolarsSelection,
            isOnDialog = isOnDialog,
            onSelectedLeadsChanged = { bipolars ->
                onSelectedLeadsChanged(bipolars + monopolarsSelection + boxPrecordialsSelection)
            }
        )
        // This spacer adds only height, so it separates the groups vertically in the popup column
        // but adds no gap between them in the inline `Row`.
        Spacer(Modifier.height(8.dp))
        LeadGroupView(
            modifier = modifierFullWidth,
            leadGroupName = stringResource(Res.string.monopolar_name),
            groupIsSelected = monopolarsSelected,
            leadsOfGroup = EcgLead.monopolars,
            selectedLeads = monopolarsSelection,
            isOnDialog = isOnDialog,
            onSelectedLeadsChanged = { monopolars ->
                onSelectedLeadsChanged(bipolarsSelection + monopolars + boxPrecordialsSelection)
            }
        )
        // A single-lead box (V1 or PAD) has no per-lead row, only its header card. Inline, the
        // card fills the height so it matches the taller neighbouring groups in the `Row`, which
        // is measured at `IntrinsicSize.Min` height. In the popup, the card fills the width
        // instead.
        val modifierPrecordials = if (boxPrecordialsLeads.size == 1) {
            if (isOnDialog) Modifier.fillMaxWidth() else Modifier.fillMaxHeight()
        } else modifierDialog
        Spacer(Modifier.height(8.dp))
        LeadGroupView(
            modifier = modifierPrecordials,
            leadGroupName = leadsGroupName,
            groupIsSelected = precordialsSelected,
            leadsOfGroup = boxPrecordialsLeads,
            selectedLeads = boxPrecordialsSelection,
            isOnDialog = isOnDialog,
            onSelectedLeadsChanged = { bixPrecordials ->
                onSelectedLeadsChanged(bipolarsSelection + monopolarsSelection + bixPrecordials)
            }
        )
    }
}

/**
 * A header card toggles the whole group. Below it, one card per lead toggles that lead, but only
 * when the group has more than one lead. Every change is reported as a full replacement of
 * `selectedLeads`, so the caller decides how that set is merged.
 */
@Composable
fun LeadGroupView(
    modifier: Modifier = Modifier,
    leadGroupName: String,
    groupIsSelected: Boolean,
    leadsOfGroup: Set<EcgLead>,
    selectedLeads: Set<EcgLead>,
    isOnDialog: Boolean,
    onSelectedLeadsChanged: (leads: Set<EcgLead>) -> Unit,
) {
    val preferences = koinInject<AppPreferences>()
    // Collected as state so lead labels recompose when the Cabrera setting changes. Only
    // `displayName` uses it.
    val useCabrera by preferences.useCabreraSystem.collectAsState()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val itemSelectorText = leadGroupName
        val groupWithSingleLead = leadsOfGroup.size == 1

        // The same rule as `modifierPrecordials` in `LeadFields`: an inline single-lead header
        // stretches vertically to line up with neighbouring groups, and any other header stretches
        // horizontally over its lead row.
        val singleLeadSelectorModifier = if (groupWithSingleLead && !isOnDialog) {
            Modifier.fillMaxHeight()
        } else {
            Modifier.fillMaxWidth()
        }

        LeadsSelectorItemView(
            modifier = singleLeadSelectorModifier,
            selected = groupIsSelected,
            cardName = itemSelectorText,
            onCardSelected = {
                if (groupIsSelected) {
                    // When every lead of the group is selected, tapping the header reports an
                    // empty set. Under `LeadFields`, that clears only this group, because the
                    // other subsets are added back. In the XYZ path, the result is passed straight
                    // through, so the whole selection becomes empty.
                    onSelectedLeadsChanged(setOf())
                } else {
                    // When any lead is missing, tapping the header reports exactly the group's
                    // leads. Leads of the group that were already selected are kept, since the
                    // group is reported whole.
                    onSelectedLeadsChanged(leadsOfGroup)
                }
            }
        )

        if (!groupWithSingleLead) {
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cards follow the iteration order of `leadsOfGroup`. Each toggle is computed
                // against `selectedLeads`. For example, with {A} selected, tapping B reports {A,
                // B}, and tapping A reports {}.
                leadsOfGroup.forEach { lead ->
                    val selected = lead in selectedLeads
                    LeadsSelectorItemView(
                        selected = selected,
                        cardName = lead.displayName(useCabrera),
                        onCardSelected = {
                            if (selected) {
                                onSelectedLeadsChanged(selectedLeads - lead)
                            } else {
                                onSelectedLeadsChanged(selectedLeads + lead)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A single clickable card whose border, fill and text colours switch on `selected`. The modifier
 * order matters: the shadow comes before the clip so it is drawn outside the shape. The click and
 * the background come after the clip, so the ripple and the fill stay inside the rounded shape.
 */
@Composable
fun LeadsSelectorItemView(
    modifier: Modifier = Modifier,
    selected: Boolean,
    cardName: String,
    onCardSelected: () -> Unit,
) {

    Box(
        modifier = modifier
            .shadow(elevation = 1.dp, shape = MaterialTheme.shapes.small)
            .clip(MaterialTheme.shapes.small)
            .border(
                width = 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
                shape = MaterialTheme.shapes.small
            )
            .clickable { onCardSelected() }
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceBright
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Long names stay on one line; `maxLines = 1` cuts off anything that does not fit rather
        // than wrapping.
        Text(
            text = cardName,
            modifier = Modifier.padding(4.dp),
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
            else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shows the inline, non-popup layout of the six-precordial variant with nothing selected. The
 * callback does nothing, so taps do not change the display.
 */
@Preview
@Composable
fun LeadFieldsPreview() {
    AppTheme(false) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            LeadFields(
                ecgDataType = EcgDataType.BIPOLARS_WITH_6_PRECORDIALS,
                selectedLeads = emptySet(),
                isOnDialog = false,
                onSelectedLeadsChanged = {}
            )
        }
    }
}

/**
 * Wires the selector to a `MutableStateFlow`. The callback writes the new set into `visibleLeads`,
 * and `selectedEcgLeads` collects it, so taps in the preview are reflected in the selection that
 * is passed back in.
 */
@Preview
@Composable
fun VisibleLeadsSelectorViewPreview() {
    val visibleLeads = MutableStateFlow(EcgLead.bipolars.toSet())
    val ecgDataType = MutableStateFlow(EcgDataType.BIPOLARS_WITH_6_PRECORDIALS)

    val selectedEcgDataType by ecgDataType.collectAsState()

    var popupOffset by remember { mutableStateOf(IntOffset.Zero) }
    AppTheme(false) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = 16.dp,
                    vertical = 8.dp
                )
        ) {
            val selectedEcgLeads by visibleLeads.collectAsState()
            Box(modifier = Modifier.fillMaxSize()) {
                VisibleLeadsSelectorView(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .onGloballyPositioned {
                            // Records the selector's measured height as a vertical offset each
                            // time its layout position is reported.
                            popupOffset = IntOffset(
                                x = 0,
                                y = it.size.height
                            )
                        },
                    ecgDataType = selectedEcgDataType,
                    selectedEcgLeads = selectedEcgLeads,
                    onSelectedLeadsChanged = { visibleLeads.value = it }
                )
            }
        }
    }
}
