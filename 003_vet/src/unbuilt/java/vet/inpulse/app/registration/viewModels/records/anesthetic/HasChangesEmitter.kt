/*
 * Decides whether the form differs from the loaded anesthetic record and emits that Boolean to the
 * hasChanges collector.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.AnestheticRecord

internal suspend fun AnestheticRecordProfileViewModel.emitHasChanges(
    collector: FlowCollector<Boolean>,
    values: Array<Any?>,
) {
    // Slot 0 of the combined values holds the loaded record. While it is null, the comparison runs
    // against createEmpty() instead.
    var original = values[0] as AnestheticRecord?
    if (original == null) {
        original = createEmpty()
    }
    val current = createEntityFromFields()

    // Both records go through withIgnoredFields before the equality check, so each side is
    // normalized the same way.
    val diff = original.withIgnoredFields() != current.withIgnoredFields()
    logger.v(HasChangesDispatcherLog(diff, this))
    // original is non-null here because of the fallback above.
    logger.t { HasChangesEvaluationLog(original!!, current, diff, this)() }
    collector.emit(diff)
}
