package vet.inpulse.app.registration.viewModels.records.nibp

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.NibpRecord

/**
 * Compares the current NIBP record fields against the saved original record,
 * both reduced by withIgnoredFields.
 *
 * Emits `true` if the reduced records differ.
 */
class NibpDiffCombiner(
    private val viewModel: NibpRecordProfileViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<Boolean>,
        it: Array<Any?>
    ) {
        // With no saved record, an empty one is the baseline, so any filled field counts as a
        // change.
        val original = (it[0] as NibpRecord?) ?: viewModel.createEmpty()

        val current = viewModel.createEntityFromFields()

        // Both sides take current as the reference, so ignored fields are reduced alike and cannot
        // cause a difference by themselves.
        val filteredOriginal = original.withIgnoredFields(viewModel, current)

        val filteredCurrent = current.withIgnoredFields(viewModel, current)

        val diff = filteredOriginal != filteredCurrent

        // The message is built lazily, so its strings are formed only when verbose logging runs.
        viewModel.logger.v(
            NibpHasChangesLogMessage(diff, original, current, viewModel)
        )

        collector.emit(diff)
    }
}
