/*
 * Renders the inner content of an access-option button inside a Row: a check icon when the option
 * is selected, then centered text. The text is the organization's name, or a localized
 * telemedicine label for any other option. Callers use the operator invoke as a RowScope
 * extension, so it has to run within a Row's content.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.telemedicine
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.auth.AccessOption

internal class AccessOptionButtonContent(
    private val isSelected: Boolean,
    private val option: AccessOption,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isSelected) {
            // Padding is applied after size, so the 4dp end gap comes out of the 18dp box and
            // leaves the check glyph 14dp wide.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(Res.string.selected),
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 4.dp)
            )
        }
        // Only Organization options carry a name here. Every other AccessOption falls back to the
        // telemedicine string.
        val name = (option as? AccessOption.Organization)?.name ?: stringResource(Res.string.telemedicine)
        Text(
            text = name,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
