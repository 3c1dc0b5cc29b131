/*
 * Builds the trace message for a hasChanges check, showing both normalized records and the result.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import vet.inpulse.core.models.model.AnestheticRecord

internal class HasChangesEvaluationLog(
    private val original: AnestheticRecord,
    private val current: AnestheticRecord,
    private val diff: Boolean,
    private val viewModel: AnestheticRecordProfileViewModel,
) : () -> String {
    /**
     * Nothing is formatted until invoke runs, so the record dumps are built only when the message
     * is requested.
     */
    override fun invoke(): String = "eval hasChanges: original=${original.withIgnoredFields()}, current=${current.withIgnoredFields()}, result=$diff"
}
