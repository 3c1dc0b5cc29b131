/*
 * Draws one drug of an infusion list as a row holding an amount text field and a dosage-unit
 * dropdown, with the drug's name above them only when isCombined is set. The class holds the drug
 * list, the shared amount error and two callbacks, and invoke renders the entry at the given
 * index. Both fields show only what the passed DrugInfos contains. Every edit is sent up with the
 * drug's id, and it appears on screen only after the caller supplies updated items.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugInfos
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.core.models.model.DrugDosageUnit

/**
 * Both callbacks take the new value first and the drug id second, which tells the caller which
 * drug in items to update.
 */
class MonitorDrugsInfusionItem(
    private val items: List<DrugInfos>,
    private val isCombined: Boolean,
    private val amountsErrorMessage: ErrorMessage?,
    private val changeAmountFromDrugId: (String, String) -> Unit,
    private val changeDosageUnitFromDrugId: (DrugDosageUnit, String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val drug = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (isCombined) Text(
                text = drug.name,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val amount = drug.amount
                // The pattern accepts digits with at most one '.' or ',' separator, plus the empty
                // string. So "12", "1,5" and ".5" pass, while "1.5.2" and "-3" fail. Wrapping it
                // in remember keeps the Regex from being rebuilt on each recomposition.
                val floatRegex = remember { Regex("^\\d*[.,]?\\d*$") }
                // Since value is drug.amount, a keystroke the regex rejects never reaches the
                // callback, and the field keeps showing the earlier text. The change handler is
                // keyed on drug, so it is rebuilt when the item changes and always reports the
                // current drug's id.
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1.5f),
                    value = drug.amount,
                    onValueChange = remember(floatRegex, changeAmountFromDrugId, drug) {
                        { newValue ->
                            if (newValue.matches(floatRegex)) changeAmountFromDrugId(
                                newValue,
                                drug.id
                            )
                        }
                    },
                    label = { Text("Amount") },
                    trailingIcon = {
                        Box(Modifier.size(32.dp)) {
                            // The clear button appears only while the amount has non-blank text.
                            SpacedHorizontalVisibility(visible = amount.isNotBlank()) {
                                TextFieldClearIcon(
                                    modifier = Modifier.align(
                                        Alignment.Center
                                    )
                                ) {
                                    // Clearing sends an empty string straight to the callback
                                    // without the regex check, though the pattern would accept it
                                    // anyway.
                                    changeAmountFromDrugId(
                                        "",
                                        drug.id
                                    )
                                }
                            }
                        }
                    },
                    supportingText = if (amount.isBlank() && amountsErrorMessage != null)
                        {
                            {
                                // The error line and isError appear only when this drug's amount
                                // is blank and the shared message is non-null. Drugs that already
                                // have an amount stay unmarked even while the message is set.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                )
                                {
                                    ZoneyIcons.Error(modifier = Modifier.size(18.dp))
                                    Text(text = amountsErrorMessage.toNonNullableString())
                                }
                            }
                        } else
                            null,
                    isError = amount.isBlank() && amountsErrorMessage != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true
                )
                // The choices are every DrugDosageUnit except UNKNOWN, so UNKNOWN cannot be chosen
                // from this menu. The selection handler is remembered per drug like the amount
                // handler and forwards the chosen unit with drug.id.
                GenericListDropdownMenu(
                    buttonModifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    selectedItem = drug.dosageUnit,
                    items = DrugDosageUnit.entries.filterNot { it == DrugDosageUnit.UNKNOWN },
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    itemContent = dosageUnitItemContent,
                    onSelectedItemChange = remember(changeDosageUnitFromDrugId, drug) {
                        { changeDosageUnitFromDrugId(it, drug.id) }
                    }
                )
            }
        }
    }
}
