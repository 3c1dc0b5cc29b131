/*
 * Keeps a change-check result with both records and builds the comparison text only when the
 * logger invokes it.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.core.models.model.NibpRecord

/**
 * Log message provider for [NibpRecordProfileViewModel.hasChanges]. Defers string shown in the VERBOSE logs.
 */
internal class NibpHasChangesLogMessage(
    private val diff: Boolean,
    private val original: NibpRecord,
    private val current: NibpRecord,
    private val viewModel: NibpRecordProfileViewModel,
) : () -> String {

    /**
     * Each record is reduced against the current one, as when the diff was computed, so the logged
     * values match those compared.
     */
    override fun invoke(): String {
        return "hasChanges evaluated: $diff\n" +
            "  original: ${original.withIgnoredFields(viewModel, current)}\n" +
            "  current: ${current.withIgnoredFields(viewModel, current)}"
    }
}
