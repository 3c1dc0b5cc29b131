/*
 * Shows a clear icon only while the amount holds non-blank text. Tapping it sends an empty string
 * as the new amount for the drug given by drugInfos.drugId.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugInfos

@Composable
internal fun AmountClearButton(
    amount: String,
    changeAmountFromDrugId: (drugId: Int, query: String) -> Unit,
    drugInfos: DrugInfos
) {
    if (amount.isNotBlank()) {
        // The lambda is remembered against both inputs, so it is rebuilt only when the callback or
        // the drug info changes.
        val onClick = remember(changeAmountFromDrugId, drugInfos) {
            { changeAmountFromDrugId(drugInfos.drugId, "") }
        }
        IconButton(
            onClick = onClick,
            content = { Icon(imageVector = Icons.Filled.Clear, contentDescription = "Clear") }
        )
    }
}
