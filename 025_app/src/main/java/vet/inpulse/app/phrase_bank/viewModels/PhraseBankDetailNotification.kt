package vet.inpulse.app.phrase_bank.viewModels

import vet.inpulse.app.shared.utils.AppNotification

/**
 * What the phrase details report to their screen.
 */
sealed interface PhraseBankDetailNotification : AppNotification {
    data object FailedToDelete : PhraseBankDetailNotification
    data object FailedToLoad : PhraseBankDetailNotification
    data object FailedToSave : PhraseBankDetailNotification
    data object InvalidLabel : PhraseBankDetailNotification
    data object PhraseIsEmpty : PhraseBankDetailNotification
    data object NoLabelSelected : PhraseBankDetailNotification
}
