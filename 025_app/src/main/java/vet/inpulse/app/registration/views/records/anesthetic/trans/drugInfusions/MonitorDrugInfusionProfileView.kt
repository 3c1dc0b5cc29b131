/*
 * Builds the form for one drug infusion: a drug selector, a continuous-mode switch with a time
 * unit, one amount and dosage unit row per drug, and start and end time fields. These sit in a
 * scrolling list with a vertical scrollbar drawn over it. Apart from the scroll position, the view
 * keeps no state of its own. Every value arrives as a parameter and every edit leaves through a
 * callback, so the caller must pass the updated values back before a change shows. Per-drug edits
 * are routed by the drug's id, and the shared amount error appears only on rows whose amount is
 * blank.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.lazy.items
import zalnenex.app.generated.resources.amount_text
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import vet.inpulse.app.registration.views.shared.CustomTextField
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.continuous_text
import zalnenex.app.generated.resources.drug_name_text
import zalnenex.app.generated.resources.end_time_text
import zalnenex.app.generated.resources.start_time_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugInfos
import vet.inpulse.app.registration.views.shared.DateTimeField
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.InfusionTimeUnit

/**
 * isContinuous controls two parts of the form together: the time unit dropdown beside the label
 * and the end time field. When it is false, neither is shown, although timeUnit, finalTime and
 * finalTimeErrorMessage are still passed in and simply go unused.
 */
@Composable
fun MonitorDrugsInfusionProfileView(
    modifier: Modifier,
    selectedDrugItemName: String,
    combinedDrugInfosList: List<DrugInfos>,
    startTime: String,
    isContinuous: Boolean,
    finalTime: String,
    timeUnit: InfusionTimeUnit,
    canSelectDrugItem: Boolean,
    selectedDrugItemErrorMessage: ErrorMessage?,
    amountsErrorMessage: ErrorMessage?,
    finalTimeErrorMessage: ErrorMessage?,
    onDrugChangeRequest: () -> Unit,
    onDrugClearAction: () -> Unit,
    changeTimeUnitRequest: (InfusionTimeUnit) -> Unit,
    changeIsContinuousRequest: (Boolean) -> Unit,
    changeAmountFromDrugId: (Int, String) -> Unit,
    changeDosageUnitFromDrugId: (Int, DrugDosageUnit) -> Unit,
    showStartTimePickerRequest: () -> Unit,
    showFinalTimePickerRequest: () -> Unit,
) {
    // One remembered list state drives both the LazyColumn and the scrollbar adapter, so the
    // scrollbar follows the list's real position and the scroll offset survives recomposition.
    val scrollState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(scrollState)

    // The Box lets the scrollbar be aligned over the list's right edge instead of taking width
    // beside it.
    Box(
        modifier = modifier
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            state = scrollState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Drug Name Selector Field ...
            item {
                // The field is disabled when canSelectDrugItem is false. Change and clear requests
                // go straight to the caller, which must update selectedDrugItemName itself.
                SelectorField(
                    modifier = Modifier.fillMaxWidth(),
                    value = selectedDrugItemName,
                    label = stringResource(Res.string.drug_name_text),
                    enabled = canSelectDrugItem,
                    errorMessage = selectedDrugItemErrorMessage,
                    onChangeRequest = onDrugChangeRequest,
                    onClearAction = onDrugClearAction
                )
            }

            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // for continuous mode

                    Text(
                        stringResource(Res.string.continuous_text),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Only in continuous mode is the label followed by "/" and a dropdown of every
                    // InfusionTimeUnit entry, shown by its unitString. Selecting an entry only
                    // calls changeTimeUnitRequest; the shown value changes once timeUnit comes
                    // back updated.
                    if (isContinuous) {
                        Text(
                            "/",
                            modifier = Modifier,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        GenericListDropdownMenu(
                            items = InfusionTimeUnit.entries,
                            value = timeUnit,
                            onItemSelected = changeTimeUnitRequest,
                            getItemText = { it.unitString },
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier
                                .clip(MaterialTheme.shapes.small)
                                .background(MaterialTheme.colorScheme.primaryContainer)
                        )
                    }

                    // The weighted spacer takes the leftover width, which pushes the switch to the
                    // row's right end however wide the label and dropdown are.
                    Spacer(Modifier.weight(1F))

                    // Continuous mode toggle button ...
                    Switch(
                        checked = isContinuous,
                        onCheckedChange = changeIsContinuousRequest,
                    )

                }

            }

            // This is true only with two or more drugs. With one drug, the amount label carries no
            // drug name. An empty list adds no amount rows at all.
            val isCombined = combinedDrugInfosList.size > 1

            // Drug infusion inputs ...
            items(combinedDrugInfosList) { drugInfos ->
                DrugInfusionItem(
                    drugInfos = drugInfos,
                    combinedDrugInfosList = isCombined,
                    amountsErrorMessage = amountsErrorMessage,
                    changeAmountFromDrugId = changeAmountFromDrugId,
                    changeDosageUnitFromDrugId = changeDosageUnitFromDrugId
                )
            }

            // Time selectors ...
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Start time Selector ....

                    DateTimeField(
                        modifier = Modifier
                            .weight(1F),
                        label = stringResource(Res.string.start_time_text),
                        value = startTime,
                        onDateChangeRequest = showStartTimePickerRequest
                    )

                    // The content animates when continuous mode flips between the end time field
                    // and an empty spacer. The weight of 1 keeps the start time field at half the
                    // row width in both states.
                    AnimatedContent(
                        targetState = isContinuous,
                        modifier = Modifier.weight(1F)
                    ) {
                        if (it)
                            DateTimeField(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                errorMessage = finalTimeErrorMessage,
                                label = stringResource(Res.string.end_time_text),
                                value = finalTime,
                                onDateChangeRequest = showFinalTimePickerRequest
                            )
                        else {
                            // The spacer holds the slot's width while the end field is hidden, so
                            // the start time field does not stretch and then jump back.
                            Spacer(Modifier.fillMaxWidth())
                        }
                    }
                }
            }


        }


        // The scrollbar is drawn after the list, so it sits on top of it and is aligned to the
        // vertical centre of the right edge.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier
                .align(Alignment.CenterEnd),
            isVertical = true
        )
    }

}


/**
 * Amount and dosage unit inputs of one drug of the infusion. With several drugs combined in one
 * infusion, each row is labelled with its drug name.
 */
@Composable
private fun DrugInfusionItem(
    drugInfos: DrugInfos,
    combinedDrugInfosList: Boolean,
    amountsErrorMessage: ErrorMessage?,
    changeAmountFromDrugId: (Int, String) -> Unit,
    changeDosageUnitFromDrugId: (Int, DrugDosageUnit) -> Unit,
) {
    // The amount field takes weight 1, which leaves the dosage dropdown only its natural width at
    // the row's end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val amountLabel = stringResource(Res.string.amount_text)
        // In a combined infusion the label reads as the drug name, " - ", then the amount text, so
        // two rows stay distinguishable. The shared amountsErrorMessage shows only under blank
        // amounts. For example, with amounts "5" and "", only the second row shows the error.
        // Typed text goes out unparsed with the drug's id, even though the keyboard is set to
        // Decimal.
        CustomTextField(
            modifier = Modifier.weight(1f),
            value = drugInfos.amount,
            label = if (combinedDrugInfosList) "${drugInfos.name} - $amountLabel" else amountLabel,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
            errorMessage = amountsErrorMessage?.takeIf { drugInfos.amount.isBlank() },
            onValueChangeRequest = { changeAmountFromDrugId(drugInfos.id, it) },
        )
        // UNKNOWN is removed from the choices so it cannot be picked. A drug whose dosageUnit is
        // already UNKNOWN still passes it as the current value. Each selection is sent with this
        // row's drug id, so rows in a combined infusion change independently.
        GenericListDropdownMenu(
            value = drugInfos.dosageUnit,
            items = DrugDosageUnit.entries.filter { it != DrugDosageUnit.UNKNOWN },
            getItemText = { it.readableUnit },
            onItemSelected = { changeDosageUnitFromDrugId(drugInfos.id, it) },
        )
    }
}
