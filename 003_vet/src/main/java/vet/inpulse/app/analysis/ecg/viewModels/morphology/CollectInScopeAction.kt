/*
 * Wraps a plain callback so it can be called as a suspend operator.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

internal class CollectInScopeAction(
    private val op: (Any?) -> Unit
) {
    suspend operator fun invoke(value: Any?) {
        op(value)
    }
}
