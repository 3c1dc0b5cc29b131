package vet.inpulse.app.phrase_bank.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_phrase
import zalnenex.app.generated.resources.failed_to_load_phrase
import zalnenex.app.generated.resources.failed_to_save_phrase
import zalnenex.app.generated.resources.phrase_is_empty
import zalnenex.app.generated.resources.phrase_label_is_invalid
import zalnenex.app.generated.resources.phrase_no_label_selected

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailNotification

/**
 * The when is used as an expression, so a new PhraseBankDetailNotification variant only compiles
 * once it gets a message here. The function suspends because getString reads string resources.
 */
private suspend fun PhraseBankDetailNotification.getMessage(): String {
    return when (this) {
        PhraseBankDetailNotification.FailedToDelete -> getString(Res.string.failed_to_delete_phrase)
        PhraseBankDetailNotification.FailedToLoad -> getString(Res.string.failed_to_load_phrase)
        PhraseBankDetailNotification.FailedToSave -> getString(Res.string.failed_to_save_phrase)
        PhraseBankDetailNotification.InvalidLabel -> getString(Res.string.phrase_label_is_invalid)
        PhraseBankDetailNotification.PhraseIsEmpty -> getString(Res.string.phrase_is_empty)
        PhraseBankDetailNotification.NoLabelSelected -> getString(Res.string.phrase_no_label_selected)
    }
}
