/*
 * Wraps a three-argument callback as a suspend operator, keeping argument order.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

internal class CombineTripleAction(
    private val op: (Any?, Any?, Any?) -> Unit
) {
    suspend operator fun invoke(
        first: Any?,
        second: Any?,
        third: Any?
    ) {
        op(first, second, third)
    }
}
