/*
 * Renders a small list-icon text button wrapped in a tooltip whose title is the localized
 * open-phrase-bank string. Clicking it opens the phrase bank dialog through the shared controller,
 * the same controller that handlePhraseBankEvent closes after a pick.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_phrase_bank
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.DialogController

@Composable
internal fun PhraseBankOpenTooltip(
    phraseBankDialogController: DialogController,
) {
    InpTooltipView(
        title = stringResource(Res.string.open_phrase_bank),
    ) {
        TextButton(
            onClick = phraseBankDialogController::open,
        ) {
            // The icon has no content description, so the tooltip title is the only text that
            // names this action.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.List,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
