/*
 * Wraps a phrase-bank entry point in a tooltip. The class holds a DialogController, and when it is
 * invoked as a composable it passes that controller to phraseBankTextFieldScreen4_1 inside
 * InpTooltipView, using the localized open-phrase-bank text as the content description.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_phrase_bank
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.DialogController

private class PhraseBankTextFieldScreenContent4(
    private val phraseBankDialogController: DialogController
) {

    @Composable
    operator fun invoke() {
        InpTooltipView(
            contentDescription = stringResource(Res.string.open_phrase_bank)
        ) {
            phraseBankTextFieldScreen4_1(phraseBankDialogController)
        }
    }
}
