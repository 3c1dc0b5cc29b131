/*
 * Draws one selectable row for an access option: a radio button showing whether it is selected, an
 * icon picked by the option's kind, and a label. The row has no click handling of its own, so the
 * caller supplies it through modifier.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.auth.AccessOption

@Composable
fun ChangeAccessOptionItemView(
    modifier: Modifier,
    option: AccessOption,
    isSelected: Boolean,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onClick null the button only shows isSelected and takes no taps itself; taps must
        // come from a clickable passed in modifier.
        RadioButton(
            selected = isSelected,
            onClick = null,
        )
        // Only TelemedicineCenter gets this icon; every other option, Organization included, shows
        // the business icon.
        Icon(
            imageVector = if (option is AccessOption.TelemedicineCenter) Icons.Default.SettingsSystemDaydream else Icons.Default.Business,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // An Organization shows its own name; any other option falls back to the localized
        // telemedicine string.
        Text(
            text = (option as? AccessOption.Organization)
                ?.name
                ?: stringResource(Res.string.telemedicine),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
