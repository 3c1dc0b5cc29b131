/*
 * Maps each phrase-detail notification from the view model to its localized message text so it can
 * be shown to the user.
 */
package vet.inpulse.app.phrase_bank.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_phrase
import zalnenex.app.generated.resources.failed_to_load_phrase
import zalnenex.app.generated.resources.failed_to_save_phrase
import zalnenex.app.generated.resources.phrase_is_empty
import zalnenex.app.generated.resources.phrase_tag_already_exist
import zalnenex.app.generated.resources.phrase_tag_is_invalid
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailNotification

/**
 * This must run in a coroutine because getString is a suspending resource lookup.
 */
private suspend fun PhraseBankDetailNotification.getMessage(): String {
    // The when is used as the return value and has no else branch, so every
    // PhraseBankDetailNotification case needs its own branch here. A new case will not compile
    // until it is mapped.
    return when (this) {
        PhraseBankDetailNotification.TagAlreadyExist -> getString(Res.string.phrase_tag_already_exist)
        PhraseBankDetailNotification.FailedToDelete -> getString(Res.string.failed_to_delete_phrase)
        PhraseBankDetailNotification.FailedToLoad -> getString(Res.string.failed_to_load_phrase)
        PhraseBankDetailNotification.FailedToSave -> getString(Res.string.failed_to_save_phrase)
        PhraseBankDetailNotification.InvalidTag -> getString(Res.string.phrase_tag_is_invalid)
        PhraseBankDetailNotification.PhraseIsEmpty -> getString(Res.string.phrase_is_empty)
    }
}
