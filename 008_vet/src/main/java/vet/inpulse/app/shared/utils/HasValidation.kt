package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.StateFlow

/**
 * Something whose input is checked; the latest result of the check is always available.
 */
interface HasValidation<V : ValidationState> {
    /**
     * As a StateFlow this always holds a value, and a new collector receives the current one
     * first.
     */
    val validationState: StateFlow<V>
}
