/*
 * Pairs two combined flow values, in order, into one Pair.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

internal class CombinePairTransform {
    suspend operator fun invoke(first: Any?, second: Any?): Pair<Any?, Any?> = first to second
}
