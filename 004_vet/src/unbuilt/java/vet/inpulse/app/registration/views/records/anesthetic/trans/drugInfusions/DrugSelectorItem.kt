/*
 * Presents the shared SelectorField as a full-width drug picker labelled with the drug-name string
 * resource. The current name, an optional error message, the can-select flag and the select and
 * clear callbacks are passed straight through.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.drug_name_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage

/**
 * As an expression body it returns whatever SelectorField returns and adds no state or logic of
 * its own.
 */
@Composable
internal fun DrugSelectorItem(
    selectedDrugItemName: String?,
    selectedDrugItemErrorMessage: ErrorMessage?,
    canSelectDrugItem: Boolean,
    onDrugChangeRequest: () -> Unit,
    onDrugClearAction: () -> Unit
) = SelectorField(
    modifier = Modifier.fillMaxWidth(),
    name = selectedDrugItemName,
    error = selectedDrugItemErrorMessage,
    label = stringResource(Res.string.drug_name_text),
    canSelectItem = canSelectDrugItem,
    onSelectItemRequest = onDrugChangeRequest,
    onClearAction = onDrugClearAction
)
