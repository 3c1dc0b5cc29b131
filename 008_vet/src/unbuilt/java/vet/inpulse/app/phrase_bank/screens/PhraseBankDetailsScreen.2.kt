/*
 * Turns each phrase bank detail notification into user-facing text by choosing its string resource
 * and loading it through Compose resources.
 */
package vet.inpulse.app.phrase_bank.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.phrase_tag_already_exist
import zalnenex.app.generated.resources.failed_to_delete_phrase
import zalnenex.app.generated.resources.failed_to_load_phrase
import zalnenex.app.generated.resources.failed_to_save_phrase
import zalnenex.app.generated.resources.phrase_tag_is_invalid
import zalnenex.app.generated.resources.phrase_is_empty

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailNotification

private suspend inline fun PhraseBankDetailNotification.getMessage(): String {
    // The when has no else branch, so it must cover every notification case; adding a new case
    // without a resource here stops compilation.
    val errorRes = when (this) {
        PhraseBankDetailNotification.TagAlreadyExist -> Res.string.phrase_tag_already_exist
        PhraseBankDetailNotification.FailedToDelete -> Res.string.failed_to_delete_phrase
        PhraseBankDetailNotification.FailedToLoad -> Res.string.failed_to_load_phrase
        PhraseBankDetailNotification.FailedToSave -> Res.string.failed_to_save_phrase
        PhraseBankDetailNotification.InvalidTag -> Res.string.phrase_tag_is_invalid
        PhraseBankDetailNotification.PhraseIsEmpty -> Res.string.phrase_is_empty
    }
    // getString suspends while it resolves the resource for the current locale, so this extension
    // can only be called from a coroutine.
    return getString(errorRes)
}
