/*
 * Unpacks a combined pair and calls the callback with first, then second.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

internal class CombinedPairAction(
    private val op: (Any?, Any?) -> Unit
) {
    suspend operator fun invoke(pair: Pair<Any?, Any?>) {
        val (first, second) = pair
        op(first, second)
    }
}
