/*
 * Records which checks failed on a phrase-bank detail form, and is valid only when none of the
 * three flags is set.
 */
package vet.inpulse.app.phrase_bank.viewModels

import vet.inpulse.app.shared.utils.ValidationState

data class PhraseBankDetailValidationState(
    val phraseIsEmpty: Boolean = false,
    val tagAlreadyExists: Boolean = false,
    val labelsAreEmpty: Boolean = false
) : ValidationState {
    /**
     * Evaluated once at construction, but copy() builds a new instance, so the result still
     * follows the flags.
     */
    override val isValid = !phraseIsEmpty && !tagAlreadyExists && !labelsAreEmpty
}
