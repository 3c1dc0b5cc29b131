/*
 * Lays out one row of a drug infusion: a "continuous" label, then a time-unit dropdown, and a
 * switch at the end. The dropdown and its slash appear only when isContinuous is true. The row
 * keeps no state of its own. The caller supplies isContinuous and timeUnit and gets change
 * requests through the two callbacks. So the switch and the dropdown show a new value only after
 * the caller recomposes with it.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.core.models.model.InfusionTimeUnit

@Composable
internal fun ContinuousTimeUnitRow(
    isContinuous: Boolean,
    timeUnit: InfusionTimeUnit,
    changeTimeUnitRequest: (InfusionTimeUnit) -> Unit,
    changeIsContinuousRequest: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(Res.string.continuous_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        // The time unit selector is only shown for continuous infusions
        if (isContinuous) {
            // The slash sits between the label and the dropdown, so the row reads as a rate per
            // the chosen time unit.
            Text(
                text = "/",
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            // Lists every InfusionTimeUnit entry in declaration order and labels each one through
            // TimeUnitLabel. A choice is passed unchanged to changeTimeUnitRequest.
            GenericListDropdownMenu(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                textColor = MaterialTheme.colorScheme.onPrimaryContainer,
                value = timeUnit,
                possibleValues = InfusionTimeUnit.entries,
                labelProvider = TimeUnitLabel,
                onValueChanged = changeTimeUnitRequest
            )
        }
        // The weighted spacer takes all leftover width, which keeps the switch at the row's end
        // whether or not the selector is shown.
        Spacer(Modifier.weight(1f))
        Switch(
            checked = isContinuous,
            onCheckedChange = changeIsContinuousRequest
        )
    }
}
